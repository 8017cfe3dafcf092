/*
 * Checks the vendor settings support through Dart: the phone's manufacturer and brand are faked,
 * oemSettings is expected to report a brand key and the page kinds it offers, and openOemSettings
 * is made to fall back to the system app details page when only that page resolves.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.Map;

/** The OEM settings pages for the phone's brand, from Dart; the app's details page when none opens. */
@RunWith(RobolectricTestRunner.class)
public class OemSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pagesForTheBrandFallBackToTheAppsDetails() {
        // A Xiaomi manufacturer with a Redmi brand is reported as the brand "xiaomi", offering
        // autostart and background pages.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Redmi");
        main();
        assertEquals(Map.of("brand", "xiaomi", "kinds", List.of("autostart", "background")), call("oemSettings", null).value());

        // This phone has no vendor page, only the system's app details page.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        // The value false means the autostart page did not open and the details page was opened in
        // its place.
        assertEquals(false, call("openOemSettings", map("kind", "autostart")).value());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The details page is opened for this app's own package.
        assertEquals("package:in.qall.mobile", opened.getDataString());
        // A kind outside the brand's list gives an error message.
        assertEquals("Unknown settings page.", call("openOemSettings", map("kind", "battery")).errorMessage());
    }
}
