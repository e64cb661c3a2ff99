package com.velvozo.ad.Listener;

/**
 * Listener that an app hands to AdVideoView.setAdVideoViewListener.
 */
public interface AdVideoViewListener {
}
