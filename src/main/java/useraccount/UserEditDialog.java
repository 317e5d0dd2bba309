/*
 * Form that creates a user account or, in edit mode, changes an existing one, and keeps the shared
 * user table model up to date. buildLayout puts one label and field per grid row and adds the IP
 * row only in edit mode. loadUser fills the fields from a User and decrypts an ENC:-prefixed
 * password. On OK, actionPerformed validates the input, encrypts the password and picks the IP,
 * then saves or updates the User and refreshes the model; cancel only closes the window. In add
 * mode the IP and the uid come from the allocators, not from the form.
 */
package useraccount;

import app.crypto.PbeCipher;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.persistence.DataAccess;
import app.persistence.SessionHolder;
import app.ui.address.IpAddressPanel;

import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.MainFrame;
import com.elviro.vpn.server.HibernateUtil;
import com.elviro.vpn.server.IdAllocator;
import com.elviro.vpn.server.IpAllocator;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class UserEditDialog extends OkCancelPanel {
	private static Logger log = LogConfig.getLogger(UserEditDialog.class);
	private JTextField userNameField = new JTextField();
	private JTextField plainPasswordField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	private JPasswordField confirmPasswordField = new JPasswordField();
	private IpAddressPanel ipChooser = new IpAddressPanel();

	private JTextField fullNameField = new JTextField();
	private JTextField emailField = new JTextField();
	private JTextField addressField = new JTextField();
	private JTextField detailField = new JTextField();
	private SortableTableModel userModel;

	/**
	 * Null until loadUser is called; otherwise actionPerformed creates a fresh User and keeps that
	 * same object if validation fails and OK is pressed again.
	 */
	private User editedUser = null;
	/**
	 * Selects insert or update in actionPerformed and decides whether buildLayout shows the IP
	 * row, so it must be set before buildLayout runs.
	 */
	private boolean editMode = false;

	public UserEditDialog(SortableTableModel userModel) {
		this(userModel, false);
	}

	public UserEditDialog(SortableTableModel userModel, boolean editMode) {
		this.userModel = userModel;
		this.editMode = editMode;
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		panel.add(new JLabel(LocalizedMessages.getGlobalString("userName")),
				constraints);
		constraints.gridx++;
		panel.add(userNameField, constraints);

		JLabel label = new JLabel(LocalizedMessages
				.getGlobalString("password")
				+ "(*)");
		JLabel label2 = new JLabel(LocalizedMessages.getGlobalString("confirmPassword")
				+ "(*)");

		// Each row resets gridx to 0 for the label, moves gridy down one, then increments gridx to
		// put the field in the second column.
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(label, constraints);
		constraints.gridx++;
		panel.add(passwordField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(label2, constraints);
		constraints.gridx++;
		panel.add(confirmPasswordField, constraints);

		// ip
		if (editMode) {
			constraints.gridx = 0;
			constraints.gridy++;
			panel.add(new JLabel("IP"), constraints);

			constraints.gridx++;
			panel.add(ipChooser, constraints);

		}
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("fullName")),
				constraints);

		constraints.gridx++;
		panel.add(fullNameField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("email")),
				constraints);

		constraints.gridx++;
		panel.add(emailField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("address")),
				constraints);

		constraints.gridx++;
		panel.add(addressField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("detail")),
				constraints);

		constraints.gridx++;
		panel.add(detailField, constraints);
	}

	public void loadUser(User user) {
		try {
			editedUser = user;
			userNameField.setText(user.getUsername());

			String passwd = user.getPassword();
			// decode password.
			if (user.getPassword().startsWith("ENC:")) {
				String encryptPwd = passwd.substring("ENC:".length());
				passwd = PbeCipher.getInstance().decrypt(encryptPwd);
			}
			plainPasswordField.setText(passwd);
			passwordField.setText(passwd);
			confirmPasswordField.setText(passwd);
			ipChooser.setAddress(user.getIp());

			fullNameField.setText(user.getFullname());
			emailField.setText(user.getEmail());
			addressField.setText(user.getAddress());
			detailField.setText(user.getDetail());

			if (editMode) {
				userNameField.setEditable(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		try {
			// actionCommand is read after super.actionPerformed has run; a command other than ok
			// still reaches the dispose call below.
			if (actionCommand.equals("ok")) {

				if (editedUser == null) {
					editedUser = new User();
				}

				String userName = userNameField.getText().trim();

				// Rejects the name server in any letter case, e.g. " SERVER " after trimming; each
				// validation failure returns before dispose, so the dialog stays open for
				// correction.
				if (userName.trim().equalsIgnoreCase("server")) {
					JOptionPane
							.showMessageDialog(
									MainFrame.instance,
									"This name is protected.Please change User Name and try again!",
									LocalizedMessages.getGlobalString("error"),
									JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (!editMode) {
					if (HibernateUtil.findUserByName(userName) != null) {
						JOptionPane
								.showMessageDialog(
										MainFrame.instance,
										"Name exists!\nPlease change User Name and try again!",
										LocalizedMessages
												.getGlobalString("error"),
										JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				String pwd = passwordField.getText().trim();
				String conpwd = confirmPasswordField.getText().trim();

				// Both values are trimmed, so " abc " and "abc" match; an empty password or a
				// mismatch is refused.
				if (pwd.equals("") || !pwd.equals(conpwd.trim())) {
					JOptionPane.showMessageDialog(MainFrame.instance,
							LocalizedMessages.getGlobalString("inputPassword"),
							LocalizedMessages.getGlobalString("error"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				String encodedPwd = "ENC:" + PbeCipher.getInstance().encrypt(pwd);
				String ip = "";

				// In edit mode the IP from the chooser is stored as typed; a new user gets an
				// address from IpAllocator instead.
				if (editMode) {
					ip = this.ipChooser.getAddressText().trim();
				} else {
					ip = IpAllocator.getInstance().allocateIp();
				}

				// The username is written only for a new user; in edit mode the field is read-only
				// and the loaded name is kept.
				if (!editMode) {
					editedUser.setUsername(userName);
				}
				editedUser.setPassword(encodedPwd);
				editedUser.setIp(ip);

				editedUser.setEmail(emailField.getText().trim());
				editedUser.setFullname(fullNameField.getText().trim());
				editedUser.setAddress(addressField.getText().trim());
				editedUser.setDetail(detailField.getText().trim());
				if (!editMode) {
					int ids[] = IdAllocator.allocateIds(SessionHolder
							.getSession(), "User", "id", 1);

					// If the allocator returns no id, the error is logged and saving still goes
					// ahead.
					if (ids != null && ids.length > 0) {
						editedUser.setUid(new Integer(ids[0]));
					} else {
						log.error("Can't create the id of user:" + userName);
					}
				}
				if (!editMode) {
					DataAccess.save(editedUser);
					if (log.isInfoEnabled()) {
						log.info("Created new account:" + userName);
					}
					// Only a new user is appended; an edited user is the same object already held
					// in a model row, so the refresh below is enough.
					userModel.addRow(editedUser);
				} else {
					DataAccess.update(editedUser);
					if (log.isInfoEnabled()) {
						log.info("Modified the account:" + userName);
					}
				}
				userModel.fireTableDataChanged();
			} else if (actionCommand.equals("cancel")) {
			}

			ThreadUtils.getWindow(this).dispose();

		} catch (Exception e2) {
			// On any exception the dialog stays open and the table is redrawn from whatever the
			// model holds.
			log.error(e2, e2);
			userModel.fireTableDataChanged();
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

}
