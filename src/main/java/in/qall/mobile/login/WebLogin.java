/*
 * Links the page's "qall/login" channel with a separate native login Activity through static state
 * shared by both sides. The page calls show and hide, which set the wanted flag and either start
 * LoginActivity from the page's host or finish the attached screen. attachScreen finishes a screen
 * that arrives after hide. The screen's four login methods are relayed on the page's channel with
 * the screen's own result object, so the page's reply goes straight back to the screen. Activities
 * are held weakly, and the starting flag stops repeated show calls from launching a second screen
 * before the first attaches.
 */
package in.qall.mobile.login;

import android.app.Activity;
import android.content.Intent;

import in.qall.mobile.LoginActivity;

import java.lang.ref.WeakReference;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Connects the page's "qall/login" channel with the native login screen:
 * the page shows and hides the screen, and the screen's calls are forwarded
 * to the page.
 */
public final class WebLogin {

    private static final String CHANNEL = "qall/login";

    /** The host page's half of the contract. */
    private static MethodChannel page;

    /** The Activity actually hosting it, to raise and lower. */
    private static WeakReference<Activity> pageActivity;

    /** The login screen, while one is attached. */
    private static WeakReference<Activity> screen;

    /** Whether the page currently wants the login screen shown. */
    private static boolean wanted;

    /**
     * This screen has been asked once. It must not be asked again while the
     * first is still resolving.
     */
    private static boolean starting;

    public static final WebLogin INSTANCE = new WebLogin();

    public final MethodChannel attachPage(Activity host, BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(
            messenger,
            CHANNEL);
        // A later attachPage replaces the page; detachPage clears state only when given the
        // current channel, so detaching an older one leaves the newer page in place.
        page = channel;
        pageActivity = new WeakReference<>(host);
        channel.setMethodCallHandler(WebLogin::onPageMethodCall);
        return channel;
    }

    public final void detachPage(MethodChannel channel) {
        channel.setMethodCallHandler(null);
        if (page == channel) {
            page = null;
            pageActivity = null;
            hide();
        }
    }

    /**
     * Attaches the login screen; it is finished at once if the page no longer
     * wants it shown.
     */
    public final MethodChannel attachScreen(Activity host, BinaryMessenger messenger) {
        // Clearing starting here lets a later show launch again once this screen is finishing or
        // gone.
        starting = false;
        screen = new WeakReference<>(host);
        // The channel is still created and returned for a screen finished here, so the caller can
        // detach it as usual.
        if (!wanted) {
            host.finish();
        }
        MethodChannel channel = new MethodChannel(
            messenger,
            CHANNEL);
        channel.setMethodCallHandler(WebLogin::onScreenMethodCall);
        return channel;
    }

    public final void detachScreen(Activity host, MethodChannel channel) {
        channel.setMethodCallHandler(null);
        // Compared by identity so that a screen detaching after a newer one attached leaves the
        // newer reference in place.
        if ((screen == null ? null : screen.get()) == host) {
            screen = null;
        }
    }

    private static void onPageMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        // Both known methods reply success with null; unknown ones reply notImplemented and skip
        // the success reply.
        switch (call.method) {
            case "show":
                show();
                break;
            case "hide":
                hide();
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    /**
     * Forwards the screen's calls to the page, or fails them while no page
     * is attached.
     */
    private static void onScreenMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "signIn":
            case "continueAs":
            case "accounts":
            case "forgotPassword":
                break;
            default:
                result.notImplemented();
                return;
        }
        // Read once into a local so that the null check and the relay use the same channel.
        MethodChannel channel = page;
        if (channel == null) {
            result.error(
                "unavailable",
                "Qall isn't ready yet. Try again in a moment.",
                null);
            return;
        }
        // Passing the screen's result through means the page answers the screen directly; this
        // class never sees the reply.
        channel.invokeMethod(
            method,
            call.arguments,
            result);
    }

    private static void show() {
        wanted = true;
        Activity shown = screen == null ? null : screen.get();
        // Example: if show arrives twice before LoginActivity attaches, the first sets starting
        // and launches, and the second finds starting true and only sets wanted again.
        if (starting || (shown != null && !shown.isFinishing())) {
            return;
        }
        Activity host = pageActivity == null ? null : pageActivity.get();
        // With no live host, wanted still stays true, so a screen attaching later is kept.
        if (host == null) {
            return;
        }
        starting = true;
        host.startActivity(new Intent(
            host,
            LoginActivity.class));
    }

    private static void hide() {
        wanted = false;
        Activity shown = screen == null ? null : screen.get();
        // A screen not yet attached cannot be finished here; attachScreen finishes it because
        // wanted is now false.
        if (shown != null) {
            shown.finish();
        }
    }

    private WebLogin() {}
}
