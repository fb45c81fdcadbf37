/*
 * Stand-in for AndroidX WorkManager: enqueue runs the request's worker at once on a thread of its
 * own, off the main thread. Nothing is persisted or retried.
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

public final class WorkManager {

    private final Context context;

    private WorkManager(Context context) {
        this.context = context;
    }

    /**
     * Gives a new manager on every call; WorkManager's getInstance gives one shared instance.
     */
    public static WorkManager getInstance(Context context) {
        return new WorkManager(context.getApplicationContext());
    }

    public void enqueue(final OneTimeWorkRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters(request.inputData))
                            .doWork();
                } catch (ReflectiveOperationException e) {
                    Log.e("WorkManager", "Cannot start worker " + request.workerClass.getName(), e);
                }
            }
        }, "WorkManager-" + request.workerClass.getSimpleName()).start();
    }
}
