/*
 * Shows and edits the signed-in user's profile in a form with apply and refresh buttons.
 * getInstance creates a single panel and registers it with EventDispatcher, whose events drive it:
 * subtype 15 refills the fields from ClientState's current user, and subtype 17 reports how an
 * update went. Apply validates the form in onOk and sends the values with
 * ControlMessageHandler.sendUserUpdate. Refresh asks for fresh data with sendLocalInfo on a
 * background thread.
 */
package userprofile;

import app.control.ControlMessageHandler;
import app.crypto.PbeCipher;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.ui.address.IpAddressPanel;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.MainFrame;
import event.ServerEvent;
import event.ServerEventListener;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class PersonalInfoPanel extends OkCancelPanel implements ServerEventListener {

	private static Logger logger = LogConfig.getLogger(PersonalInfoPanel.class);
	private JTextField userNameField = new JTextField();
	private JTextField passwordText = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	private JPasswordField confirmField = new JPasswordField();
	/**
	 * Added to the form only when readOnly is true at the moment buildLayout runs.
	 */
	private IpAddressPanel ipField = new IpAddressPanel();
	private JTextField fullNameField = new JTextField();
	private JTextField emailField = new JTextField();
	private JTextField addressField = new JTextField();
	private JTextField detailField = new JTextField();

	/**
	 * Holds the last user passed to fillFields; null until then.
	 */
	private User user = null;

	/**
	 * Read by buildLayout for the IP row and by fillFields to lock the username. Changing it after
	 * layout doesn't add or remove the IP row.
	 */
	private boolean readOnly = false;
	/**
	 * Set on the first getInstance call and reused afterwards.
	 */
	private static PersonalInfoPanel instance = null;

	/**
	 * The listener is registered only on the call that creates the panel, so repeated calls add no
	 * duplicate listeners.
	 */
	public static PersonalInfoPanel getInstance() {
		if (instance == null)
		{
			instance = new PersonalInfoPanel();
			EventDispatcher.getInstance().addListener(instance);
		}
		return instance;
	}

	/**
	 * Runs the public constructor first, so readOnly is false before buildLayout and the singleton
	 * never shows the IP row. It then relabels the inherited OK and Cancel buttons as apply and
	 * refresh, which onOk and onCancel carry out.
	 */
	private PersonalInfoPanel() {
		this(false);
		buildLayout();

		okButton.setText(LocalizedMessages.getGlobalString("apply"));
		cancelButton.setText(LocalizedMessages.getGlobalString("refresh"));
	}

	/**
	 * Sets only the flag; unlike the private constructor it doesn't call buildLayout or relabel
	 * the buttons.
	 */
	public PersonalInfoPanel(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public void buildLayout() {
		// Set before calling the superclass so it is in place when super.buildLayout runs; the
		// inherited panel and constraints are used from there on.
		position = BorderLayout.NORTH;
		super.buildLayout();

		panel.add(new JLabel(LocalizedMessages.getGlobalString("userName")), constraints);
		constraints.gridx++;
		panel.add(userNameField, constraints);
		// Disabled because the username is only shown; onOk never reads it.
		userNameField.setEnabled(false);

		JLabel pwLabel = new JLabel(LocalizedMessages.getGlobalString("password") + "(*)");
		JLabel cfmpwLabel = new JLabel(LocalizedMessages.getGlobalString("confirmPassword") + "(*)");
		// Each row follows one pattern: label at gridx 0, field at gridx 1, with gridy advancing
		// by one per row.
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(pwLabel, constraints);
		constraints.gridx++;
		panel.add(passwordField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(cfmpwLabel, constraints);
		constraints.gridx++;
		panel.add(confirmField, constraints);

		// With readOnly false the IP row is skipped and the rows below move up by one gridy.
		if (readOnly)
		{
			constraints.gridx = 0;
			constraints.gridy++;
			panel.add(new JLabel("IP"), constraints);
			constraints.gridx++;
			panel.add(ipField, constraints);
		}

		// Full Name
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("fullName") + "(*)"), constraints);
		constraints.gridx++;
		// DocumentFactory supplies a document built from the characters ",=" and the argument 100;
		// the same call with 200 serves the address field below.
		fullNameField.setDocument(DocumentFactory.createExcludingCharsDocument(100, ",=", true));
		panel.add(fullNameField, constraints);

		// Email
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("email") + "(*)"), constraints);
		constraints.gridx++;
		// The email field uses an allowed-characters document with "_-.@" instead, so the checks
		// in onOk run on whatever this document let through.
		emailField.setDocument(DocumentFactory.createAllowedCharsDocument(32, "_-.@", false));
		panel.add(emailField, constraints);

		// Address
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("address") + "(*)"), constraints);
		constraints.gridx++;
		addressField.setDocument(DocumentFactory.createExcludingCharsDocument(200, ",=", true));
		panel.add(addressField, constraints);
	}

	/**
	 * Copies the user's values into the fields, decrypting a stored password that carries the
	 * "ENC:" prefix. A null user or null password throws and lands in the catch below.
	 */
	public void fillFields(User user) {
		try
		{
			this.user = user;
			userNameField.setText(user.getUsername());
			String originalPwd = user.getPassword();
			if (user.getPassword().startsWith("ENC:"))
			{
				// Drops the four-character prefix, e.g. "ENC:xyz" passes "xyz" to
				// PbeCipher.decrypt; a password without the prefix is shown as stored.
				String encryptedPwd = originalPwd.substring(4);
				originalPwd = PbeCipher.getInstance().decrypt(encryptedPwd);
			}
			passwordText.setText(originalPwd);
			passwordField.setText(originalPwd);
			confirmField.setText(originalPwd);
			ipField.setAddress(user.getIp());
			fullNameField.setText(user.getFullname());
			emailField.setText(user.getEmail());
			addressField.setText(user.getAddress());
			detailField.setText(user.getDetail());
			// Locks editing only in read-only mode; buildLayout has already disabled the field.
			if (readOnly)
			{
				userNameField.setEditable(false);
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a failed decrypt, stops filling midway. Fields already set keep
			// their new values, and the password fields are cleared so Apply asks for a password.
			e.printStackTrace();
			passwordText.setText("");
			passwordField.setText("");
			confirmField.setText("");
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void onEvent(ServerEvent event) {
		// subtype 17: result of the personal info update, 15: user info received
		if (event.getSubtype() == 17)
		{
			// A detailType of -1 means the update failed; any other value is shown as success.
			if (event.getDetailType() == -1) {

				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn", "modifyPersonalInfoError"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			} else {

				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn", "modifyPersonalInfoSuccess"), LocalizedMessages.getGlobalString("message"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (event.getSubtype() == 15)
		{
			// Reloads from ClientState rather than from the event, so the fields show whichever
			// user ClientState holds at that moment.
			this.fillFields(ClientState.getInstance().getCurrentUser());
		}

	}


	@Override
	protected void onCancel() {
		// The work runs on its own thread so the two-second wait below doesn't block the caller.
		new Thread(new Runnable() {
			public void run() {
				ProgressPanel progressPanel = ProgressPanel.getInstance(LocalizedMessages.getGlobalString("refresh") + "...");
				MainFrame.getInstance().setGlassPane(progressPanel);
				progressPanel.start();

				// Only asks for new data; nothing in this method touches the fields.
				ControlMessageHandler.sendLocalInfo();
				// The fixed two-second pause keeps the progress panel up; it is stopped after the
				// delay whether or not a reply came.
				ThreadUtils.sleep(2000L);
				
				// Fetched again through getInstance with the same label to stop the panel started
				// above.
				ProgressPanel progressPanel2 = ProgressPanel.getInstance(LocalizedMessages.getGlobalString("refresh") + "...");
				progressPanel2.stop();
			}
		}).start();
	}

	@Override
	protected void onOk() {
		// Passwords are compared after trimming, so " abc " and "abc" match.
		String pwd1 = passwordField.getText().trim();
		String pwd2 = confirmField.getText().trim();

		String email = emailField.getText().trim();
		String fullname = fullNameField.getText().trim();
		String address = addressField.getText().trim();

		// Checks run in order and the first failure shows one error and returns, so nothing is
		// sent until all four pass.
		if (pwd1.equals("") || !pwd1.equals(pwd2.trim()))
		{
			JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getGlobalString("inputPassword"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// indexOf returns -1 when there is no '@', so this needs an '@' at index 2 or later:
		// "ab@x" passes, "a@x" fails.
		if (email.equals("") || email.indexOf("@") < 2)
		{
			JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getGlobalString("inputEmail"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Both length checks use trimmed text: full name needs at least 2 characters, address at
		// least 3.
		if (fullname.equals("") || fullname.length() < 2)
		{
			JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getGlobalString("inputFullName"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (address.equals("") || address.length() < 3)
		{
			JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getGlobalString("inputAddress"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Only these four keys are sent; the username and IP aren't included.
		Properties props = new Properties();
		props.put("password", pwd1);
		props.put("email", email);
		props.put("fullname", fullname);
		props.put("address", address);

		ControlMessageHandler.sendUserUpdate(props);
	}
}
