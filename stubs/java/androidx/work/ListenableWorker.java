/*
 * Stand-in for AndroidX WorkManager's ListenableWorker: a unit of work with its input.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final WorkerParameters workerParams;

    /**
     * The context is ignored here; WorkManager's ListenableWorker keeps it for
     * getApplicationContext.
     */
    public ListenableWorker(Context context, WorkerParameters workerParams) {
        this.workerParams = workerParams;
    }

    public final Data getInputData() {
        return workerParams.inputData;
    }

    /**
     * The result of a piece of work; a() is success.
     */
    public static final class Result {
        private static final Result SUCCESS = new Result();

        private Result() {
        }

        public static Result a() {
            return SUCCESS;
        }
    }
}
