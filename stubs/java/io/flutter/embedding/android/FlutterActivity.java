/*
 * Stand-in for the Flutter embedding's FlutterActivity: an Activity that, in onCreate, makes an
 * engine running getDartEntrypointFunctionName() and hands it to configureFlutterEngine, and in
 * onDestroy hands it to cleanUpFlutterEngine and stops it. No Flutter view is drawn.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getDartEntrypointFunctionName());
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
