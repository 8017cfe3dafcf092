/*
 * Reacts to wired-headset, Bluetooth-headset and becoming-noisy broadcasts by re-initialising the
 * app's sound channel and the native audio device. It also opens or closes Bluetooth SCO audio.
 * Each event is handled synchronously inside onReceive.
 */
package com.jaltalin.linkus.utils.receiver;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.MediaUtil;
import com.jaltalin.linkus.utils.SoundManager;

public class AudioChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.i("AudioChangeReceiver " + action);
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            // A missing extra defaults to 0, so it is handled as an unplug; both 0 and 1 run the
            // same two steps, and any other value does nothing.
            int state = intent.getIntExtra("state", 0);
            switch (state)
            {
                case 0:
                    LogUtil.i("AudioChangeReceiver 耳机拔出");
                    SoundManager.getInstance().initSoundChannel();
                    YlsCall.sndSetAudioDevBlock();
                    break;

                case 1:
                    LogUtil.i("AudioChangeReceiver 耳机插入");
                    SoundManager.getInstance().initSoundChannel();
                    YlsCall.sndSetAudioDevBlock();
                    break;
            }

        }else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
            int state= intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                    BluetoothHeadset.STATE_DISCONNECTED);
            LogUtil.i("AudioChangeReceiver state=%d (DISCONNECTED=0 CONNECTING=1 CONNECTED=2 DISCONNECTING=3)", state);

            if(state==BluetoothHeadset.STATE_CONNECTED){
                LogUtil.i("AudioChangeReceiver 蓝牙连接");
                try {
                    // Blocks the receiving thread for half a second before checking call state;
                    // SCO is opened only while a call is active.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (YlsCallManager.getInstance().isInCall()){
                    SoundManager.getInstance().initSoundChannel();
                    MediaUtil.getInstance().openSco();
                }

            }else  if(state==BluetoothHeadset.STATE_CONNECTING){
                LogUtil.i("AudioChangeReceiver 正在连接蓝牙");
            }else{
                LogUtil.i("AudioChangeReceiver 蓝牙断开");
                SoundManager.getInstance().initSoundChannel();
                YlsCall.sndSetAudioDevBlock();
                MediaUtil.getInstance().closeSco();
            }


        }else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)){
            LogUtil.i("AudioChangeReceiver 音频通道切换");
            // Only the native audio device is reset here; the sound channel is left as it is.
            YlsCall.sndSetAudioDevBlock();
        }


    }
}
