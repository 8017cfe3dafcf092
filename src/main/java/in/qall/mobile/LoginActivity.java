/*
 * Runs the login screen as a Flutter activity on the "loginMain" entrypoint, attaching the
 * WebLogin screen channel when the engine is configured and detaching it before the engine is
 * cleaned up.
 */
package in.qall.mobile;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import in.qall.mobile.login.WebLogin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The login screen: a Flutter activity running the "loginMain" entrypoint, with the
 * web-login channel attached to its engine.
 */
public final class LoginActivity extends QallFlutterActivity {
    private @Nullable MethodChannel channel = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches suppress the window transition: API 34+ through overrideActivityTransition,
        // older versions by passing zero enter and exit animations.
        if (Build.VERSION.SDK_INT >= 34) overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
        else overridePendingTransition(0, 0);
    }

    @Override
    public @Nullable String getDartEntrypointFunctionName() { return "loginMain"; }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        channel = WebLogin.INSTANCE.attachScreen(this, engine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        // Detached before the superclass cleanup, and the field is then cleared so a second
        // cleanup does nothing.
        if (channel != null) WebLogin.INSTANCE.detachScreen(this, channel);
        channel = null;
        super.cleanUpFlutterEngine(engine);
    }
}
