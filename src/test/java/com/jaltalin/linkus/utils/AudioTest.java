/*
 * Exercises SoundManager's audio routes and the headset button on Robolectric's shadow
 * AudioManager, Bluetooth adapter and media session. Routes 1 and 2 are asked for through
 * changeAudioRoute and read back as the communication device, or, on the older path, as
 * MediaUtil.connectedBlueTooth after SCO state broadcasts. controlSpeaker flips between the
 * speaker and either the earpiece or a plugged wired headset. The last test rings a call, then
 * presses the headset key and plugs in a headset while it rings.
 */
package com.jaltalin.linkus.utils;

import static android.media.AudioDeviceInfo.*;
import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio routes, the headset button and audio-device changes (tones: CallTest), the device played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static AudioDeviceInfo device(int type) {
        // Builds a shadow device with only its type set.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static int communicationDevice(AudioManager am) {
        return am.getCommunicationDevice().getType();
    }

    @Test
    public void callAudioGoesToTheEarpieceSpeakerWiredHeadsetOrBluetooth() {
        Context ctx = start();
        AudioManager am = ctx.getSystemService(AudioManager.class);
        AudioDeviceInfo wired = device(TYPE_WIRED_HEADSET);
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER), wired, device(TYPE_BLUETOOTH_SCO)));
        SoundManager sound = SoundManager.getInstance();
        sound.changeAudioRoute(1, ctx);
        // Route 1 picks the speaker from the available devices.
        assertEquals(TYPE_BUILTIN_SPEAKER, communicationDevice(am));
        // controlSpeaker flips away from the speaker, to the earpiece while nothing is plugged in.
        sound.controlSpeaker(am, ctx);
        assertEquals(TYPE_BUILTIN_EARPIECE, communicationDevice(am));
        shadowOf(am).setOutputDevices(Arrays.asList(wired)); // a headset is plugged in
        // With a wired headset among the outputs, two flips come back to the non-speaker side,
        // which is now the headset instead of the earpiece.
        sound.controlSpeaker(am, ctx);
        sound.controlSpeaker(am, ctx);
        assertEquals(TYPE_WIRED_HEADSET, communicationDevice(am));
        assertTrue(sound.isWiredHeadset());
        // Route 2 needs the connect permission and a connected headset profile before SCO is
        // chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        sound.changeAudioRoute(2, ctx);
        assertEquals(TYPE_BLUETOOTH_SCO, communicationDevice(am));
        assertTrue(am.isBluetoothScoOn());
    }

    /** Bluetooth's SCO audio link reports its state. */
    private static void sco(Context ctx, int state) {
        ctx.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        // Idling the main looper runs the receivers for the broadcast before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void beforeCommunicationDevicesBluetoothWaitsForScoToConnect() throws Exception {
        Context ctx = start();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.targetSdkVersion = 33; // the route of phones before Android 12
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        SoundManager sound = SoundManager.getInstance();
        MediaUtil media = MediaUtil.getInstance();
        sound.changeAudioRoute(1, ctx);
        sound.changeAudioRoute(2, ctx);
        // Three connecting reports are not failures: the first connected report after them gives
        // connectedBlueTooth 1.
        for (int i = 0; i < 3; i++) sco(ctx, AudioManager.SCO_AUDIO_STATE_CONNECTING);
        sco(ctx, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(1, media.connectedBlueTooth);
        sound.changeAudioRoute(1, ctx);
        sound.changeAudioRoute(2, ctx);
        sound.changeAudioRoute(1, ctx); // the speaker, before SCO connects
        sco(ctx, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // A connect that arrives after the route moved to the speaker gives 0.
        assertEquals(0, media.connectedBlueTooth);
        sound.changeAudioRoute(2, ctx);
        for (int i = 0; i < 3; i++) sco(ctx, AudioManager.SCO_AUDIO_STATE_DISCONNECTED); // two restarts, then it gives up
        sco(ctx, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // After the restarts run out, a late connect gives 2.
        assertEquals(2, media.connectedBlueTooth);
        sound.changeAudioRoute(1, ctx);
        sound.changeAudioRoute(2, ctx); // a new try restarts SCO again
        sco(ctx, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        sco(ctx, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // One disconnect, then a connect, gives 1 again, so the new try started its restart count
        // afresh.
        assertEquals(1, media.connectedBlueTooth);
    }

    /** The system hands a headset key press (down and up) to the active media session. */
    public static void press() {
        // Takes the app's live MediaSession from RemoteControlUtil and calls the session's binder
        // stub through reflection, as the system does for a media button.
        MediaSession session = (MediaSession) RemoteControlUtil.INSTANCE.mediaSession.getMediaSession();
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        // A down event and an up event together make one press; the looper is idled after both so
        // the session delivers them.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            ReflectionHelpers.callInstanceMethod(callbacks, "onMediaButton", from(String.class, "android"), from(int.class, 0),
                    from(int.class, 0), from(Intent.class, intent), from(int.class, 0), from(ResultReceiver.class, null));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRingingCallHearsTheHeadsetButtonAndAudioDeviceChanges() {
        Context ctx = start();
        Calls calls = calls();
        ring(ctx, 5, "1005", "L5", 5);
        // Also waits for the app's media session, because press needs it.
        await("ringing", () -> calls.seen.contains("new") && RemoteControlUtil.INSTANCE.mediaSession != null);
        List<String> presses = new ArrayList<>(); // set after the app's own (its state emits take the button while a call lasts)
        RemoteControlUtil.getInstance().setRemoteControlListener(new RemoteControlUtil.OnRemoteControlListener() {
            @Override public void onPlay() { presses.add("play"); }
            @Override public void onPause() { presses.add("pause"); }
        });
        press();
        press();
        press();
        // Each press toggles, starting with play, and reaches the listener set here.
        assertEquals(Arrays.asList("play", "pause", "play"), presses);
        SoundManager sound = SoundManager.getInstance();
        // The route is 0 while the call rings.
        assertEquals(0, sound.getAudioRoute());
        AudioManager am = ctx.getSystemService(AudioManager.class);
        shadowOf(am).setOutputDevices(Arrays.asList(device(TYPE_WIRED_HEADSET)));
        // The headset is added to the outputs before the plug broadcast with state 1, so it is
        // already there when the broadcast is handled.
        ctx.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(calls.seen.containsAll(Arrays.asList("dismiss", "audio change")));
        // The call's observer hears dismiss and an audio change, and the route becomes 3 after the
        // plug.
        assertEquals(3, sound.getAudioRoute());
    }
}
