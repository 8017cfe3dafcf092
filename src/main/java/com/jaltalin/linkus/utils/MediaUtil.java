/*
 * Manages call audio routing: it tracks the Bluetooth SCO link, detects Bluetooth and wired or USB
 * headsets, and switches output between earpiece, headset, speaker and Bluetooth. SoundManager
 * chooses the route and calls the routeTo methods, which reapply the stored audioMode and open or
 * close SCO before selecting an output. On devices at S or newer whose app targets at least
 * UPSIDE_DOWN_CAKE, the output is picked through setCommunicationDeviceType; otherwise
 * speakerphone and SCO start/stop calls are used. init must supply appContext first, because the
 * SCO and Bluetooth methods use it without a null check.
 */
package com.jaltalin.linkus.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.receiver.AudioChangeReceiver;
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;

import java.util.List;

import androidx.core.content.ContextCompat;

public class MediaUtil {

    /**
     * Shared by every instance; set by init and nulled by clear. Only the receiver register and
     * unregister methods check it for null.
     */
    public static Context appContext;

    public static volatile MediaUtil instance = null;
    /**
     * The mode each routeTo method reapplies through RemoteControlUtil.setAudioMode; SoundManager
     * stores MODE_RINGTONE or MODE_IN_COMMUNICATION here so that later route changes keep the mode
     * of the sound being played.
     */
    public int audioMode = AudioManager.MODE_NORMAL;
    // SCO状态：-1 未知，0 断开，1 已连接，2 连接中
    public int connectedBlueTooth = -1;

    public static void init(Context mContext) {
        appContext = mContext;
    }

    public static void clear() {
        appContext = null;
    }

    /**
     * Double-checked locking on a volatile field, so threads that race on the first call still
     * share one instance.
     */
    public static MediaUtil getInstance() {
        if (instance == null) {
            synchronized (MediaUtil.class) {
                if (instance == null) {
                    instance = new MediaUtil();
                }
            }
        }
        return instance;
    }

    public AudioChangeReceiver audioChangeReceiver;

    /**
     * The null check makes repeated calls no-ops while a receiver is registered. If registration
     * throws, the field is reset so that a later call can try again.
     */
    public void registerAudioChangeReceiver() {
        if (appContext != null && audioChangeReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            audioChangeReceiver = new AudioChangeReceiver();
            try {
                appContext.registerReceiver(audioChangeReceiver, mIntentFilter);
            } catch (Exception e) {
                audioChangeReceiver = null;
                LogUtil.e(e, "registerAudioChangeReceiver");
            }
        }

    }

    /**
     * The finally block clears the field even when unregistering throws, so the next register call
     * builds a fresh receiver instead of returning early.
     */
    public void unRegisterAudioChangeReceiver() {
        if (appContext != null && audioChangeReceiver != null) {
            try {
                appContext.unregisterReceiver(audioChangeReceiver);
            } catch (Exception e) {
                LogUtil.e(e, "unRegisterAudioChangeReceiver");
            } finally {
                audioChangeReceiver = null;
            }
        }
    }

    public int getCurrentAudioMode() {
        return audioMode;
    }

