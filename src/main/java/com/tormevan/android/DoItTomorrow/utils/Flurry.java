/*
 * Wraps one key and value in a new map and sends it to FlurryAgent as that event's parameters.
 */
package com.tormevan.android.DoItTomorrow.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Shorthand for an analytics event with a single parameter.
 */
public class Flurry {

	public static void event(String name, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		FlurryAgent.onEvent(name, params);
	}
}
