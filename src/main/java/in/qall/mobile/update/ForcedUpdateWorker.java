package in.qall.mobile.update;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;

import unnamed.Result;
import unnamed.WorkData;
import unnamed.WorkerResult;

/**
 * Runs the forced-update check in the background and always reports success.
 */
public final class ForcedUpdateWorker extends Worker {

    public ForcedUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public WorkerResult doWork() throws InterruptedException, JSONException {
        ForcedUpdate.INSTANCE.run$android_app_release(getApplicationContext());
        return new Result(WorkData.EMPTY);
    }
}
