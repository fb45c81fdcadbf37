/*
 * Stand-in for AndroidX WorkManager's OneTimeWorkRequest: a worker class to run once, with its
 * input.
 */
package androidx.work;

public final class OneTimeWorkRequest {

    final Class<? extends Worker> workerClass;
    final Data inputData;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();

        /**
         * Only Worker subclasses fit here; WorkManager's builder takes any ListenableWorker
         * subclass.
         */
        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
