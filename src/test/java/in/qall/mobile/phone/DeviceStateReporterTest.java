package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import in.qall.mobile.push.QallMessagingService;
import in.qall.mobile.widget.WidgetRefreshWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.QallApi;

/** The device state goes to presence from the widget worker, CallService's listening and a check-in, as the rule allows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QallApi api;

    @Test
    public void presenceIsPostedWhenTheRuleSaysSo() throws Exception {
        main();
        api = api("{}"); // the new data session refreshes the widget, whose worker sends the first state
        await("the first state", () -> api.presences().size() == 1);
        JSONObject first = api.presences().get(0).getJSONObject("data");
        assertEquals("ring", first.getString("ringer"));
        assertEquals("1.0.0-beta.28", first.getJSONObject("app").getString("version"));

        work(WidgetRefreshWorker::new); // nothing moved since: held back
        ServiceController<CallService> service = Robolectric.buildService(CallService.class).create(); // listens
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        await("the ringer change", () -> api.presences().size() >= 2);
        assertEquals(2, api.presences().size());
        assertEquals("silent", api.lastPresence().getJSONObject("data").getString("ringer"));

        Bundle push = new Bundle();
        push.putString("qall_kind", "check_in");
        Robolectric.buildService(QallMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertEquals(3, api.presences().size()); // a check-in sends at once, moved or not
        service.destroy();
    }
}
