/*
 * ExampleActivity passes TW both for the banner and for the POI lookup.
 */
package com.evrerio.adon.android;

/**
 * The ad server region a request goes to.
 */
public enum AdOnPlatform {
	TW, CN
}
