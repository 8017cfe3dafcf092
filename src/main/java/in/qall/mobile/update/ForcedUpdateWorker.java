package in.qall.mobile.update;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs the forced-update check in the background and always reports success.
 */
public final class ForcedUpdateWorker extends Worker {

    public ForcedUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        ForcedUpdate.INSTANCE.run(getApplicationContext());
        return Result.success();
    }
}
