package com.evrerio.adon.android.webClientHandler;

/** A YouTube link, for the app that owns that host. */
public class YoutubeHandler extends GeneralHandler {
}
