package unnamed;

import java.util.ArrayList;

/**
 * Combines a list of inputs into a single {@link WorkData}.
 */
public abstract class InputMerger {

    public static final String TAG = Log2.tagFor("InputMerger");

    public abstract WorkData merge(
            ArrayList inputs);
}
