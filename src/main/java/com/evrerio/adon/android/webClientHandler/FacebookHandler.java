package com.evrerio.adon.android.webClientHandler;

/** A Facebook link, for the app that owns that host. */
public class FacebookHandler extends GeneralHandler {
}
