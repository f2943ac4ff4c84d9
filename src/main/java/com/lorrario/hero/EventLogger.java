/*
 * Records a named point and its data as two Crashlytics keys, overwriting the values set by the
 * previous call.
 */
package com.lorrario.hero;

import com.crashlytics.android.Crashlytics;

public class EventLogger {
	public void logPoint(String name, String data) {
		Crashlytics.setString("point", name);
		Crashlytics.setString("star", data);
	}
}
