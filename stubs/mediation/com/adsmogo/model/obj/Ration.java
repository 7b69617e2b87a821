/*
 * Stand-in for the mediation host (not served by any registry): one ad network's entry.
 */
package com.adsmogo.model.obj;

public class Ration {
	/** The ad network's key, here the license key. */
	public String key;
}
