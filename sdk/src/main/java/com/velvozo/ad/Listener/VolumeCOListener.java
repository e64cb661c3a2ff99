package com.velvozo.ad.Listener;

/**
 * Receives the music stream volume each time VolumeContentObserver sees a settings change.
 */
public interface VolumeCOListener {
    /**
     * PreRollAdView uses this only to pick the mute or unmute icon; 0 shows the mute icon.
     */
    public void getVolume(int volume);
}