    public void setCurrentAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    /**
     * Reports whether the HEADSET profile is connected, not whether SCO audio is up; with no
     * adapter it returns false.
     */
    public boolean isBTConnected() {
        //判断是否有蓝牙设备连接
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        // On releases above R, any result other than PERMISSION_GRANTED for BLUETOOTH_CONNECT
        // returns false before the adapter is queried, since reading profile state there needs
        // that permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        LogUtil.w("isBTConnected() headset state=%d", headsetState);
        return headsetState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * True if any attached device is a wired headset or a USB headset; other device types do not
     * count.
     */
    public boolean isWiredHeadset(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

        for (AudioDeviceInfo deviceInfo : audioDevices) {
            final int type = deviceInfo.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }

        return false;
    }


    public void setConnectedBlueTooth(int connectedBlueTooth) {
        this.connectedBlueTooth = connectedBlueTooth;
    }

    /**
     * A new SCO attempt is allowed only from 0 (disconnected) or -1 (unknown); 1 (connected) and 2
     * (connecting) make openSco return early.
     */
    public boolean canConnectedBlueTooth() {
        return connectedBlueTooth == 0 || connectedBlueTooth == -1;
    }

    /**
     * Counts SCO restarts made by the legacy receiver after broadcasts that are not CONNECTED;
     * reset to 0 once SCO connects and when a new legacy receiver is registered.
     */
    public int scoRetryCount = 0;

    /**
     * The legacy receiver while it is registered; a new openSco and closeSco remove it first.
     */
    private BroadcastReceiver scoReceiver;

    @SuppressLint("MissingPermission")
    public void openSco() {
        // The route must already be Bluetooth (code 2) in SoundManager, so callers set the route
        // before calling this.
        if (!SoundManager.getInstance().isBluetoothAudio()) {
            LogUtil.w("MediaUtil not bluetooth AudioRoute");
            return;
        }

        if (!MediaUtil.getInstance().canConnectedBlueTooth()) {
            LogUtil.w("MediaUtil sco_bluetooth already Connected");
            return;
        }
        // Marks 2 (connecting) before the headset check. It stays 2 until the receiver sets 1,
        // closeSco sets 0 or a caller resets it, so until then further openSco calls return early.
        setConnectedBlueTooth(2);
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (isBTConnected()) {
            LogUtil.w("MediaUtil openSco()");
            try {
                YlsCall.sndSetAudioDevBlock();

                if (audioManager != null) {
                    // On the newer path only the SCO flag is raised; no receiver is registered and
                    // the state stays 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DeviceInfoUtil.getTargetSdkVersion(appContext) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        audioManager.setBluetoothScoOn(true);
                    } else {
                        // If SCO is already flagged on, it is stopped first and then started
                        // again.
                        if (audioManager.isBluetoothScoOn()) {
                            audioManager.stopBluetoothSco();
                        }
                        audioManager.startBluetoothSco();

                        // A one-off receiver is registered on every legacy call, in place of any
                        // earlier one, with the restarts counted afresh. The -100 default means a
                        // broadcast without the state extra is treated as not connected.
                        unregisterScoReceiver();
                        scoRetryCount = 0;
                        appContext.registerReceiver(scoReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -100);
                                LogUtil.w("AudioChangeReceiver self state=%d(0 disconnected,1 connected,2 connecting)", state);
                                // Once connected, audio is routed to SCO, this receiver removes
                                // itself and the state becomes 1.
                                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                                    audioManager.setBluetoothScoOn(true);
                                    unregisterScoReceiver();
                                    MediaUtil.this.setConnectedBlueTooth(1);
                                    scoRetryCount = 0;
                                } else if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                                    // CONNECTING comes on the way to CONNECTED and is waited out.
                                    // Trace: the first failed broadcast (count 0) restarts SCO and
                                    // sets count 1, and the second sets count 2. The third sees 2
                                    // > 1 and unregisters, so there are at most two restarts and
                                    // the state is left at 2.
                                    if (scoRetryCount > 1) {
                                        unregisterScoReceiver();
                                        LogUtil.w("MediaUtil re-openSco() failed.");
                                        return;
                                    }
                                    try {
                                        // Blocks the thread that delivers the broadcast for one
                                        // second before SCO is restarted.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    audioManager.startBluetoothSco();
                                    scoRetryCount++;
                                }
                            }
                        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                    }
                }
            } catch (NullPointerException e) {
                // Any NullPointerException in the block ends here; the state stays 2.
                LogUtil.w("MediaUtil openSco() failed. no bluetooth device connected.");
            }
        }
    }

    private void unregisterScoReceiver() {
        if (scoReceiver != null) {
            appContext.unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
    }

    /**
     * Runs whatever the current state is and sets 0, which lets openSco run again. A legacy
     * receiver still waiting for SCO is removed. On the newer path it only clears the SCO flag;
     * the legacy path also stops SCO.
     */
    public void closeSco() {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        LogUtil.w("MediaUtil closeSco() start");
        unregisterScoReceiver();
        if (audioManager != null) {
            try {
                audioManager.setBluetoothScoOn(false);
                setConnectedBlueTooth(0);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || DeviceInfoUtil.getTargetSdkVersion(appContext) < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    audioManager.stopBluetoothSco();
                }
                LogUtil.w("MediaUtil closeSco() finish");
            } catch (NullPointerException e) {
                LogUtil.w("MediaUtil closeSco() failed. no bluetooth device connected.");
            }
        }
    }


    /**
     * Order: reapply the stored mode, call YlsCall.sndSetAudioDevBlock, drop SCO, then select the
     * built-in speaker or turn speakerphone on.
     */
    public void routeToSpeaker(Context context) {
        LogUtil.w("MediaUtil routeToSpeaker");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RemoteControlUtil.getInstance().setAudioMode(audioManager, getCurrentAudioMode());
        YlsCall.sndSetAudioDevBlock();
        MediaUtil.getInstance().closeSco();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DeviceInfoUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setCommunicationDeviceType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        } else {
            RemoteControlUtil.getInstance().setAudioSpeakerphoneOn(audioManager, true);
        }
    }

    /**
     * Unlike routeToSpeaker, this drops SCO before the mode is reapplied. On the legacy path it
     * only turns speakerphone off.
     */
    public void routeToWiredOrEarpiece(Context context) {
        LogUtil.w("MediaUtil routeToWiredOrEarpiece");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        YlsCall.sndSetAudioDevBlock();
        MediaUtil.getInstance().closeSco();
        RemoteControlUtil.getInstance().setAudioMode(audioManager, getCurrentAudioMode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DeviceInfoUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // getAudioRoute may detect the route here if it was -1. Route 0 selects the earpiece;
            // any other route looks for a headset.
            if (SoundManager.getInstance().getAudioRoute() == 0) {
                setCommunicationDeviceType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            } else {
                AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                int bestDevice = -1;
                // 取第一个有线耳机或USB耳机
                for (AudioDeviceInfo device : audioDevices) {
                    final int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        bestDevice = AudioDeviceInfo.TYPE_WIRED_HEADSET;
                        break;
                    } else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        bestDevice = AudioDeviceInfo.TYPE_USB_HEADSET;
                        break;
                    }
                }
                // If neither kind of headset is attached, bestDevice stays -1 and the
                // communication device is left unchanged.
                if (bestDevice == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    setCommunicationDeviceType(audioManager, AudioDeviceInfo.TYPE_WIRED_HEADSET);
                } else if (bestDevice == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    setCommunicationDeviceType(audioManager, AudioDeviceInfo.TYPE_USB_HEADSET);
                }
            }
        } else {
            RemoteControlUtil.getInstance().setAudioSpeakerphoneOn(audioManager, false);
        }
    }

    /**
     * openSco does nothing unless SoundManager's route is 2 and the SCO state is 0 or -1, which is
     * why startPlayerSound resets the state to -1 first.
     */
    public void routeToBluetooth(Context context) {
        LogUtil.w("MediaUtil routeToBluetooth");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RemoteControlUtil.getInstance().setAudioMode(audioManager, getCurrentAudioMode());
        MediaUtil.getInstance().openSco();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DeviceInfoUtil.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setCommunicationDeviceType(audioManager, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        } else {
            RemoteControlUtil.getInstance().setAudioSpeakerphoneOn(audioManager, false);
        }
    }

    /**
     * Returns early if the current communication device already has the type. Otherwise it clears
     * the selection and then calls setCommunicationDevice for every available device of that type,
     * so with several matches the last call decides. With none, no explicit device remains
     * selected.
     */
    public final void setCommunicationDeviceType(AudioManager audioManager, int deviceType) {
        AudioDeviceInfo device = audioManager.getCommunicationDevice();

        if (device != null && (device.getType() == deviceType)) {
            LogUtil.w("setCommunicationDevice already is targetDeviceType=%d, getType=%d", deviceType, device.getType());
            return;
        }
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        audioManager.clearCommunicationDevice();
        for (AudioDeviceInfo temp : devices) {
            LogUtil.w("setCommunicationDevice getAvailableCommunicationDevices:" + temp.getType());
            if (temp.getType() == deviceType) {
                boolean result = audioManager.setCommunicationDevice(temp);
                LogUtil.w("setCommunicationDevice targetDeviceType=%d, result=%b", deviceType, result);
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        LogUtil.w("MediaUtil finalize");
        instance = new MediaUtil();
        MediaUtil.getInstance().init(appContext);
        super.finalize();
    }
}
