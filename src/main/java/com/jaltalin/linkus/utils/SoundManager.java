/*
 * Plays ringtone, busy, call-waiting and DTMF sounds and holds the current audio route, handing
 * the actual switching to MediaUtil. audioRoute is a lazily detected code that changeAudioRoute,
 * controlSpeaker and initSoundChannel update before calling MediaUtil, whose route methods read it
 * back. startPlay caches the AudioManager and sets an audio mode that is also stored in MediaUtil,
 * so later route changes reapply it. startPlayerSound and setDisconnectAudioMode use that cached
 * manager, and stopPlay clears currentPlayType.
 */
package com.jaltalin.linkus.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;
import com.jaltalin.linkus.yls.sdk.R;

import java.lang.reflect.Field;

public class SoundManager {

    public static volatile SoundManager instance = null;
    public static Context appContext = null;
    /**
     * -1 means nothing is playing and 101 means the ringtone; other values are the type last
     * passed to startPlayerSound.
     */
    public static volatile int currentPlayType = -1;
    public int audioRoute = -1; //-1表示需要重新获取；0 听筒，1 扬声器，2 蓝牙，3 有线耳机
    public AudioManager audioManager = null; // 音频播放 AudioManager

    public MediaPlayer mediaPlayer = null;
    public Ringtone ringtone = null;

