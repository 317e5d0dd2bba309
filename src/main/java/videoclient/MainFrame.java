/*
 * Starts the video client by initializing the shared VideoPanel as the frame's content and showing
 * it at 680 by 480.
 */
package videoclient;

import javax.swing.JFrame;

public class MainFrame extends JFrame {
	public MainFrame(){
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		VideoPanel videopanel = VideoPanel.getInstance();
		videopanel.initialize();
		this.setContentPane(videopanel);		
	}
	
	public static void main(String[] args){
		MainFrame frame = new MainFrame();
		frame.setSize(680,480);
		frame.setVisible(true);
	}
}
