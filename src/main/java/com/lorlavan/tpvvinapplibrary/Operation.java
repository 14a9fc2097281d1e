package com.lorlavan.tpvvinapplibrary;

/**
 * A task that reports its output to the listener set before it is executed.
 */
public abstract class Operation<I extends Operation.OperationInput, O extends Operation.OperationOutput> {
    public OperationCallback<O> listener;

    public abstract void execute(I input);

    public interface OperationInput {
    }

    public interface OperationOutput {
    }

    public interface OperationCallback<O> {
        void onSuccess(O output);

        void onFailure(O output);
    }
}
