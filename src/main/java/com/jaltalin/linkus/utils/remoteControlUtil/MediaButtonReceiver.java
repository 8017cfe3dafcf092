/*
 * Converts media-button key presses into alternating play and pause calls on a listener, using a
 * press counter whose parity decides the call.
 */
package com.jaltalin.linkus.utils.remoteControlUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.jaltalin.linkus.service.log.LogUtil;

public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static, so the count is shared by every receiver instance; clearClickCount and setClickCount
     * reset it for all of them.
     */
    public static int clickCount = 0;
    public RemoteControlUtil.OnRemoteControlListener listener = null;

    public MediaButtonReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyAction = -1;
        LogUtil.w("onReceive  intentAction=="+intentAction+"  keyEvent=="+keyEvent);
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && listener != null) {
            try {

                keyAction = keyEvent.getAction();
                // Only key-down is counted, so one physical press with its key-up advances the
                // counter once.
                if (keyAction != KeyEvent.ACTION_DOWN) {
                    return;
                }
                clickCount++;
                LogUtil.w("MediaButtonReceiver clickCount=="+clickCount);
                // Odd counts play and even counts pause: presses 1, 2, 3 call onPlay, onPause,
                // onPlay; after setClickCount(1) the next press makes 2 and pauses.
                if (clickCount % 2 != 0) {
                    listener.onPlay();
                } else {
                    listener.onPause();
                }

            } catch (Exception e) {
                LogUtil.w("MediaButtonReceiver Exception =="+e);
            }
        }
    }

    public void clearClickCount(){
        clickCount = 0;
        LogUtil.w("MediaButtonReceiver clearClickCount  clickCount=="+clickCount);
    }

    public void setClickCount(int count){
        clickCount = count;
        LogUtil.w("MediaButtonReceiver setClickCount  clickCount=="+clickCount);
    }

    public void setRemoteControlListener( RemoteControlUtil.OnRemoteControlListener listener) {
        this.listener = listener;
    }
}
