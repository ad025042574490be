package com.jalvotix.photocon;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Leak aid: keeps a weak reference to each monitored object and logs how
 * many of them are still alive
 */

public class LeaksManager {

	private static LeaksManager instance = null;
	private final List<WeakReference<Object>> objects = new ArrayList<WeakReference<Object>>();

	public static LeaksManager getThis() {
		if (instance == null)
			instance = new LeaksManager();
		return instance;
	}

	public void monitorObject(Object object) {
		objects.add(new WeakReference<Object>(object));
		for (Iterator<WeakReference<Object>> iter = objects.iterator(); iter.hasNext();) {
			if (iter.next().get() == null)
				iter.remove();
		}
		Log.v("LeaksManager", objects.size() + " monitored objects alive");
	}
}
