/*
 * Draws a busy indicator: a translucent white veil with a ring of rounded bars that steps around
 * the center, plus optional text below the ring, fading in on start and out on stop. getInstance
 * shares one panel per text string through a static Vector, whose monitor also serializes start
 * and stop. start waits briefly for the parent window to become active, then launches an
 * AnimationTask thread that fades in and then rotates the ring. stop waits for start to finish,
 * interrupts that thread and launches a fading-out one, which hides the panel when done. The
 * animation thread writes segments, alpha and running while paintComponent reads them on the event
 * thread, which is why those fields are volatile.
 */
package com.elviro.common.ui;

import app.logging.LogConfig;
import com.elviro.common.ThreadUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class ProgressPanel extends JComponent  implements MouseListener {
    /**
     * The current ring shapes. The animation thread replaces the whole array at each step rather
     * than editing it, so a painter that copies the reference sees one consistent frame.
     */
    protected volatile Area[] segments = null;
    protected Thread animator = null;
    /**
     * True while a frame should be painted; it is set when an animation starts and cleared only at
     * the end of a fade-out.
     */
    protected volatile boolean running = false;
    /**
     * The fade level, from 0 to 255, which is scaled by backgroundAlpha to give the veil's
     * opacity.
     */
    protected volatile int alpha = 0;
    protected int fadeDuration=300;
    protected float backgroundAlpha=0.7f;

    protected String text = "";
    /**
     * Every constructor overwrites these field defaults. Panels made by getInstance get 18
     * segments, a cycleSpeed of 15, a backgroundAlpha of 0.7 and a 300 ms fade through the
     * constructor chain.
     */
    protected int segmentCount = 14;
    protected float cycleSpeed = 3f;
    protected RenderingHints renderingHints = null;
    protected Window parentWindow=null;

    protected boolean started=false;//保证在正确的stop调用前start已执行。

    /**
     * Registry of shared panels, also used as the lock for getInstance, start and stop.
     */
    private static Vector instances=new Vector();

    private static Logger logger = LogConfig.getLogger(ProgressPanel.class);
    private static boolean debug=false;

    public static ProgressPanel getDefaultInstance(){
        return getInstance("");
    }

    /**
     * Searches linearly for an exact text match. A panel stays in the registry until stop removes
     * it, after which the same text yields a new panel; abort does not remove it.
     */
    public static ProgressPanel getInstance(String text){
        synchronized(instances){
        ProgressPanel p=null;
        int cnt=instances.size();
        for (int i=0;i<cnt;i++){
            ProgressPanel pi=(ProgressPanel)instances.elementAt(i);
            if (pi.getText().equals(text)){
                p=pi;
                break;
            }
        }
        if (p==null) {
            p=new ProgressPanel(text);
            instances.addElement(p);
        }
        return p;
        }
    }

    private ProgressPanel() {
        this("");
    }

    private ProgressPanel(String text) {
        this(text, 18);
    }

    private ProgressPanel(String text, int segments) {
        this(text, segments, 0.7f);
    }

    private ProgressPanel(String text, int segments, float backgroundAlpha) {
        this(text, segments, backgroundAlpha, 15.0f);
    }

    private ProgressPanel(String text, int segments, float backgroundAlpha, float cycleSpeed) {
        this(text, segments, backgroundAlpha, cycleSpeed, 300);
    }

    /**
     * Out-of-range arguments fall back to defaults: a negative fade becomes 0, a negative
     * background alpha becomes 0, a non-positive speed becomes 15 and a non-positive segment count
     * becomes 14.
     */
    public ProgressPanel(String text, int segments, float backgroundAlpha,
                                   float cycleSpeed, int fadeDuration) {
        this.text = text;
        this.fadeDuration = (fadeDuration >= 0) ? fadeDuration : 0;
        this.backgroundAlpha = (backgroundAlpha >= 0)?backgroundAlpha:0.0f;
        this.cycleSpeed = (cycleSpeed > 0)?cycleSpeed:15.0f;
        this.segmentCount = (segments > 0)?segments:14;
        renderingHints = new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public void setText(String text) {
        this.text = text; repaint();
    }

    public String getText() {
        return text;
    }

    public void start() {
    	synchronized(instances){
    		// The lock is held through these sleeps, so getInstance and stop on any panel block
    		// meanwhile. With no window or an active one there is a single 500 ms sleep; with an
    		// inactive window the loop gives up after five sleeps, about 2.5 s.
    		parentWindow=ThreadUtils.getWindow(this);
    		int i=0;
    		while(true){
    			if (parentWindow==null||parentWindow.isActive()){
    				ThreadUtils.sleep(500);
    				break;
    			}
    			ThreadUtils.sleep(500);
    			++i;
    			if (i>4)break;
    		}
    		addMouseListener(this);
    		setVisible(true);
    		// This task fades in and then keeps rotating the ring until it is interrupted.
    		animator = new Thread(new AnimationTask(true));
    		animator.start();
    		// Setting this flag lets a waiting stop proceed.
    		started=true;
    	}
    }

    public void stop() {
    	synchronized(instances){
    		int i=0;
    		while(true){
    			// Waits in 500 ms steps until start has created the animator; wait releases the
    			// lock, so a start blocked on it can run. After nine waits, about 4.5 s, it
    			// proceeds anyway and logs an error if start never ran.
    			if (animator!=null&&started){
    				break;
    			}
    			else {
    				try { instances.wait(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; } // lets start take the lock
    				i++;
    				if (i>8){
    					if (!started){
    						logger.error("stop before start, please conside why use the progress panel or is the process correct!");
    					}
    					break;
    				}
    			}
    		}
    		if (animator != null) {
    			// Ends the fade-in loop. The new thread fades out from its own start time and
    			// hides the panel when alpha reaches 0.
    			animator.interrupt();
    			animator = null;
    			animator = new Thread(new AnimationTask(false));
    			animator.start();
    		}
    		else{
    			setVisible(false);
    		}
    		started=false;
    		// Removing the panel from the registry means the next getInstance call with this text
    		// builds a new panel.
    		instances.removeElement(this);
    	}

    	// Runs after the lock is released. animator is still set when a fade-out thread was
    	// started, so only the case with no animator hides the panel here.
    	if (animator == null) setVisible(false);
    }

    /**
     * Stops the animation at once with no fade-out and hides the panel; running stays true and the
     * panel remains in the registry.
     */
    public void abort(){
		if (animator!=null){
			animator.interrupt();
			animator = null;
			removeMouseListener(this);
			setVisible(false);
		}
		else setVisible(false);
    }

    /**
     * While the component has not yet been laid out, the enclosing window's width is used instead,
     * so ring geometry computed before layout uses the window's size.
     */
    public int getWidth(){
    	int w=super.getWidth();
    	if (w>0)return w;
    	else{
    		if (debug) System.out.println(ThreadUtils.getWindow(this));
    		return ThreadUtils.getWindow(this).getWidth();
    	}
    }

    public int getHeight(){
    	int h=super.getHeight();
    	if (h>0)return h;
    	else return ThreadUtils.getWindow(this).getHeight();
    }

    public void paintComponent(Graphics g) {
        if (running) {
            // Copied once so the loop draws a single frame even if the animation thread swaps the
            // array in the middle of a paint.
            Area[] segments = this.segments;
            int w = getWidth();
            int h = getHeight();

            double maxY = 0.0;
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHints(renderingHints);

            // For example, when fully faded in, alpha 255 times 0.7 gives a veil opacity of 178.
            g2.setColor(new Color(255, 255, 255, (int)(alpha *backgroundAlpha)));
            g2.fillRect(0, 0, w, h);

            for (int i = 0; i < segments.length; i++) {
                // Integer division gives 104 for the first segment, then 164, 184, 194 and so on
                // toward 224, so later segments are more yellow than the first.
                int c = 224-120/(i+1);
                g2.setColor(new Color(255,c,1, 180));
                g2.fill(segments[i]);
                Rectangle2D bounds = segments[i].getBounds2D();
                if (bounds.getMaxY() > maxY) {
                    maxY = bounds.getMaxY();
                }
            }

            if (text!=null&&text.length() > 0) {
                FontRenderContext context = g2.getFontRenderContext();
                TextLayout layout = new TextLayout(text, getFont(), context);
                Rectangle2D bounds = layout.getBounds();
                g2.setColor(getForeground());
                // The text is centered horizontally and placed below the lowest point of the ring,
                // lowered by the leading plus two ascents.
                layout.draw(g2, (float)(w - bounds.getWidth()) / 2,
                        (float)(maxY + layout.getLeading() + 2 * layout.getAscent()));
            }
        }
    }

    private Area[] createSegments() {
        Area[] segs = new Area[segmentCount];

        Point2D.Double center = new Point2D.Double(getWidth()/2.0,
                                                   getHeight()/2.0);
        // With the default 18 segments, this step is 20 degrees.
        double fixedAngle = 2.0 * Math.PI / segmentCount;
        if (debug){
	        System.out.println("getWidth()1:"+getWidth());
	        System.out.println("getHeight()1:"+getHeight());
	        System.out.println("center1:"+center);
        }
        for (double i = 0.0; i < segmentCount; i++) {
            Area segment = createSegment();
            AffineTransform endRotation = AffineTransform.getTranslateInstance(center.getX(),center.getY());
            // After the move to the center, each 42 by 12 capsule is shifted 45 px right and 6 px
            // up. It then spans from 45 to 87 px right of the center, straddling the horizontal
            // axis, and the rotation places the i-th capsule at minus i times the step angle.
            AffineTransform translate = AffineTransform.getTranslateInstance(45.0, -6.0);
            AffineTransform rotation = AffineTransform.getRotateInstance(-i*fixedAngle,center.getX(),center.getY());
            AffineTransform toCircleAndBeyond = new AffineTransform();
            toCircleAndBeyond.concatenate(endRotation);
            toCircleAndBeyond.concatenate(translate);
            segment.transform(toCircleAndBeyond);
            segment.transform(rotation);
            segs[(int)i] = segment;
        }
        return segs;
    }

    private Area createSegment() {
        // The 30 by 12 body, from x 6 to 36, is capped by two 12 px circles, giving a rounded bar
        // 42 px long.
        Rectangle2D.Double body = new Rectangle2D.Double(6, 0, 30, 12);
        Ellipse2D.Double head = new Ellipse2D.Double(0, 0, 12, 12);
        Ellipse2D.Double tail = new Ellipse2D.Double(30, 0, 12, 12);

        Area area = new Area(body);
        area.add(new Area(head));
        area.add(new Area(tail));

        return area;
    }

    private class AnimationTask implements Runnable {
    	private boolean fadeIn=true;
    	protected AnimationTask(boolean fadeIn){
    		this.fadeIn=fadeIn;
    	}
    	public void run() {
    		try{
	    		if (debug){
		    		System.out.println("getWidth():"+getWidth());
			        System.out.println("getHeight():"+getHeight());
	    		}
	            // The center is read once, so resizing the panel during an animation does not move
	            // the ring.
	            Point2D.Double center = new Point2D.Double(getWidth()/2.0, getHeight()/2.0);
	            double fixedAngle = 2.0 * Math.PI / segmentCount;
	            AffineTransform rotation = AffineTransform.getRotateInstance(
	                    fixedAngle, center.getX(), center.getY());
	            if (debug){
		            System.out.println("fixedIncrement:"+fixedAngle);
		            System.out.println("center:"+center);
		            System.out.println("center.getX():"+center.getX());
		            System.out.println("center.getY()):"+center.getY());
		        }
	            // Each new task rebuilds the ring at its starting position, so a fade-out begins
	            // from the unrotated layout.
	            segments = createSegments();
	
	            long start = System.currentTimeMillis();
	            // A zero duration skips the fade and also avoids the divisions by fadeDuration
	            // below.
	            if (fadeDuration == 0) {
	                alpha = fadeIn ? 255 : 0;
	            }
	
	            running = true;
	            // segments only rotate once the fade-in has completed
	            boolean fadingIn = fadeIn && alpha < 255;
	            // The loop ends only on interruption, at the end of a fade-out, or when a fade-out
	            // finds alpha already at 0.
	            SHOW_LOOP : while (!Thread.interrupted()) {
	            	if (!fadingIn){
	                    // Each step rotates every segment by one step angle about the center.
	                    Area[] next = new Area[segments.length];
	                    for (int i = 0; i < next.length; i++) {
	                        next[i] = segments[i].createTransformedArea(rotation);
	                    }
	                    segments = next;
	            	}
                    repaint();
                    if (fadeIn) {
                        if (alpha < 255) {
                            // Alpha follows elapsed time, not the number of steps: 150 ms into a
                            // 300 ms fade gives 127.
                            alpha = (int)(255 * (System.currentTimeMillis() - start)
                                                        / fadeDuration);
                            if (alpha >= 255) {
                                alpha = 255;
                                fadingIn = false;
                            }
                        }
                    } else {
                        if (alpha > 0) {
                            // The fade-out counts from the new task's start, so it begins near 255
                            // whatever alpha was before.
                            alpha = (int)(255 - 255 * (System.currentTimeMillis() - start)
                                                    / fadeDuration);
                            if (alpha <= 0) {
                                alpha = 0;
                                break SHOW_LOOP;
                            }
                        } else {
                            // A stop right after start finds alpha still 0: nothing to fade out.
                            break SHOW_LOOP;
                        }
                    }

                    try {
                        // During fade-in the loop updates every 100 ms. Otherwise the step period
                        // is 5000 divided by cycleSpeed, about 333 ms at the default of 15, which
                        // also paces the fade-out.
                        Thread.sleep(fadingIn ? 100 : (int)(5000.0f / cycleSpeed));
                    } catch (InterruptedException e) {
                        break SHOW_LOOP;
                    }
                }

                if (!fadeIn) {
                    // Clearing running before the repaint makes paintComponent draw nothing, so
                    // the veil vanishes.
                    running = false;
                    repaint();
                    setVisible(false);
                    removeMouseListener(ProgressPanel.this);
                }
    		}
    		finally {
    			//绝对保证面板被隐藏
                if (!fadeIn){
	    			setVisible(false);
                }
    		}
        }
    }

	/**
	 * These handlers are empty, but registering the listener still makes this component receive
	 * mouse events, so clicks over the veil do not reach the components beneath it.
	 */
	public void mouseClicked(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
}
