package in.qall.mobile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** The page's permission prompts, answered once with one entry per permission in order. */
@RunWith(RobolectricTestRunner.class)
public class QallFlutterActivityTest {
    @Test
    public void permissionsAreAnsweredAtOnceOrAfterThePrompt() {
        MainActivity main = main();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(CAMERA, RECORD_AUDIO);
        Object all = call("requestPermissions", map("permissions", List.of(RECORD_AUDIO, CAMERA, RECORD_AUDIO))).value();
        assertEquals("{" + RECORD_AUDIO + "=true, " + CAMERA + "=true}", all.toString());

        app.denyPermissions(CAMERA);
        DartExecutor.Reply reply = dart("main").call("qall/phone", "requestPermissions", map("permissions", List.of(CAMERA, RECORD_AUDIO)));
        assertFalse(reply.isDone());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(4201, new String[]{CAMERA}, new int[]{-1});
        assertEquals("{" + CAMERA + "=false, " + RECORD_AUDIO + "=true}", reply.value().toString());
    }
}
