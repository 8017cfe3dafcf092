/*
 * Checks WidgetFit's height for a given row count, and its inverse, the most rows a height holds,
 * at scales 1 and 2.
 */
package in.qall.mobile.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Row fitting of the callbacks widget. */
public class WidgetFitTest {
    private static final WidgetFit F = WidgetFit.INSTANCE;

    @Test
    public void heightFor() {
        assertEquals(88 + 63.425f, F.heightFor(0, 1f), 1e-3);
        assertEquals(88 + 63.425f + 3 * 48f, F.heightFor(3, 1f), 1e-3);
        assertEquals(88 + 2 * 63.425f + 2 * 80.5f, F.heightFor(2, 2f), 1e-3);
    }

    @Test
    public void rows() {
        for (float scale : new float[] {1f, 2f}) {
            for (int n : new int[] {0, 3}) {
                // A height just above n rows and a height just below n + 1 rows both give n.
                assertEquals(scale + "/" + n, n, F.rows(F.heightFor(n, scale) + 0.01f, scale, 10));
                assertEquals(scale + "/" + n, n, F.rows(F.heightFor(n + 1, scale) - 0.01f, scale, 10));
            }
        }
        // The last argument caps the rows, and a height too small for zero rows gives 0.
        assertEquals(4, F.rows(F.heightFor(6, 1f), 1f, 4));
        assertEquals(0, F.rows(10f, 1f, 4));
        assertEquals(0, F.rows(0f, 3f, 4));
    }
}
