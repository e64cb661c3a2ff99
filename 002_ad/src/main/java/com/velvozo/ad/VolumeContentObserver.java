/*
 * Watches settings changes. On each one, it reads the current music-stream volume and passes it to
 * a single listener held in a static field shared by all instances.
 */
package com.velvozo.ad;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.velvozo.ad.Listener.VolumeCOListener;

public class VolumeContentObserver  extends ContentObserver{

	private AudioManager audioManager;
	
	/**
	 * Static, so setVastListener affects every observer and the latest call wins; with no listener
	 * set, onChange only logs.
	 */
	private static VolumeCOListener volumeCOListener;
	
	public VolumeContentObserver(Context context, Handler handler) {
		super(handler);
		
		 audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
    	
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volumeCOListener != null) {
            volumeCOListener.getVolume(currentVolume);
        }
        Log.d("VVV","Volume now " + currentVolume);
    }
    
    public static void setVastListener(VolumeCOListener Listener){
    	
    	volumeCOListener = Listener;
    }
}
