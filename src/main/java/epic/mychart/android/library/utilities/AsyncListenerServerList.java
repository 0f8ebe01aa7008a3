package epic.mychart.android.library.utilities;

import android.view.View;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * A listener for a request made for one row of the organization list, which keeps the row's view
 * and organization for use when the result arrives.
 *
 * @param <T> The type of the result.
 */
public abstract class AsyncListenerServerList<T> implements IAsyncListener<T> {

    /**
     * The row's view.
     */
    protected final View v;

    /**
     * The organization shown in the row.
     */
    protected final WebServer item;

    public AsyncListenerServerList(View v, WebServer item) {
        this.v = v;
        this.item = item;
    }
}
