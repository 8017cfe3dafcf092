/*
 * Handles tel: links for call, dial and view intents. onCreate checks the action and scheme and
 * gets the number from BridgeValidation.telNumber; any failure shows a toast and finishes. A call
 * intent goes straight to dialing, while dial and view intents first show a confirmation dialog.
 * Dialing requests only the call permissions still missing, then places the call through
 * PhoneManager and always finishes the activity.
 */
package in.qall.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import in.qall.mobile.bridge.BridgeValidation;
import in.qall.mobile.phone.PhoneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Handles tel: links (call, dial and view intents): validates the number, asks for
 * confirmation unless the intent is a direct call, and places the call through Qall.
 */
public final class PhoneLinkActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 41;

    private static final Companion Companion = new Companion();

    /**
     * Set only by a successful telNumber in onCreate; place() checks for null before dialing.
     */
    private String number;

    private static final Set<String> ACTIONS = SetsKt.setOf(new String[]{
            Intent.ACTION_CALL, Intent.ACTION_DIAL, Intent.ACTION_VIEW
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance (for example after a configuration change) finishes at once instead
        // of prompting or dialing a second time.
        if (savedInstanceState != null) { finish(); return; }
        @Nullable String action = getIntent() == null ? null : getIntent().getAction();
        try {
            if (!ACTIONS.contains(action)) {
                throw new BridgeValidation.Invalid("Not a phone link.");
            }
            if (!"tel".equalsIgnoreCase(getIntent().getScheme())) {
                throw new BridgeValidation.Invalid("Not a phone link.");
            }
            number = BridgeValidation.INSTANCE.telNumber(getIntent().getDataString());
        } catch (BridgeValidation.Invalid e) {
            String message = e.getMessage();
            Toast.makeText(this,
                    message == null ? "Not a number Qall can call." : message,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        PhoneManager.INSTANCE.onAppOpened();
        // Only ACTION_CALL skips confirmation; ACTION_DIAL and ACTION_VIEW ask first.
        if (Intent.ACTION_CALL.equals(action)) dial(); else confirm();
    }

    private void confirm() {
        Configuration config = getResources().getConfiguration();
        int mask = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The dialog follows the system night mode: dark alert theme when night is on, light
        // otherwise.
        int theme = mask == Configuration.UI_MODE_NIGHT_YES
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        new AlertDialog.Builder(this, theme)
                .setTitle("Call " + number + "?")
                .setMessage("Qall calls through your company's phone system, not your SIM.")
                .setPositiveButton("Call", (dialog, which) -> dial())
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void dial() {
        List<String> missing = new ArrayList<>();
        for (String permission : CallActivity.Companion.callPermissions()) {
            // Only permissions not yet granted are requested; with all granted, for example on a
            // second call, the call is placed with no prompt.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            return;
        }
        place();
    }

    private void place() {
        String refusal = number == null ? null : PhoneManager.INSTANCE.dial(number);
        if (refusal != null) {
            // The application context is used because the activity finishes right after, and the
            // toast must outlive it.
            Toast.makeText(getApplicationContext(), refusal, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call is placed whatever the user chose in the prompt, and PhoneManager.dial's
        // refusal text, if any, is shown.
        if (requestCode == REQUEST_PERMISSIONS) place();
    }

    public static final class Companion {
        private Companion() {}

        public Set<String> getACTIONS() { return ACTIONS; }
    }
}
