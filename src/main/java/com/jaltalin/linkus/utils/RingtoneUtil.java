/*
 * Holds a static helper that switches a given Ringtone to looping playback.
 */
package com.jaltalin.linkus.utils;

import android.media.Ringtone;

public abstract  class RingtoneUtil {

     /** 设置循环播放铃声 */
    public static void setLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
