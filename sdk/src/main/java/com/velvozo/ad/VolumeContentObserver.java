/*
 * Reports the current music-stream volume to a single listener whenever system settings change;
 * the listener sits in a static field, so one setVastListener call serves every instance and
 * replaces any earlier listener.
 */
package com.velvozo.ad;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.velvozo.ad.Listener.VolumeCOListener;

public class VolumeContentObserver extends ContentObserver{
    private AudioManager audioManager;
    private static VolumeCOListener volumeCOListener;

    public VolumeContentObserver(Context context,Handler handler)
    {
        super(handler);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return false;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        try
        {
            // Before any listener is set this throws NullPointerException, which the empty catch
            // swallows.
            volumeCOListener.getVolume(currentVolume);
            Log.d("VVV","Volume now " + currentVolume);
        }
        catch (Exception e)
        {
        }


    }

    public static void setVastListener(VolumeCOListener Listener)
    {
        volumeCOListener = Listener;
    }

}
