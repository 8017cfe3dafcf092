/*
 * Checks that callback-queue numbers are claimed on the server before they are dialed, that a
 * number held by another user is refused with the holder's name, and that a claim is renewed
 * during the call and released after hang-up. The map of held claims is read from CallbackClaims
 * by reflection, so the test can wind back the times stored for renewal and release. The API logs
 * each request, and the claim, renew and delete requests are counted from that log.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.jaltalin.linkus.nativecode.YlsCall;

import in.qall.mobile.MainActivity;
import in.qall.mobile.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.QallApi;

/** A widget row tap and Dart claim the number, then dial; a number held elsewhere is refused; renewal and release. */
@RunWith(RobolectricTestRunner.class)
public class CallbackClaimsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the live map of claims the app holds, keyed by the number as it was dialed.
     */
    private final Map<String, CallbackClaims.Held> held = ReflectionHelpers.getStaticField(CallbackClaims.class, "held");
    private QallApi api;

    private long requests(String what) {
        // Counts log entries that start with the prefix. Entries hold the method and path,
        // followed by the status code once answered.
        return api.log().stream().filter(entry -> entry.startsWith(what)).count();
    }

    /** Claims time renewals and releases by the wall clock, which idling the looper doesn't move: it is set back. */
    private void later(String number, int seconds) {
        held.get(number).setRenewedAt(0);
        // A release time exists only after the call has ended, so it is wound back only when set.
        if (held.get(number).getGoneAt() != null) held.get(number).setGoneAt(0L);
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void hangUpAndRelease(String number) {
        await("the SIP call", () -> PhoneManager.INSTANCE.firstCall().getCallId() > -1);
        PhoneManager.INSTANCE.hangup(PhoneManager.INSTANCE.firstCall().getCallId());
        await("hung up", () -> !PhoneManager.INSTANCE.isInCall());
        // The call has ended, so after five seconds and a rewind the release falls due. The wait
        // ends when the server no longer lists the token.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        later(number, 5);
        await("released", () -> !api.claims().containsValue(TOKEN));
    }

    @Test
    public void claimsComeBeforeTheDialAndLastAsLongAsTheCall() {
        freshPhone();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        int widget = placeWidget();
        // The summary is changed to report one number as already claimed by another user, so
        // claiming that number must fail.
        api = api(OWED.replace("{\"summary\"", "{\"claimed\":{\"+91 90000 00002\":\"Meera\"},\"summary\""));

        main.newIntent(new Intent(MainActivity.ACTION_WIDGET_DIAL).putExtra(MainActivity.EXTRA_NUMBER, "call me"));
        long fetches = requests("GET /calls/widget-summary");
        // The refused claim also makes the app fetch the widget summary again, which the wait
        // below checks.
        DartExecutor.Reply taken = call("callbackClaim", map("number", "+91 90000 00002"));
        assertEquals("Meera is already calling them.", taken.errorMessage());
        assertEquals(1, requests("POST /calls/callback-queue/claim")); // the bad number claimed nothing
        await("the widget refreshed", () -> requests("GET /calls/widget-summary") > fetches);

        // Tapping the first widget row starts an activity. Handing that intent to the main
        // activity claims the row's number and then dials it.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.w_row0_call).performClick();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        await("the call", () -> PhoneManager.INSTANCE.isInCall());
        assertEquals("+919876543210", PhoneManager.INSTANCE.firstCall().getCallNumber());
        // The server keys claims by digits only, so +91 98765 43210 is held under 919876543210.
        assertEquals(TOKEN, api.claims().get("919876543210"));
        // Winding back and idling 30 seconds makes a renewal due, bringing the successful claim
        // posts to two.
        later("+91 98765 43210", 30);
        await("renewed", () -> requests("POST /calls/callback-queue/claim 200") == 2);
        hangUpAndRelease("+91 98765 43210");
        // The release is a DELETE carrying the number as shown, URL-encoded, and it is answered
        // with 204.
        assertEquals(1, requests("DELETE /calls/callback-queue/claim?number=%2B91+98765+43210&company=Acme1 204"));

        assertNull(call("callbackClaim", map("number", "+91 90000 00003")).errorCode());
        assertEquals(TOKEN, api.claims().get("919000000003"));
        assertEquals("+919000000003", PhoneManager.INSTANCE.firstCall().getCallNumber());
        await("the SIP call", () -> PhoneManager.INSTANCE.firstCall().getCallId() > -1);
        // After the re-invite, the call shows the trunk's form with a leading 0. The claim must
        // still renew and be released under the number it was taken with, which gives four
        // successful posts in all.
        YlsCall.onCallReInvite(PhoneManager.INSTANCE.firstCall().getCallId(), "09000000003", "", 0, 0); // as the trunk shows it
        await("the trunk's number", () -> "09000000003".equals(PhoneManager.INSTANCE.firstCall().getCallNumber()));
        later("+919000000003", 30);
        await("renewed", () -> requests("POST /calls/callback-queue/claim 200") == 4);
        hangUpAndRelease("+919000000003");
    }
}
