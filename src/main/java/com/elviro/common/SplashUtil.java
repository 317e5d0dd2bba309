/*
 * Closes the AWT splash screen by reflection, and only when the Java version string starts with
 * "1.6". Any Throwable, including one caused by having no splash screen, is swallowed.
 */
package com.elviro.common;

import java.lang.reflect.Method;

public class SplashUtil {

	public static void closeSplashScreen() {
		if (PlatformUtils.getJavaVersion().startsWith("1.6")) {
			try {
				Class splashClass = Class.forName("java.awt.SplashScreen");
				Method method = splashClass.getDeclaredMethod("getSplashScreen");
				
				Method closeScreen = splashClass.getDeclaredMethod("close");
				Object screen = method.invoke(null, new Object[] {});
				closeScreen.invoke(screen, new Object[] {});	
			} catch (Throwable t) {
			}			
		}
	}
}
