package app.ui.address;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Panel for entering an IP address in four octet fields.
 */

public class IpAddressPanel extends JPanel implements KeyListener {

  private Border           panelBorder =
    BorderFactory.createBevelBorder(
      BevelBorder.LOWERED,
      Color.white,
      Color.white,
      new Color(148, 145, 140),
      new Color(103, 101, 98));
  private Border            fieldBorder = BorderFactory.createEmptyBorder();

  private GridBagConstraints layoutConstraints =
    new GridBagConstraints(0, 0, 1, 1, (double) 0, (double) 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

  private JTextField[]      octetFields;
  private JLabel[]          dotLabels;
  private Vector            documents;

  private Object            lastFocused;
  private boolean           initialized = false;

  /**
   * Creates a new <code>IpAddressPanel</code> instance.
   */
  public IpAddressPanel() {
    octetFields = new JTextField[4];
    dotLabels = new JLabel[3];
    documents = new Vector(4);

    lastFocused = null;

    setBorder(panelBorder);
    setBackground(Color.white);
    setLayout(new GridBagLayout());

    layoutConstraints.weightx = 1.0;

    for (int i = 0; i < 4; ++i) {
      octetFields[i] = new JTextField(3);
      octetFields[i].setHorizontalAlignment(JTextField.CENTER);
      octetFields[i].setBorder(fieldBorder);
      octetFields[i].setMinimumSize(new Dimension(30, 20));
      octetFields[i].addKeyListener(this);
      layoutConstraints.gridx = i * 2;
      add(octetFields[i], layoutConstraints);
      octetFields[i].setDocument(new OctetDocument());
      octetFields[i].setText("255");

      documents.addElement(octetFields[i].getDocument());
    }

    layoutConstraints.weightx = 0.0;

    for (int i = 0; i < 3; ++i) {
      dotLabels[i] = new JLabel(".");
      dotLabels[i].setBackground(Color.white);
      layoutConstraints.gridx = i * 2 + 1;
      add(dotLabels[i], layoutConstraints);
    }
    initialized = true;
  }


  /**
   * Adds the listener to the documents of all four octet fields.
   *
   * @param dl a <code>DocumentListener</code> value
   */
  public void addDocumentListener2(DocumentListener dl) {
    octetFields[0].getDocument().addDocumentListener(dl);
    octetFields[1].getDocument().addDocumentListener(dl);
    octetFields[2].getDocument().addDocumentListener(dl);
    octetFields[3].getDocument().addDocumentListener(dl);
  }

  public Vector getDocuments() {
    return documents;
  }


  /**
   * Sets the address from its dotted text form.
   *
   * @param address a <code>String</code> value
   */
  public void setAddress(String address) {
    setAddressText(address);
  }


  /**
   * Parses a dotted address into four bytes; missing parts and a null address give zeros.
   *
   * @param in a <code>String</code> value
   * @return a <code>byte[]</code> value
   */
  public static byte[] parseAddress(String in) {
    byte[] result = new byte[4];
    if (in != null) {
      StringTokenizer st = new StringTokenizer(in, ".");
      for (int i = 0; i < 4 && st.hasMoreTokens(); i++) {
        result[i] = parseOctet(st.nextToken());
      }
    }
    else {
      result[0] = 0;
      result[1] = 0;
      result[2] = 0;
      result[3] = 0;
    }

    return result;
  }


  /**
   * Parses one octet; returns 0 if it cannot be parsed.
   *
   * @param in a <code>String</code> value
   * @return a <code>byte</code> value
   */
  public static byte parseOctet(String in) {
    try {
      return (byte) Integer.parseInt(in.trim());
    }
    catch (Exception ex) {}
    return 0;
  }


  /**
   * Sets the address from its dotted text form.
   *
   * @param address a <code>String</code> value
   */
  public void setAddressText(String address) {
    setBytes(parseAddress(address));
  }


  /**
   * Sets the octet fields from four bytes; other arrays are ignored.
   *
   * @param bytes a <code>byte[]</code> value
   */
  public void setBytes(byte[] bytes) {
    if ((bytes != null) && (bytes.length == 4)) {
      for (int i = 0; i < 4; i++) {
        octetFields[i].setText(
          "" + ((bytes[i] + 256) % 256));
      }
    }

  }


  /**
   * This method enables or disables the text-fields
   * @param onState a <code>boolean</code> value
   */
  @Override
  public void setEnabled(boolean onState) {
    for (int i = 0; i < 4; ++i) {
      octetFields[i].setEnabled(onState);
    }
  }


  /**
   * This method sets the editable flag for the text fields.
   * Note that this will change the color and other
   * visual indicators.
   * @param state a <code>boolean</code> value
   */
  public void setEditable2(boolean state) {
    for (int i = 0; i < 4; ++i) {
      octetFields[i].setEditable(state);
    }
  }


  /**
   * This method checks to see if this field contains a valid IP address
   *
   * @return a <code>boolean</code> value
   */
  public boolean isAddressValid() {
    if (!initialized) {
      return true;
    }

    for (int i = 0; i < 4; ++i) {
      try {
        int value = Integer.parseInt(octetFields[i].getText());
        if ((value < 0) || (value > 255)) {
          return false;
        }
      }
      catch (NumberFormatException nfe) {
        return false;
      }
    }

    return true;
  }


  /**
   * Returns the address in dotted text form.
   * @return a <code>String</code> value
   */
  public String getAddressText() {
    return this.toString();
  }


  /**
   * Returns the address in dotted text form.
   * @return a <code>String</code> value
   */
  @Override
  public String toString() {
    int    value;
    String buffer = "";
    for (int i = 0; i < 4; ++i) {
      try {
        value = Integer.parseInt(octetFields[i].getText());
        buffer += value;
      }
      catch (NumberFormatException nfe) {
        buffer = "";
      }

      if (i != 3) {
        buffer += ".";
      }
    }

    return buffer;
  }

  /**
   * Returns the address as four bytes; unparsable octets become 0.
   * @return a <code>byte[]</code> value
   */
  public byte[] getAddressBytes() {
  	byte[] bytes = new byte[4];
    for (int i = 0; i < 4; ++i) {
      try {
        bytes[i] = (byte)Integer.parseInt(octetFields[i].getText());
      }
      catch (NumberFormatException nfe) {
    	bytes[i] = 0;
      }
    }
    return bytes;
  }
  
  /**
   * Moves the focus to the next field on enter, space, decimal, period or right arrow,
   * and beeps on delete in an empty field.
   * @param ke a <code>KeyEvent</code> value
   */
  public void keyReleased(KeyEvent ke) {
    JTextField field = (JTextField) ke.getSource();
    if (!field.equals(lastFocused)) {
      return;
    }
    else if (
      (ke.getKeyCode() == KeyEvent.VK_ENTER)
        || (ke.getKeyCode() == KeyEvent.VK_SPACE)
        || (ke.getKeyCode() == KeyEvent.VK_DECIMAL)
        || (ke.getKeyCode() == KeyEvent.VK_PERIOD)
        || (ke.getKeyCode() == KeyEvent.VK_RIGHT)
        && ((field.getText().length() == 0) || (field.getCaretPosition() == field.getText().length())))
    {
      for (int i = 0; i < 4; i++) {
        if (field == octetFields[i]) {
          if (i != 3) {
            octetFields[i + 1].requestFocus();
            octetFields[i + 1].selectAll();
          }
          return;
        }
      }
    }
    else if ((ke.getKeyCode() == KeyEvent.VK_DELETE) && field.getText().length() == 0) {
      for (int i = 0; i < 4; i++) {
        if (field == octetFields[i]) {
          Toolkit.getDefaultToolkit().beep();
          octetFields[i].requestFocus();
          return;
        }
      }
    }
  }


  /**
   * Remembers the field and moves the focus to the previous field on left arrow
   * or backspace at the start of the field.
   * @param ke a <code>KeyEvent</code> value
   */
  public void keyPressed(KeyEvent ke) {
    JTextField field = (JTextField) ke.getSource();
    lastFocused = field;

    if (((ke.getKeyCode() == KeyEvent.VK_LEFT)
      || (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE)) && ((field.getText().length() == 0) || (field.getCaretPosition() == 0))) {
      for (int i = 0; i < 4; i++) {
        if (field == octetFields[i]) {
          if (i != 0) {
            octetFields[i - 1].requestFocus();
            octetFields[i - 1].selectAll();
          }
          return;
        }
      }
    }
  }


  /**
   * Not used.
   * @param ke a <code>KeyEvent</code> value
   */
  public void keyTyped(KeyEvent ke) {
  }



  /**
   * Document that only accepts numbers from 0 to 255.
   */
  private class OctetDocument extends PlainDocument {

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
      if (str == null) {
        return;
      }

      // check the resulting text; insert only if it is a number from 0 to 255
      String old = getText(0, getLength());
      old = old.substring(0, offset) + str + old.substring(offset);
      try {
        int value = Integer.parseInt(old);
        if ((value >= 0) && (value <= 255)) {
          super.insertString(offset, str, a);
        }
      }
      catch (NumberFormatException nfe) {}
    }
  }
}
