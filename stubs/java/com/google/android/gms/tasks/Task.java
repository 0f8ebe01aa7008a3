// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): a task that has
// already completed successfully, so success listeners run as soon as they are added and failure
// listeners never run.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T _result;

    public Task(T result) {
        _result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(_result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
