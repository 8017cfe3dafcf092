/*
 * Stand-in for Firebase's FirebaseApp: the default app of this process, set up from the build's
 * google-services values (the string resource google_app_id), as the real one is.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The app context this Firebase app was set up with. */
    public Context getApplicationContext() {
        return context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (instance != null) apps.add(instance);
        return apps;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    /** Sets up the default app; null when the build carries no google_app_id. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance != null) return instance;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int id = app.getResources().getIdentifier("google_app_id", "string", app.getPackageName());
        if (id == 0 || app.getString(id).isEmpty()) return null;
        instance = new FirebaseApp(app);
        return instance;
    }
}
