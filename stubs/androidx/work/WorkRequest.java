// Stands in for androidx.work.WorkRequest: the Worker class, input Data and Constraints of one request.
package androidx.work;

import java.util.UUID;

public abstract class WorkRequest {
    final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final Data inputData;
    final Constraints constraints;
    /**
     * Only this stub has this flag: its WorkManager sets it once running the request ends, even
     * when doWork throws, and unique work under KEEP reads it.
     */
    volatile boolean finished;

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        constraints = builder.constraints;
    }

    public UUID getId() {
        return id;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends Worker> workerClass;
        Data inputData = new Data.Builder().build();
        Constraints constraints = new Constraints.Builder().build();

        Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        @SuppressWarnings("unchecked")
        public final B setInputData(Data inputData) {
            this.inputData = inputData;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return (B) this;
        }

        public abstract W build();
    }
}
