/*
 * Builds the application window around the shared UpdatePanel instance and exits the program when
 * it closes; launch shows it centered at 600 by 460.
 */
package app.ui;

import com.elviro.common.ThreadUtils;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class MainFrame extends JFrame{
	UpdatePanel panel = UpdatePanel.getInstance();
	public MainFrame() {
		this.getContentPane().add(panel, BorderLayout.CENTER);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	public static void launch(){
		JFrame frame = new MainFrame();
		frame.setSize(600, 460);
		ThreadUtils.centerWindow(frame);
		frame.setVisible(true);
	}

}
