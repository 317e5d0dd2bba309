/*
 * Shows a read-only, scrolling text log in which each appended line is drawn in one of five
 * foreground colors, with a right-click menu to copy the selection or clear everything. The
 * constructor builds the color styles, caches the pane's Document and wires up the menu. After
 * that, appendColoredLine and clearText edit that cached Document directly, so all text passes
 * through this one model.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import app.i18n.LocalizedMessages;

public class ConsolePanel extends JPanel {
    private JTextPane textPane = new JTextPane();
    private SimpleAttributeSet redStyle;
    private SimpleAttributeSet blackStyle;
	private SimpleAttributeSet grayStyle;
	private SimpleAttributeSet greenStyle;
	private SimpleAttributeSet whiteStyle;
    private Document document;
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem clearItem = new JMenuItem(LocalizedMessages.getGlobalString("clear"));
    private JMenuItem copyItem = new JMenuItem(LocalizedMessages.getGlobalString("copy"));

    public ConsolePanel() {
        setLayout(new BorderLayout());
        add(new JScrollPane(textPane), BorderLayout.CENTER);
        redStyle = new SimpleAttributeSet();
        blackStyle = new SimpleAttributeSet();
        grayStyle = new SimpleAttributeSet();
        greenStyle = new SimpleAttributeSet();
        whiteStyle = new SimpleAttributeSet();

        StyleConstants.setForeground(redStyle, Color.red);
        StyleConstants.setForeground(blackStyle, Color.black);
        StyleConstants.setForeground(grayStyle, Color.gray);
        StyleConstants.setForeground(greenStyle, Color.green);
        StyleConstants.setForeground(whiteStyle, Color.white);
        // Cached once here; appendColoredLine and clearText read and write this model instead of
        // asking the pane for it each time.
        document = textPane.getDocument();
        textPane.setEditable(false);

        popupMenu.add(copyItem);
        popupMenu.add(clearItem);

        // This only sets the shortcut shown next to the menu item; the copying itself is the
        // textPane.copy call in the listener below.
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));

        copyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	textPane.copy();
            }
        });
        clearItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               clearText();
            }
        });
        textPane.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent event) {
                // isMetaDown is true for the right mouse button, so the menu opens when a
                // right-click is released, even on platforms where the popup trigger comes with
                // the press.
                if (event.isPopupTrigger() || event.isMetaDown()) {
                    popupMenu.show(textPane, event.getX(), event.getY());
                }
            }
        });

    }

    /**
     * Reports the text pane's enabled state, not the panel's own.
     */
    public boolean isEnabled(){
    	return textPane.isEnabled();
    }

    public void setEditable(boolean value){
    	textPane.setEditable(value);
    }

    public void appendLine(String line) {
        appendColoredLine(line, "black");
    }

    public void appendColoredLine(String line, String color) {
        String newline = "\n";
        try {
            // Once the log passes 64000 characters, the oldest characters are trimmed, as many as
            // the new line is long without its newline; for example, appending a 40-character line
            // first removes the first 40 characters of the log.
            if(document.getLength()>64000){
                document.remove(0, line.length());
            }
            // A color other than these five names inserts nothing. A null line or color throws
            // inside the try and the line is dropped, because the catch below ignores every
            // exception.
            if (color.equals("red"))
                document.insertString(document.getLength(), line + newline, redStyle);
            else if (color.equals("black"))
                document.insertString(document.getLength(), line + newline, blackStyle);
            else if (color.equals("gray"))
                document.insertString(document.getLength(), line + newline, grayStyle);
            else if (color.equals("green"))
            	document.insertString(document.getLength(), line + newline, greenStyle);
            else if (color.equals("white"))
            	document.insertString(document.getLength(), line + newline, whiteStyle);
            // Moves the selection to the end of the text, so the caret sits after the newest line.
            textPane.setSelectionStart(document.getLength());
        } catch (Exception e) {
        }
    }

    /**
     * flush and dispose do nothing, because every line is written straight into the Document.
     */
    public void flush() {
    }

    public void dispose() {
    }

    public void clearText(){
    	if (document==null) return;
        try {
        	document.remove(0, document.getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        // Resets the caret to offset 0, which is the length of the now empty document.
        textPane.setSelectionStart(document.getLength());
    }
}
