/*
 * Plays an ad video in a VideoView, reports its playback progress to a tracking server, and
 * supplies mute and replay buttons for it. setPlayVideoURL must be called first: it mutes the
 * music stream, parses the ad's p string into zone and request ids, and installs prepare and
 * completion listeners. Once the video is prepared, a background thread polls the position every
 * half second and hands it to sendTrack, which sends an active-view hit at two seconds and one hit
 * per playback stage through onTrackurl. The volatile running flag, shared by that thread and the
 * completion callback, stops the polling.
 */
package com.velvozo.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.velvozo.ad.Listener.AdVideoViewListener;
import com.velvozo.ad.Listener.VolumeCOListener;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.UUID;

public class AdVideoView {

    private AdVideoViewListener mAdVideoViewListener;
    private Context adContext;
    private  AudioManager mAudioManager;
    /**
     * Tells which action the next setMute call takes: true mutes, false unmutes; Mute and unMute
     * flip it, so each call toggles.
     */
    private  boolean isUseMute=true;
    private ImageButton imageButton ;
    private ImageButton replayButton ;
    private VideoView videoView;
    /**
     * Set when playback is prepared and cleared by the completion callback; volatile so the
     * polling thread sees the clear made on the other thread.
     */
    volatile boolean running = false;
    private String zID;
    /**
     * These counters count how often sendTrack has hit each stage; only the first hit sends a
     * request, and they are never reset, so one instance reports each stage once.
     */
    private int startNum = 0;
    private int firstNum = 0;
    private int midNum = 0;
    private int thirdNum = 0;
    private int fiveNum = 0;
    private int activeViewNum = 0;
    private String  feebackVideoUrl;
    int currentVolume;
    private String p;

