package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.utilities.GenericUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * View for displaying GIFs
 */
public class GifView extends View {
    /**
     * Constant for looping the GIF forever
     */
    public static final int REPEAT_LOOP = -1;

    private IGifListener _gifListener;
    /**
     * Keyed by resource id. A failed decode stores null, so the id counts as loaded:
     * playGifResource will not reload it and will not play it.
     */
    private Map<Integer, Movie> _loadedGifMovies = new HashMap<>();
    private Movie _gifMovie;
    private long _startTime;
    private int _gifResourceId;
    private int _repeatCount;
    /**
     * When true the gif is drawn against the bottom of the view instead of the top.
     */
    public boolean alignBottom;

    public GifView(Context context) {
        super(context);
        init();
    }

    public GifView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Sets the layer type to LAYER_TYPE_SOFTWARE so the gif movie is drawn in software.
     */
    private void init() {
        // Movie frames here are drawn on a software layer instead of a hardware-accelerated one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Preloads an array of gif resources, so they can be played instantly when necessary.
     * @param gifResourceIds array of gif resources
     */
    public void preloadGifResources(int[] gifResourceIds) {
        // Each id starts its own background decode. An id still decoding is not yet in the map, so
        // playing it meanwhile starts a second load.
        for (int gifResourceId : gifResourceIds) {
            loadGifResource(gifResourceId);
        }
    }

    /**
     * Plays the gif from the given resource ID.
     * @param gifResourceId the id of the gif resource
     * @param repeatCount the number of times the gif should repeat. 0 means it plays one time
     *                    (no repeats), REPEAT_LOOP tells it to repeat forever
     */
    public void playGifResource(int gifResourceId, int repeatCount) {
        // This is stored before any load, so onPostExecute can check whether its id is still the
        // one requested. The latest play call wins.
        _gifResourceId = gifResourceId;
        _repeatCount = repeatCount;
        if (!_loadedGifMovies.containsKey(gifResourceId)) {
            // Load the gif resource if it hasn't been already (by preloadGifResources)
            loadGifResource(gifResourceId);
        } else if (_loadedGifMovies.get(gifResourceId) != null) {
            startPlayingMovie(_loadedGifMovies.get(gifResourceId));
        }
    }

    /**
     * Loads a gif resource. Upon completion, plays the gif if needed.
     * @param gifResourceId the id of the gif resource
     */
    private void loadGifResource(final int gifResourceId) {
        InputStream gifInputStream = getResources().openRawResource(gifResourceId);
        new AsyncTask<InputStream, Void, Movie>() {
            @Override
            protected Movie doInBackground(InputStream... params) {
                try {
                    return Movie.decodeStream(params[0]);
                } finally {
                    GenericUtil.closeCloseable(params[0]);
                }
            }

            @Override
            protected void onPostExecute(Movie gifMovie) {
                super.onPostExecute(gifMovie);
                // Runs on the main thread, so the cache and playback fields are only written on
                // the UI thread. Results from every load are cached, even ones no longer
                // requested.
                _loadedGifMovies.put(gifResourceId, gifMovie);
                if (gifResourceId == _gifResourceId) {
                    // Check if we are trying to load this same gif right now
                    startPlayingMovie(gifMovie);
                }
            }
        }.execute(gifInputStream);
    }

    /**
     * Plays a movie
     * @param gifMovie the movie to play
     */
    private void startPlayingMovie(Movie gifMovie) {
        _gifMovie = gifMovie;
        // uptimeMillis is not affected by wall-clock changes, so elapsed time stays monotonic.
        _startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_gifMovie != null) {
            // The smaller of the two factors keeps the aspect ratio and fits the whole gif in the
            // view. For example, a 200x100 view with a 50x50 gif gives scale 2.
            float scaleHeight = (float)canvas.getHeight() / _gifMovie.height();
            float scaleWidth = (float)canvas.getWidth() / _gifMovie.width();
            float scale = Math.min(scaleWidth, scaleHeight);
            canvas.save();
            canvas.scale(scale, scale);
            if (alignBottom) {
                // Moves the scaled gif down by the space left below it.
                canvas.translate(0f, canvas.getHeight() / scale - _gifMovie.height());
            }

            int time = getCurrentGifTime(true);
            _gifMovie.setTime(time);
            _gifMovie.draw(canvas, 0f, 0f);
            canvas.restore();
            // This keeps the redraw loop running on every frame, including after the final
            // playthrough has stopped on its last frame.
            invalidate();
        }
    }

    /**
     * Calculates the current time within the gif animation. When the gif
     * reaches the end of the animation, it will stay at the end.
     *
     * @param shouldCallListener should the GifListener be notified if the
     *                           gif finishes or loops
     * @return current gif time in milliseconds
     */
    private int getCurrentGifTime(boolean shouldCallListener) {
        long timeInMs = SystemClock.uptimeMillis() - _startTime;
        if (timeInMs >= _gifMovie.duration()) {  // current playthrough is finished
            // A repeat count of 0 means this is the last run; REPEAT_LOOP (-1) is excluded.
            // Because onDraw keeps redrawing, onGifComplete is called again on every draw after
            // the end, so listeners must tolerate repeat calls.
            if (_repeatCount <= 0 && _repeatCount != REPEAT_LOOP) {  // this is the final playthrough
                if (shouldCallListener && _gifListener != null) {
                    _gifListener.onGifComplete(_gifResourceId);
                }
                timeInMs = _gifMovie.duration();
            } else {  // there will be a next playthrough
                if (_repeatCount != REPEAT_LOOP) {
                    _repeatCount--;  // decrease remaining repeats
                }
                // Example: duration 1000 and elapsed 1030 draws frame 30. The start time is reset
                // to now, though, so those 30 ms are not carried into the next frame.
                timeInMs -= _gifMovie.duration();  // reset gif time to beginning
                _startTime = SystemClock.uptimeMillis();  // reset start time
                if (shouldCallListener && _gifListener != null) {
                    _gifListener.onGifLooped(_gifResourceId);
                }
            }
        }
        return (int) timeInMs;
    }

    /**
     * Stops playing and drops every loaded gif, freeing its memory.
     */
    public void release() {
        _gifMovie = null;
        _loadedGifMovies.clear();
    }

    /**
     * Sets a listener for when this gif finishes or loops
     * @param gifListener the listener to notify
     */
    public void setGifListener(IGifListener gifListener) {
        _gifListener = gifListener;
    }

    /**
     * Interface for listening for when a gif animation completes or loops
     */
    public interface IGifListener {
        /**
         * Called when the gif animation loops
         * @param gifResourceId the resourceId of the gif that looped
         */
        void onGifLooped(int gifResourceId);

        /**
         * Called when the gif animation completes
         * @param gifResourceId the resourceId of the gif that completed
         */
        void onGifComplete(int gifResourceId);
    }
}