    public void init(Context mContext) {
        appContext = mContext;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            synchronized (SoundManager.class) {
                if (instance == null) {
                    instance = new SoundManager();
                }
            }
        }
        return instance;
    }

    /**
     * Indexed directly by play type: 0 to 9 are the digits, 10 is pound and 11 is star.
     */
    public int[] dtmfSounds = {
            R.raw.dtmf_00,
            R.raw.dtmf_01,
            R.raw.dtmf_02,
            R.raw.dtmf_03,
            R.raw.dtmf_04,
            R.raw.dtmf_05,
            R.raw.dtmf_06,
            R.raw.dtmf_07,
            R.raw.dtmf_08,
            R.raw.dtmf_09,
            R.raw.dtmf_pound,
            R.raw.dtmf_star,
    };

    /**
     * The route is stored before routing because routeToWiredOrEarpiece reads it to choose
     * earpiece (0) or headset (3), and openSco requires 2. Any code other than 0, 1 or 3 goes to
     * Bluetooth. getAudioRoute may detect the route first, so a request that matches the detected
     * route changes nothing.
     */
    public void changeAudioRoute(int routeType, Context context) {
        if (getAudioRoute() == routeType) {
            LogUtil.w("changeAudioRoute not modify");
            return;
        }

        setAudioRoute(routeType);
        if (routeType == 0 || routeType == 3) {
            MediaUtil.getInstance().routeToWiredOrEarpiece(context);
        } else if (routeType == 1) {
            MediaUtil.getInstance().routeToSpeaker(context);
        } else {
            MediaUtil.getInstance().routeToBluetooth(context);
        }
    }

    /**
     * 音频播放，包括音频蓝牙和电话蓝牙播放音乐
     */
    public void playOrPauseMusic(Context context, boolean isPlay) {
        // A null context or AudioManager makes this a no-op. Focus is requested as transient on
        // STREAM_MUSIC and abandoned, both with no listener.
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (isPlay) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    public void initSoundChannel() {
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
        if (actionCallback != null) {
            actionCallback.onDismissPopupView();
        }
        // A speaker choice is kept. Otherwise the route is reset to -1 so the next read detects it
        // again: Bluetooth gives 2 and opens SCO, a wired headset gives 3, and anything else gives
        // 0.
        if (!isSpeakerOn()) {
            getInstance().setAudioRoute(-1);

            if (isBluetoothAudio()) {
                MediaUtil.getInstance().openSco();
            }
        }

        if (actionCallback != null) {
            actionCallback.onNotifyAudioChange();
        }
    }

    /**
     * Toggles the speaker. Example: from route 2 it goes to speaker (1), and pressing again gives
     * 3 or 0, never back to 2.
     */
    public void controlSpeaker(AudioManager audioManager, Context context) {
        RemoteControlUtil.getInstance().setAudioMode(audioManager, MediaUtil.getInstance().getCurrentAudioMode());
        if (getAudioRoute() == 1) {
            setAudioRoute(MediaUtil.getInstance().isWiredHeadset(context) ? 3 : 0);
            MediaUtil.getInstance().routeToWiredOrEarpiece(context);
        } else {
            setAudioRoute(1);
            MediaUtil.getInstance().routeToSpeaker(context);
        }
    }

    /**
     * Detection order is Bluetooth headset (2), then wired or USB headset (3), then earpiece (0);
     * 1 is never detected and is only set explicitly. It uses appContext, which init must set.
     */
    public int getAudioRoute() {
        if (audioRoute == -1) {
            audioRoute = MediaUtil.getInstance().isBTConnected() ? 2 : (MediaUtil.getInstance().isWiredHeadset(appContext) ? 3 : 0);
        }
        return audioRoute;
    }

    public void setAudioRoute(int audioRoute) {
        this.audioRoute = audioRoute;
    }

    public boolean isWiredHeadset() {
        return getAudioRoute() == 3;
    }

    public boolean isSpeakerOn() {
        return getAudioRoute() == 1;
    }

    public boolean isBluetoothAudio() {
        return getAudioRoute() == 2;
    }

    /**
     * The manager cached here is used later by startPlayerSound and setDisconnectAudioMode.
     * Negative types play nothing, and the ring type while already ringing keeps the ring.
     */
    public void startPlay(Context context, int sPlayAudioType) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (101 == sPlayAudioType && currentPlayType != 101) {
            LogUtil.w("startRingSound");
            currentPlayType = 101;
            resetMediaPlayer();

            // The ringtone mode is also stored in MediaUtil, so routeToBluetooth below reapplies
            // MODE_RINGTONE rather than the earlier mode.
            RemoteControlUtil.getInstance().setAudioMode(audioManager, AudioManager.MODE_RINGTONE);
            MediaUtil.getInstance().setCurrentAudioMode(AudioManager.MODE_RINGTONE);
            Uri ringToneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            if (null != ringToneUri) {
                // resetMediaPlayer has just cleared ringtone, so a new Ringtone is built each
                // time.
                if (ringtone == null) {
                    ringtone = RingtoneManager.getRingtone(context, ringToneUri);
                }
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setLegacyStreamType(AudioManager.STREAM_RING).build());
                    ringtone.play();
                    // Below P, looping is switched on through reflection on the ringtone's
                    // internal player; any failure is only logged.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        try {
                            Field field = Ringtone.class.getDeclaredField("mLocalPlayer");
                            field.setAccessible(true);
                            MediaPlayer mediaPlayer = (MediaPlayer) field.get(ringtone);
                            if (mediaPlayer != null) {
                                mediaPlayer.setLooping(true);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e, "setRingtoneRepeat");
                        }
                    } else {
                        RingtoneUtil.setLooping(ringtone);
                    }
                    // Only the Bluetooth route is reapplied here; other routes are left as they
                    // are.
                    if (isBluetoothAudio()) {
                        MediaUtil.getInstance().routeToBluetooth(context);
                    }
                    LogUtil.w("startRingSound play mode:%d,volume:%d", audioManager.getMode(), audioManager.getStreamVolume(AudioManager.STREAM_RING));
                }
            }
        } else if (sPlayAudioType > -1 && sPlayAudioType != 101) {
            startPlayerSound(context, sPlayAudioType);
        }
    }

    public final void startPlayerSound(Context context, int sPlayAudioType) {
        LogUtil.w("startPlayerSound playType:%d", sPlayAudioType);
        resetMediaPlayer();
        currentPlayType = sPlayAudioType;
        int incallSound = R.raw.call_waiting;
        try {
            // The earlier player is released before a new one replaces it.
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Example: type 5 plays dtmf_05, 10 plays dtmf_pound, 102 plays busy, and 103 or any
            // type from 12 upward plays call_waiting.
            if (sPlayAudioType == 102) {          //对方堵塞
                incallSound = R.raw.busy;
            } else if (sPlayAudioType == 103 || sPlayAudioType >= 12) {       //对方已挂机(挂断，对方无应答等)，播放完毕之后，自动退出界面
                incallSound = R.raw.call_waiting;
            } else {                        //输入内容，发送dtmf码
                incallSound = dtmfSounds[sPlayAudioType];
            }

            // MediaPlayer.create returns null on failure; then nothing plays, but currentPlayType
            // keeps the new type.
            mediaPlayer = MediaPlayer.create(context, incallSound);
            LogUtil.w("startPlayerSound mediaPlayer:" + mediaPlayer);
            if (mediaPlayer != null) {
                // MODE_IN_COMMUNICATION is set before start and stored, so the route calls below
                // reapply it.
                setDisconnectAudioMode();
                mediaPlayer.setLooping(false);
                LogUtil.w("currMode:" + audioManager.getMode());
                mediaPlayer.start();

                // Resetting the SCO state to -1 lets canConnectedBlueTooth pass, so openSco starts
                // SCO even if an earlier attempt left the state at 1 or 2.
                if (isBluetoothAudio()) {
                    MediaUtil.getInstance().setConnectedBlueTooth(-1);
                    MediaUtil.getInstance().routeToBluetooth(context);
                } else if (isSpeakerOn()) {
                    MediaUtil.getInstance().routeToSpeaker(context);
                } else {
                    MediaUtil.getInstance().routeToWiredOrEarpiece(context);
                }

                LogUtil.w("开始播放嘟嘟音乐");

                // The callback is read once here, and both listeners use that copy.
                ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (!YlsCallManager.getInstance().isInCall()) {
                        LogUtil.w("嘟嘟音乐完整播放结束");
                        if (actionCallback != null) {
                            actionCallback.onFinishCall();
                        }
                    }
                });
                // Returning false makes MediaPlayer also call the completion listener after this
                // one.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    if (!YlsCallManager.getInstance().isInCall()) {
                        LogUtil.w("嘟嘟音乐播放错误");
                        if (actionCallback != null) {
                            actionCallback.onFinishCall();
                        }
                    }
                    return false;
                });
            }
        } catch (Exception e) {
            LogUtil.e(e, "startPlayerSound");
        }
    }

    /**
     * Does nothing until startPlay has cached audioManager.
     */
    public final void setDisconnectAudioMode() {
        if (audioManager == null) {
            return;
        }
        RemoteControlUtil.getInstance().setAudioMode(audioManager, AudioManager.MODE_IN_COMMUNICATION);
        MediaUtil.getInstance().setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        LogUtil.w("setDisconnectAudioMode speakerOn:" + audioManager.isSpeakerphoneOn() + " mode:" + audioManager.getMode());
    }

    public void stopPlay() {
        LogUtil.w("stopPlay sPlayType=%d (-1,默认 101,响铃 102,嘟嘟声)", currentPlayType);
        // Only acts while something is marked as playing; the type is cleared before cleanup.
        // Unlike resetMediaPlayer, this releases the player and drops it.
        if (currentPlayType != -1) {
            currentPlayType = -1;
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (IllegalStateException e) {
                    LogUtil.e(e, "releaseMediaPlayer");
                }
            }

            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                ringtone = null;
            }
        }
    }

    /**
     * Stops and drops the ringtone, but keeps the MediaPlayer object, only resetting it to idle;
     * currentPlayType is left untouched.
     */
    public final void resetMediaPlayer() {
        LogUtil.w("restMediaPlayer");
        if (null != ringtone) {
            LogUtil.w("restMediaPlayer ringTone stop");
            ringtone.stop();
            ringtone = null;
        }
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
                LogUtil.w("restMediaPlayer pause");
            }
            mediaPlayer.reset();
            LogUtil.w("restMediaPlayer reset");
        }
    }
}
