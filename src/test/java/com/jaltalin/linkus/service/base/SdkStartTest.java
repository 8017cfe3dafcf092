/*
 * Checks YlsBaseManager's start-up under Robolectric. A successful initYlsSDK must create yls_sdk
 * under the external files directory, store the call waiting and AGC defaults and write core.log.
 * When that directory is a plain file, it must fail with -3000 for the default folder and -3001
 * for a configured folder under it. setPushInfo must report on the main thread, failing before
 * login and again once the network is gone.
 */
package com.jaltalin.linkus.service.base;

import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.jaltalin.linkus.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** initYlsSDK makes its folder, logs to core.log and starts the native side, or refuses a bad folder. Push info. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Children go first because File.delete fails on a folder that isn't empty; listFiles gives
     * null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    @Test
    public void initMakesTheFolderAndLogsThere() {
        File folder = new File(ctx.getExternalFilesDir(null), "yls_sdk");
        // Removing the folder first makes its existence afterwards prove that init created it.
        delete(folder);
        assertEquals(0, YlsBaseManager.getInstance().initYlsSDK(ctx, null).getCode());
        assertTrue(folder.isDirectory());
        assertEquals(Boolean.FALSE, SPUtil.getParam(ctx, "setting_call_waiting", true));
        assertEquals(Boolean.TRUE, SPUtil.getParam(ctx, "setting_agc", false));
        File log = new File(folder, "yls_log/core.log");
        // The log line is written off the test thread, so it is polled for up to 5 s rather than
        // read once.
        await("core.log", () -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("initYlsSDK success");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void unusableFoldersAreRefused() throws IOException {
        File files = ctx.getExternalFilesDir(null);
        // a file where the folders should go; the app's SDK, started with the application, may
        // still be logging under them, so this is repeated until the file stays
        for (int tries = 0; !files.isFile(); tries++) {
            assertTrue(tries < 100);
            delete(files);
            files.createNewFile();
        }
        YlsBaseManager sdk = YlsBaseManager.getInstance();
        assertEquals(-3000, sdk.initYlsSDK(ctx, null).getCode());
        assertEquals(-3001, sdk.initYlsSDK(ctx, new YlsInitConfig.Builder(files + "/sdk").build()).getCode());
    }

    private static Outcome<Object> push() {
        Outcome<Object> result = new Outcome<>();
        YlsBaseManager.getInstance().setPushInfo("firebase", "token-1", result);
        await("push info result", () -> result.done);
        assertTrue(result.onMain);
        return result;
    }

    @Test
    public void pushInfoNeedsNetworkAndLogin() {
        start();
        // start leaves nobody logged in, which push expects to fail with -2000.
        assertEquals(Integer.valueOf(-2000), push().failed);
        login(ctx);
        assertEquals(Boolean.TRUE, push().value);
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the same call, now logged in, fails with -1000.
        assertEquals(Integer.valueOf(-1000), push().failed);
    }
}
