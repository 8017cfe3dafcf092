package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;

import in.qall.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.QallApi;

/** This phone's hold comes from the API, and the always-connected phone is held that long. */
@RunWith(RobolectricTestRunner.class)
public class RingOrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QallApi api;

    @Test
    public void theHoldIsReadAndApplied() {
        freshPhone();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn();
        api = api("{\"hold_seconds\":20}");
        main.pause().stop(); // going back re-reads the hold
        await("the hold", () -> RingOrder.INSTANCE.holdSeconds(app) == 20);
        await("the hold applied", () -> "held".equals(state().get("serviceMode"))); // while Qall is away
        main.restart().resume();
        assertEquals("held", state().get("serviceMode"));
        assertEquals("This phone rings 20 s after your others",
                CallNotifications.INSTANCE.held(app).extras.getString(Notification.EXTRA_TEXT));

        assertNull(call("clearDataSession", null).errorCode()); // signed out of the web app: nobody to hold for
        main.pause().stop();
        await("no hold", () -> RingOrder.INSTANCE.holdSeconds(app) == 0);
        main.restart().resume();
        assertEquals("ready", state().get("serviceMode"));
    }
}
