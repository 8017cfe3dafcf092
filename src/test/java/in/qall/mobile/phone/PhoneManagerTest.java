/*
 * Checks that PhoneManager.emit hands the state snapshot both to the registered listeners and to
 * the Dart side on the main engine, counting the calls made to Dart before and after two emits,
 * the second after the listener is removed.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Every emit gives the state snapshot to the listeners and to Dart. */
@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {
    @Test
    public void everyEmitReachesTheListenersAndDart() {
        main();
        List<Map<String, ?>> heard = new ArrayList<>();
        PhoneManager.Listener listener = heard::add;
        PhoneManager.INSTANCE.addListener(listener);
        // Counts Dart's calls before emitting, since signing in or starting may already have sent
        // some.
        List<DartExecutor.Call> before = dart("main").calls();
        PhoneManager.INSTANCE.emit();
        PhoneManager.INSTANCE.removeListener(listener);
        // Emits once more after removing the listener, so the listener should hear only the first.
        PhoneManager.INSTANCE.emit();

        assertEquals(1, heard.size());
        Map<String, ?> snapshot = heard.get(0);
        assertEquals("signedOut", snapshot.get("phone"));
        assertEquals("none", snapshot.get("situation"));
        assertEquals(List.of(), snapshot.get("calls"));
        // With no one signed in, the snapshot still carries the route, settings, push and
        // service-mode keys.
        assertTrue(snapshot.keySet().containsAll(List.of("route", "settings", "push", "serviceMode")));
        List<DartExecutor.Call> after = dart("main").calls();
        // Both emits reach Dart, including the one made after the listener was removed.
        assertEquals(before.size() + 2, after.size());
        // The first new Dart call carries the same snapshot the listener heard.
        assertEquals(snapshot, after.get(before.size()).arguments);
    }
}
