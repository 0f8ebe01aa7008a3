package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.CallInformation;

/**
 * Receives the outcome of a {@link CustomAsyncTask} on the UI thread.
 *
 * @param <T> The type of the result.
 */
public interface IAsyncListener<T> {

    /**
     * Called when the request succeeded with a result. Anything thrown here is handed to
     * {@link #onTaskFailed(CallInformation)}.
     *
     * @param result The result; never null.
     */
    void onTaskCompleted(T result) throws Throwable;

    /**
     * Called when the request failed, gave no result, or {@link #onTaskCompleted(Object)} threw.
     *
     * @param callInformation What is known about the call (status, exception, response).
     */
    void onTaskFailed(CallInformation callInformation) throws Throwable;
}