    public AdVideoView(Context context) {
        this.adContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context
                .AUDIO_SERVICE);
        imageButton = new ImageButton(adContext);
        replayButton = new ImageButton(adContext);
    }

    public void setPlayVideoURL(final VideoView adVideoView , WebServiceDO.ResultDO resultDO) {

        setMute(isUseMute);
        videoView = adVideoView;
        final String track = "https://ad.tracker.example/adserver/v?";
        p = resultDO.item.p;
        // p must hold at least four colon-separated fields, zone id first and request id fourth,
        // or the indexing throws ArrayIndexOutOfBoundsException; "z1:a:b:r9" gives zone z1 and
        // request r9.
        String[] parts = p.split(":");
        final String requestID = parts[3];
        final String zoneID = parts[0];
        this.zID = zoneID;
        adVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                running = true;
                // Duration is in milliseconds; the seconds passed to sendTrack are truncated, so
                // 30500 ms becomes 30.
                final int duration = adVideoView.getDuration() ;

                // Polls the playback position and reports progress until playback ends or the
                // video leaves the screen
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        do{
                            sendTrack(duration /1000 ,
                                      adVideoView.getCurrentPosition() /1000 ,
                                      getVideoVTrack(track, requestID, String.valueOf(duration/1000), zoneID));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // On interruption a report of the ad's p string, SDK version,
                                // device name and OS release plus the stack trace goes to
                                // AdManage.sendException, and the loop then carries on.
                                AdManage adManage=new AdManage();
                                String sdkVersion = WebServiceDO.VERSION;
                                String HWinfo = DeviceInfo.getDeviceName();
                                if ((HWinfo == null) || (HWinfo.length() < 0))
                                {
                                    HWinfo = "No Data";
                                }
                                String OSVersion = android.os.Build.VERSION.RELEASE;
                                if (OSVersion == null || OSVersion.length() < 0)
                                {
                                    OSVersion = "No Data";
                                }
                                String initmessage = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", "",
                                        p, sdkVersion, HWinfo, OSVersion);
                                CharArrayWriter cw = new CharArrayWriter();
                                PrintWriter w = new PrintWriter(cw);
                                e.printStackTrace(w);
                                w.close();
                                String s = cw.toString();
                                String clog= String.format("%s\n%s", initmessage, s);
                                adManage.sendException(zoneID,"",clog,"InterruptedException");
                            }
                        }while(running && adVideoView.isAttachedToWindow() && adVideoView.getCurrentPosition() < duration);
                    }
                }).start();
            }
        });

        // On completion the last stage is reported and the polling thread stops. Restarting then
        // loops the video, and the loops are not tracked again.
        adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The running check lets the final stage go out only on the first completion;
                // passing pos equal to dur gives a rate of 100, which is stage 5.
                if (running) {
                    running = false;
                    int duration = adVideoView.getDuration();
                    sendTrack(duration / 1000, duration / 1000, getVideoVTrack(track, requestID, String.valueOf(duration / 1000), zoneID));
                }
                mp.start();
            }
        });
    }


    public ImageButton setMutButton(){

        this.imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(), 80,80,true));

        // The observer callback updates the icon on each volume change: unmute for any non-zero
        // volume, mute for zero.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int Volume) {
                currentVolume = Volume;
                if (Volume != (0)) {
                    imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true));
                }else{
                    imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true));
                }
            }
        });
        // currentVolume stays 0 until the observer reports, so the first icon is the mute one
        // unless a volume was already reported.
        if (currentVolume != (0)) {
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true));
        }else{
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true));
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because Mute and unMute flip isUseMute, each click alternates between muting and
                // unmuting.
                setMute(isUseMute);
            }
        });
        return imageButton;
    }

    private void setMute(Boolean status){
        if(status==true){
            Mute();
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(), 80,80,true));
        }else {
            unMute();
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.Unmute(), 80,80,true));
        }

    }
    @SuppressWarnings("deprecation")
    private void Mute(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            isUseMute=false;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isUseMute=false;
        }

    }
    @SuppressWarnings("deprecation")
    private void unMute(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isUseMute=true;
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isUseMute=true;
        }
    }

    /**
     * Does nothing until setPlayVideoURL has stored videoView; since the stage counters are never
     * reset, a replay sends no stage again.
     */
    public ImageButton setReplayButton(){
        this.replayButton.setImageBitmap(Bitmap.createScaledBitmap(AdImage.replay(), 80,80,true));
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    videoView.seekTo(0);
                    videoView.start();
                }
            }
        });
        return  replayButton;
    }

    /**
     * Builds the track URL up to the stage number; request id r9, zone z1 and duration 30 give the
     * base followed by "id=r9-z1&duration=30&track=".
     */
    private String getVideoVTrack(String VTrack ,String p ,String dur , String zoneID){
        String vUrl="";
        vUrl += VTrack + "id=" + p + '-' + zoneID + "&duration="+dur+"&track=";
        return (vUrl);
    }

    // Reports the active view at 2 seconds and each playback quartile once
    private void sendTrack(int dur, int pos ,String vUrl) {
        // Rate is a percentage: dur 30 and pos 8 give 26.67, cast to 26, stage 2; rates 1 to 24
        // match no branch. With dur 0 the rate is NaN at pos 0, which casts to 0 (stage 1), or
        // infinite otherwise, which casts to Integer.MAX_VALUE and matches nothing.
        float vRate = ((float)pos / dur) * 100;
        // Polling twice a second makes pos equal 2 on about two calls, so the counter lets only
        // the first send the active-view hit.
        if (pos == 2) {
            this.activeViewNum += 1;
            if (this.activeViewNum == 1) {
                String utf8String = MessageFormat.format("https://ad.tracker.example/adserver/av?p={0}&type=1" , p);
                onTrackurl(utf8String);
            }
        }
        if ((int) vRate == 0) {
            this.startNum += 1;
            if (this.startNum == 1) {
                feebackVideo(vUrl, 1);
            }
        } else if ((int) vRate >= 25 && (int) vRate < 50) {
            firstNum += 1;
            if (this.firstNum == 1) {
                feebackVideo(vUrl, 2);
            }
        } else if ((int) vRate >= 50 && (int) vRate < 75) {
            midNum += 1;
            if (this.midNum == 1) {
                feebackVideo(vUrl, 3);
            }
        } else if ((int) vRate >= 75 && (int) vRate < 100) {
            thirdNum += 1;
            if (this.thirdNum == 1) {
                feebackVideo(vUrl, 4);
            }
        } else if ((int) vRate == 100) {
            fiveNum += 1;
            if (this.fiveNum == 1) {
                feebackVideo(vUrl, 5);
            }
        }
    }

    /**
     * Each request carries a fresh random UUID as its ad id and the zone id parsed in
     * setPlayVideoURL; an empty URL is not sent.
     */
    private void onTrackurl(String url) {
        AdManage.feebackURL feeBackURL = new AdManage.feebackURL();
        final UUID uuid = UUID.randomUUID();
        feeBackURL.setAdid(uuid.toString());
        feeBackURL.setZoneId(String.valueOf(zID));
        if (url.length() != 0 && url.length() >= 1) {
            feeBackURL.execute(new String[]{url});
        }
    }

    /**
     * Appends the stage number, 1 to 5, to a URL ending in "&track=".
     */
    private void feebackVideo(String VTrack, int Id) {

        String videoURL = "";
        videoURL += VTrack + String.valueOf(Id);
        onTrackurl(videoURL);
    }

    public void setAdVideoViewListener(AdVideoViewListener Linstener){
        mAdVideoViewListener=Linstener;
    }

}
