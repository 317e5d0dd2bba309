/*
 * Shared registry that passes text messages on to registered UpdateListener callbacks. getInstance
 * creates one notifier the first time it is called, without locking. addListener ignores a
 * listener that is already registered. notifyListeners walks a snapshot array, so a listener may
 * add or remove listeners during its own callback.
 */
package com.elviro.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateNotifier {
	private List<UpdateListener> listeners= Collections.synchronizedList(new ArrayList<UpdateListener> ());
	private static UpdateNotifier instance=null;
	public static UpdateNotifier getInstance() {
		if (instance==null)
			instance=new UpdateNotifier();
		return instance;
		
	}
	public void removeListener(UpdateListener ul) {
		listeners.remove(ul);
	}
	public void addListener(UpdateListener ul) {
		if (!listeners.contains(ul))
			listeners.add(ul);
	}
	public void notifyListeners(String msg) {
		UpdateListener uls[]=listeners.toArray(new UpdateListener[listeners.size()]);
		for (int i=0; i<uls.length; i++) {
			UpdateListener ul=uls[i];
			if (ul!=null)
				ul.onMessage(msg);
		}
	}
}
