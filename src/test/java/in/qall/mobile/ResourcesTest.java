/*
 * Checks that the checked-in R ids resolve against the packaged resources: a string, a color, a
 * widget layout with one of its row views, and a string from the SDK's own R class.
 */
package in.qall.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checked-in R.java reaches the packaged resources by its own ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void checkedInIdsReachPackagedResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Qall", ctx.getString(R.string.app_name));
        // Shifting the ARGB color right by 24 leaves its alpha byte; 0xFF means widget_bg is fully
        // opaque.
        assertEquals(0xFF, ctx.getColor(R.color.widget_bg) >>> 24);
        // Inflates against a parent without attaching, so the layout's params apply but only the
        // layout's own tree is searched.
        View root = LayoutInflater.from(ctx).inflate(R.layout.widget_large, new FrameLayout(ctx), false);
        assertNotNull(root.findViewById(R.id.w_row4_call));
        assertEquals("Conference", ctx.getString(com.jaltalin.linkus.yls.sdk.R.string.conference_conference));
    }
}
