package macos;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Routes the macOS application menu's Quit and About items and the Dock's reopen event to methods
 * of the application, through java.awt.Desktop. A handler whose action the platform lacks is not
 * installed.
 */
public class MacAppHandler {

	/** Quit calls the method; a false result (the user cancelled) cancels the quit. */
	public static void setQuitHandler(final Object target, final Method method) {
		if (!isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			return;
		}
		Desktop.getDesktop().setQuitHandler((QuitEvent e, QuitResponse response) -> {
			if (Boolean.FALSE.equals(call(target, method))) {
				response.cancelQuit();
			} else {
				response.performQuit();
			}
		});
	}

	public static void setAboutHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_ABOUT)) {
			Desktop.getDesktop().setAboutHandler(e -> call(target, method));
		}
	}

	public static void setReopenHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
			Desktop.getDesktop().addAppEventListener(new AppReopenedListener() {
				public void appReopened(AppReopenedEvent e) {
					call(target, method);
				}
			});
		}
	}

	private static boolean isSupported(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	private static Object call(Object target, Method method) {
		try {
			method.setAccessible(true);
			return method.invoke(target);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot call " + method.getName(), e);
		}
	}
}
