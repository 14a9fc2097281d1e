package com.lorlavan.tpvvinapplibrary;

/**
 * Runs an operation, handing its output to the given callback.
 */
public final class RequestProcessor {
    public final <I extends Operation.OperationInput, O extends Operation.OperationOutput> void process(
            Operation<I, O> operation, I input, Operation.OperationCallback<O> callback) {
        operation.listener = callback;
        operation.execute(input);
    }
}
