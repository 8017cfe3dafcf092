/*
 * Owns a single media session that routes headset media-button events to a MediaButtonReceiver and
 * on to an OnRemoteControlListener. open builds the receiver and session once, and later calls
 * only reset the press count. close restores speaker and audio mode, tears the session down and
 * drops the receiver so the next open rebuilds everything. The listener is held on the enum and
 * copied into the receiver whenever either is set.
 */
package com.jaltalin.linkus.utils.remoteControlUtil;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.SoundManager;

public enum RemoteControlUtil {

    INSTANCE;

    public MediaSessionCompat mediaSession;
    public MediaButtonReceiver mediaButtonReceiver;
    public OnRemoteControlListener listener = null;

    /**
     * The receiver field doubles as the open flag: while it is non-null the session is taken to
     * exist, and open only resets the click count.
     */
    public void open(Context context) {
        LogUtil.w("RemoteControl open");
        if (mediaButtonReceiver == null) {
            mediaButtonReceiver = new MediaButtonReceiver();
            SoundManager.getInstance().playOrPauseMusic(context,true);
            mediaButtonReceiver.setRemoteControlListener(listener);
            ComponentName name = new ComponentName(context.getPackageName(),
                    MediaButtonReceiver.class.getName());
            Handler handler = new Handler(Looper.getMainLooper());
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(name);
            // The intent names MediaButtonReceiver explicitly, so presses delivered through it go
            // only to that component.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context,
                    0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
            mediaSession = new MediaSessionCompat(context, "RemoteControlUtil", name,mediaPendingIntent);

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaSessionCompat.Callback eventListener = new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent intent) {
                    // Reads the field at event time instead of capturing it, so events arriving
                    // after close has cleared it are dropped; true is returned for every event.
                    MediaButtonReceiver mediaButtonReceiver = RemoteControlUtil.this.mediaButtonReceiver;
                    if(mediaButtonReceiver != null){
                        mediaButtonReceiver.onReceive(context, intent);
                    }

                    return true;
                }
            };
            mediaSession.setCallback(eventListener, handler);
            if(!mediaSession.isActive()){
                mediaSession.setActive(true);
            }



        }else {
            mediaButtonReceiver.clearClickCount();
        }
    }

    /**
     * Works whether or not open ran: the session and receiver steps are skipped when their fields
     * are null, while the audio reset and the music call always happen.
     */
    public void close(Context context) {
        LogUtil.w("RemoteControl close");

            AudioManager
            mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mAudio != null) {
                getInstance().setAudioSpeakerphoneOn(mAudio, false);
                // On devices reporting the vivo brand, the mode is cycled through IN_COMMUNICATION
                // before the final switch back to NORMAL.
                if(Build.BRAND.equalsIgnoreCase("vivo")) {
                    setAudioMode(mAudio,AudioManager.MODE_NORMAL);
                    setAudioMode(mAudio,AudioManager.MODE_IN_COMMUNICATION);
                }
                setAudioMode(mAudio,AudioManager.MODE_NORMAL);
                LogUtil.w("close speakerOn:" + mAudio.isSpeakerphoneOn() + " mode:" + mAudio.getMode());
            }
            SoundManager.getInstance().playOrPauseMusic(context,false);
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }

            delRemoteControlListener();
            if(mediaButtonReceiver != null){
                // Resets the shared static count, so a new receiver starts with play on its first
                // press.
                mediaButtonReceiver.clearClickCount();
                mediaButtonReceiver = null;
            }
    }

    public void setClickCount(int clickCount){
        LogUtil.w("RemoteControl setClickCount  clickCount==" + clickCount);
        if(mediaButtonReceiver != null){
            mediaButtonReceiver.setClickCount(clickCount);
        }
    }

    public void setRemoteControlListener( OnRemoteControlListener listener) {
        this.listener = listener;
        if(mediaButtonReceiver != null){
            mediaButtonReceiver.setRemoteControlListener(listener);
        }

    }

    public void delRemoteControlListener(){
        this.listener = null;
    }

    public static RemoteControlUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Applies the mode up to three times: once normally, again if that throws, and again in
     * finally if the read-back mode differs. An exception from the retry still propagates after
     * finally.
     */
    public void setAudioMode(AudioManager
                                       mAudio,int mode){
        try {
            LogUtil.w("setAudioMode:%d", mode);
            mAudio.setMode(mode);
        }catch (Exception e){
            LogUtil.e(e, "setAudioMode");
            mAudio.setMode(mode);
        }finally {
            if(mAudio.getMode() != mode){
                mAudio.setMode(mode);
            }
        }
    }

    /**
     * Same retry pattern as setAudioMode, for the speakerphone flag, logging when the finally pass
     * has to apply it again.
     */
    public void setAudioSpeakerphoneOn(AudioManager
                                               mAudio, boolean on){

        try {
            LogUtil.w("setAudioSpeakerphoneOn:%b", on);
            mAudio.setSpeakerphoneOn(on);
        }catch (Exception e){
            LogUtil.e(e, "setAudioSpeakerphoneOn");
            mAudio.setSpeakerphoneOn(on);
        }finally {
            if(mAudio.isSpeakerphoneOn() != on){
                LogUtil.w("finally setAudioSpeakerphoneOn:%b", on);
                mAudio.setSpeakerphoneOn(on);
            }
        }

    }

    public interface OnRemoteControlListener {
        void onPlay();
        void  onPause();
    }
}
