/*
 * Checks that the page opens and closes the login activity over the "qall/login" channel, and that
 * calls from the login screen's own Dart engine are passed on to the page, with the page's answers
 * returned. Two show calls start only one activity, and hide finishes the screen. Once the main
 * activity is destroyed, calls from the screen get an unavailable error with a readable message.
 */
package in.qall.mobile.login;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import in.qall.mobile.LoginActivity;
import in.qall.mobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page shows and hides the login screen on "qall/login"; the screen's calls go to the page. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    @Test
    public void thePageRunsTheLoginScreen() {
        freshPhone();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor page = dart("main");
        page.call("qall/login", "show", null);
        // A second show while the screen is already up starts nothing more, as the null next
        // activity proves.
        page.call("qall/login", "show", null);
        Intent started = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(mainController.get()).getNextStartedActivity());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        DartExecutor screenDart = dart("loginMain");
        // The page's handler echoes the method and its arguments, so each reply proves both
        // reached the page unchanged.
        page.answer("qall/login", (method, args) -> method + " answered " + args);
        for (String method : new String[]{"signIn", "continueAs", "accounts", "forgotPassword"}) {
            assertEquals(method + " answered {u=1}", screenDart.call("qall/login", method, map("u", 1)).value());
        }
        page.call("qall/login", "hide", null);
        assertTrue(screen.isFinishing());

        // Destroying the main activity leaves the screen with no page to pass calls to.
        mainController.pause().stop().destroy();
        DartExecutor.Reply orphan = screenDart.call("qall/login", "signIn", null);
        assertEquals("unavailable", orphan.errorCode());
        assertEquals("Qall isn't ready yet. Try again in a moment.", orphan.errorMessage());
    }
}
