package com.elviro.common.ui.viewer;

import java.net.URL;

/**
 * This class launches the user's default web-browser.
 * 
 */
public abstract class BrowserLauncher {
	public abstract Process browse(URL urlPath);
	public abstract Process browsePath(URL path);
}
