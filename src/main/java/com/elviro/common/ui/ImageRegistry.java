/*
 * Keeps a static map from names to ImageIcons, filled when the class loads with four browser
 * navigation icons read from classpath resources.
 */
package com.elviro.common.ui;

import java.util.Properties;

import javax.swing.ImageIcon;

public class ImageRegistry {

	private static Properties icons = new Properties();
	
	static {
		registerDefaultIcons();
	}
	
	public static void registerDefaultIcons() {
		// browser
		putIcon("browser_back", new ImageIcon(ImageRegistry.class.getResource("/images/navigation/Back16.gif")));
		putIcon("browser_forward", new ImageIcon(ImageRegistry.class.getResource("/images/navigation/Forward16.gif")));
		putIcon("browser_home", new ImageIcon(ImageRegistry.class.getResource("/images/navigation/Home16.gif")));
		putIcon("browser_refresh", new ImageIcon(ImageRegistry.class.getResource("/images/general/Refresh16.gif")));		
	}
	public static ImageIcon getIcon(String name) {
		// Returns null for an unknown name; putIcon with an existing name replaces its icon.
		return (ImageIcon) icons.get(name);
	}
	public static void putIcon(String name, ImageIcon icon) {
		icons.put(name, icon);
	}
	
}
