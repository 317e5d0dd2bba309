/*
 * Displays a stream of images fetched over a TCP socket, with a single button that connects and
 * disconnects. initialize must run first: it loads the host, port and colour defaults and builds
 * the button and image label on the event thread. Each connect starts a ConnectTask on the
 * executor, which repeatedly sends a fixed 13-byte request, reads a 50-byte header and then the
 * image bytes it announces, and sets the decoded image on the label. The stopped flag, the task
 * field and the paint time recorded by paintComponent are shared between the event thread and the
 * task, and decide when the loop pauses or ends.
 */
package videoclient;

import app.logging.LogConfig;
import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class VideoPanel extends JPanel implements ActionListener{
	public static final boolean debug = false;
    private static Logger logger = LogConfig.getLogger(VideoPanel.class); 
	/**
	 * Time of the last paint in milliseconds; ConnectTask compares it with the clock to decide
	 * whether to set frozen.
	 */
	private long lastPaintTime = 0;
	private boolean frozen = false;
	/**
	 * Each frame begins with a 50-byte header whose bytes 29 to 32 hold the image length.
	 */
	private final int HEADER_SIZE = 50;
	private final int SIZE_FIELD_OFFSET = 29;
	private BufferedImage overlayImage = null;
	private boolean showOverlay = false;
	private JLabel imageLabel = null;
	private JButton connectButton = null;
	private String host = null;
	private String port = null;	private String backgroundColor = null;
	private volatile boolean stopped = false;
	/**
	 * The task currently allowed to run; a task that finds itself replaced leaves its loop and
	 * leaves the label and button alone.
	 */
	private volatile ConnectTask task = null;
	private TaskExecutor executor = TaskExecutors.create("Video");

	/**
	 ** local static reference to the panel instance
	 **/
	private static VideoPanel instance = null;

	/**
	 ** private constructor for the singleton panel instance
	 */
	private VideoPanel(){
	}

	/**
	 ** get the single panel instance 
	 ** @return the panel instance
	 **/
	public static VideoPanel getInstance(){
		// Created lazily on the first call; later calls return the same panel.
		if (instance == null){
			instance = new VideoPanel();
		}		
		return instance;
	}
	
	/***********
	 ** set the application defaults
	 ***********/
	public void applyDefaults(){
		backgroundColor = "#FFFFFF";
		
		// A host set earlier through setHost is kept, while the port is always reread from
		// videoclient.port, defaulting to 7070.
		if (host == null){
			host = System.getProperty("videoclient.host", "192.168.188.1");
		}

		port = System.getProperty("videoclient.port", "7070");
	}
	
	/**
	 * Paints the panel and records the paint time, which the video
	 * task uses to detect that the display is no longer refreshed.
	 * @param graphics the graphics object use to paint.
	 */
	@Override
	public void paintComponent(final Graphics graphics) {
		super.paintComponent(graphics);
		lastPaintTime = System.currentTimeMillis();
		frozen = false;
	}
	
    public void actionPerformed(ActionEvent evt) {
		// Perform the action based on the action command  
		String action = evt.getActionCommand();
                // The one button toggles: when stopped, a new task is started; otherwise stopped
                // is raised and the running task ends after its current round, resetting the
                // button text itself.
                if (action.equals("reconnect")) {
                    if(stopped) {
                        connect();
                    }
                    else {
                        stopped = true;
                    }
		}
	}
	
    /**
     * buildUI builds the display of the client display
     * this is just a connect button above the image label
     */
    public void buildUi(){
		// backgroundColor must already be set by applyDefaults, because Color.decode needs a
		// string such as #FFFFFF.
		this.setBackground(Color.decode(backgroundColor));

		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(0,0,0,0);
		constraints.gridheight = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		
		connectButton = new JButton("Connect");
                connectButton.setActionCommand("reconnect");
		connectButton.addActionListener(this);
		this.add(connectButton, constraints);
		// Second row: the label sits below the button, both centred with equal weight.
		constraints.gridy++;
		
		imageLabel = new JLabel();
		imageLabel.setText("");
		this.add(imageLabel, constraints);
    }
    
    public void initialize(){
    	applyDefaults();
    	// Starting in the stopped state means the first button press connects.
    	stopped = true;
		
		try {
			// invokeAndWait blocks until the components exist, so this method cannot be called
			// from the event dispatch thread itself.
			SwingUtilities.invokeAndWait(new Runnable(){
				@Override
				public void run() {
					buildUi();
				}});
		} catch (Exception exception) {
		}
    }
    
    public void connect(){
    	// Replacing task makes any older task leave its loop at its next check.
    	stopped = false;
    	task = new ConnectTask();
    	executor.execute(task);
    }
    
    public void disconnect(){
    	stopped = true;
    }

	/**
	 * Reads a byte as a value from 0 to 255; for example, (byte) -1 gives 255.
	 */
	public static int toUnsigned(final byte b) {
		return b & 0xFF;
	}
	
	public String getHost(){
		return host;
	}
	
	public void setHost(String host){
		this.host = host;
	}
	
	private class ConnectTask implements Runnable{
		@Override
		public void run() {
			Socket socket = null;
			InputStream dataIn = null;
			OutputStream dataOut = null;
			if (logger.isDebugEnabled())
				logger.debug("Ready to connect Video Server:" + host + "/" + port);
			try{
				int prt = 0;
				try{
					prt = Integer.parseInt(port);
				}catch(Exception exc){
					prt = 0;
				}
				// An unparseable port or a port of 0 falls back to 7070; for example, "abc" fails
				// to parse, prt stays 0, and 7070 is used.
				if(prt == 0){
					prt = 7070;
				}
				socket = new Socket(host, prt);
				dataIn = socket.getInputStream();
				dataOut = socket.getOutputStream();
				connectButton.setText("Disconnect");
			}catch (IOException ioex){
				logger.error(ioex,ioex);
				imageLabel.setIcon(null);
				imageLabel.setText("Connection failed");
                stopped = true;
				connectButton.setText("Connect");
				return;
			}
			// 0x80000 is 524288 bytes, so one image can be at most 524238 bytes after the 50-byte
			// header.
			byte[] buffer = new byte[0x80000];
			imageLabel.setText("");
			
			// "OK" request followed by zero padding
			byte[] request = new byte[]{79, 75, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			int counter = 0;
			while(!stopped && task == this){
				// Every sixth round the paint time is checked, and more than 5000 ms without a
				// paint sets frozen.
				if(counter > 5){
					if((System.currentTimeMillis() - lastPaintTime) > 5000){
						frozen = true;
					}
					counter = 0;
				}
				
				counter++;
				
		    	// Pauses in 500 ms steps while the panel is hidden or frozen, until paintComponent
		    	// clears frozen.
		    	while(!instance.isShowing() || frozen){
		    		try{
			    		Thread.sleep(500);
			    	}catch (InterruptedException e){
					}
		    	}
				
		    	int totalRead = 0;
        int read = 0;
				int readLength = 0;
				try{
					dataOut.write(request);
					// Reads until the whole header is in; a header cut short by end of stream skips
					// the round, and nothing at all (-1 at once) stops the loop.
					do{
						read = dataIn.read(buffer, totalRead, HEADER_SIZE - totalRead);
						if(read > 0)
							totalRead += read;
					}while(read > 0 && totalRead < HEADER_SIZE);
				}catch (Exception exc){
					stopped = true;
				}
				
				//Incomplete header or no data was received
				if(totalRead < HEADER_SIZE){
					if(totalRead <= 0){
						stopped = true;
					}
					continue;
				}
				
				//Get size of image (little-endian)
    			int sizeOffset = 0 + SIZE_FIELD_OFFSET;
				// Example: bytes 29 to 32 equal to 0x10, 0x27, 0x00, 0x00 give 0x2710, a size of
				// 10000.
				int size = (0xFF & buffer[sizeOffset + 3])<< 24;
				size |= (0xFF & buffer[sizeOffset + 2]) << 16;
				size |= (0xFF & buffer[sizeOffset + 1]) << 8;				
				size |= (0xFF & buffer[sizeOffset]);				
            	
            	// The header must begin with the ASCII letters S, P, C, A.
            	if(buffer[0] != 'S' || buffer[1] != 'P' || buffer[2] != 'C' || buffer[3] != 'A'){
            		//Invalid header. Skip it
            		if(debug)
            			System.out.println("<<<DEBUG>>> Invalid header. Skip it");
            		continue;
            	}
            	
            	if(size <= 0 || size > buffer.length - HEADER_SIZE){
            		if(debug)
            			System.out.println("<<<DEBUG>>> Invalid size. Skip it : " + size);
                    //Discard pending data
                    try {
    					// A single read tries to drop whatever is waiting, so the next round
    					// starts at a fresh header.
    					dataIn.read(buffer, HEADER_SIZE, buffer.length - HEADER_SIZE);
    				} catch (Exception e) {
    				}
            		continue;
            	}
            	
            	//Read the image data after the header
            	totalRead = HEADER_SIZE;
            	read = 0;
            	// Reads until at least size bytes follow the header; end of stream or an error
            	// stops the task and leaves this loop with whatever has been read.
            	do{
					try{
						read = dataIn.read(buffer, totalRead, buffer.length - totalRead);
                    } catch (Exception ex){
						ex.printStackTrace();
                        stopped = true;
                        break;
					}
					if(read < 0){
						stopped = true;
						break;
					}
                    totalRead += read;
				}while(totalRead < (size + HEADER_SIZE));
            	
            	// The image bytes are everything read after the header, that is totalRead minus
            	// 50.
            	byte[] newData = new byte[totalRead - HEADER_SIZE];
        		for(int i=0; i<newData.length; i++){
        			newData[i] = buffer[i + HEADER_SIZE];
        		}
        		
        		try{
        			BufferedImage image = ImageIO.read(new ByteArrayInputStream(newData));
        			// ImageIO.read gives null when no reader recognises the bytes, and that frame
        			// is dropped.
        			if(image == null){
        				continue;
        			}
        			// The overlay is blended over the frame at 40 percent opacity, starting from
        			// its top-left corner.
        			if(showOverlay){
        				Graphics2D g2d = image.createGraphics();
    					g2d.drawImage(image, 0, 0, null);
    					int compositeRule = AlphaComposite.SRC_OVER;
    					float overlayAlpha = 0.4f;
    					AlphaComposite overlayComposite = AlphaComposite.getInstance(compositeRule, overlayAlpha);
    					g2d.setComposite(overlayComposite);
    					g2d.drawImage(overlayImage, 0, 0, null);
    					g2d.dispose();
        			}
					
					ImageIcon icon = new ImageIcon(image);
					// Images only one pixel wide or high are not shown, which leaves the previous
					// icon in place.
					if(icon.getIconHeight() > 1 && icon.getIconWidth() > 1){
						imageLabel.setIcon(icon);
					}
        		}catch (IOException ex){
				}
			}
			
			// Reached after disconnect, a read failure, end of stream or a newer task.
			if(socket != null){
				try{
					socket.close();
				}catch (IOException exc){
				}
			}
			// A replaced task leaves the label and button to the newer one.
			if(task != this){
				return;
			}
			imageLabel.setIcon(null);
			imageLabel.setText("Connection closed");
			connectButton.setText("Connect");
            stopped = true;
		}
		
	}
}
