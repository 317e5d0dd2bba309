/*
 * Shows a splash image centered on the screen in an owned window with a one-pixel black border.
 * The constructor stores the image in the first of four frame slots and records itself as the
 * static instance. showWindow then creates and shows the SplashWindow. nextFrame and setVisible
 * act on that window, so showWindow must run before either of them is called.
 */
package com.elviro.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class SplashFrame extends Frame {

    private ImageIcon[] frames = new ImageIcon[4];
    private SplashWindow splashWindow;

    /**
     * Holds the most recently constructed frame and stays null until a constructor runs.
     */
    private static SplashFrame instance = null;

    public static SplashFrame getInstance(){
        return instance;
    }

    public SplashFrame(String image) {
        // The image is loaded as a class-path resource located relative to this class.
        this(new ImageIcon(Toolkit.getDefaultToolkit().createImage(SplashFrame.class.getResource(image))));
    }

    public SplashFrame(ImageIcon image) {

        frames[0] = image;
        setUndecorated(false); // decorated (title bar)

        instance = this;
    }

    public void showWindow() {
        splashWindow = new SplashWindow(this, frames);
    }

    public void nextFrame() {
        splashWindow.advance();
        splashWindow.repaint();
    }

    /**
     * Overridden so that showing or hiding applies to the splash window; the Frame itself is not
     * shown through this method.
     */
    public void setVisible(boolean show) {
        splashWindow.setVisible(show);
    }

    // -----------------------------------------------------------------

    // Window to display the splash screen.

    class SplashWindow extends Window {

        ImageIcon sizeIcon;

        ImageIcon[] icons;

        int iconWidth, iconHeight; // size of image icons

        String statusText; // status message

        int selectedIndex = -1;

        Font font = null;

        BufferedImage buffer;

        int frameIndex;

        /**
         * Constructs the splash-screen, centers it on the screen and shows it.
         */
        SplashWindow(Frame parent, ImageIcon[] icons) {
            super(parent);
            this.icons = icons;
            this.sizeIcon = icons[0];
            frameIndex = 0;

            // Determine screen size and center this window.
            Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            iconWidth = sizeIcon.getIconWidth();
            iconHeight = sizeIcon.getIconHeight();
            // Two pixels larger than the image, leaving room for a one-pixel border on every side.
            buffer = new BufferedImage(iconWidth + 2, iconHeight + 2,
                    BufferedImage.TYPE_INT_RGB);
            setSize(iconWidth + 2, iconHeight + 2);
            Dimension size = getSize();
            // Centering uses the image size, not the window size, which is two pixels larger.
            setLocation((screenDim.width - iconWidth) / 2,
                    (screenDim.height - iconHeight) / 2);
            setVisible(true);
        }

        public void advance() {
            // The index is clamped to the last of the four slots. Only slot 0 is filled here, so
            // after one advance icons[1] is null and paint leaves the buffer unchanged, still
            // showing the previous image.
            frameIndex = Math.min(frameIndex + 1, icons.length - 1);
        }

        public void setStatus(String status) {
            statusText = status;

        }

        public void paint(Graphics g) {
            // Each frame is drawn into the off-screen buffer first, then copied to the window in
            // one call.
            Graphics2D g2 = buffer.createGraphics();
            if (icons[frameIndex] != null) {
                g2.drawImage(icons[frameIndex].getImage(), 1, 1, this);
                g2.setColor(Color.black);
                // A width of iconWidth + 1 reaches the buffer's last column, so the rectangle
                // outlines the whole buffer.
                g2.drawRect(0, 0, iconWidth - 1 + 2, iconHeight - 1 + 2);
            }
            g.drawImage(buffer, 0, 0, this);
        }

    }

}
