package in.qall.mobile.widget;

import kotlin.ranges.RangesKt;

/**
 * How many rows fit into the calendar widget's height at a given text scale, and the
 * height needed for a number of rows. The row floor prevents tiny text from over-packing.
 */
public final class WidgetFit {

    private static final float FIXED_DP = 88f;
    private static final float ROW_GAP_DP = 4f;
    private static final float ROW_PADDING_DP = 10f;
    /** Text height of the fixed part and of one row, per unit of text scale. */
    private static final float FIXED_SP = 63.425f;
    private static final float ROW_SP = 33.25f;
    /** Minimum row height, gap excluded. */
    private static final float ROW_MIN_DP = 44f;

    public static final WidgetFit INSTANCE = new WidgetFit();

    private WidgetFit() {}

    /** Per-row slot in dp: text + padding, floored at [ROW_MIN_DP], plus the gap. */
    private float rowDp(float textScale) {
        return Math.max(ROW_MIN_DP, ROW_SP * textScale + ROW_PADDING_DP) + ROW_GAP_DP;
    }

    /** Minimum widget height in dp showing [rows] rows at [textScale]. */
    public float heightFor(int rows, float textScale) {
        return FIXED_DP + FIXED_SP * textScale + rows * rowDp(textScale);
    }

    /**
     * Rows that fit a widget [heightDp] tall, clamped to 0..[maxRows].
     */
    public int rows(float heightDp, float textScale, int maxRows) {
        int fit = (int) ((heightDp - FIXED_DP - FIXED_SP * textScale) / rowDp(textScale));
        return RangesKt.coerceIn(fit, 0, maxRows);
    }
}
