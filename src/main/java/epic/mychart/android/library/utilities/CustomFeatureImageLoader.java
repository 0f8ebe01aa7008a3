package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.graphics.Bitmap;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the images of custom features (springboard buttons, appointment links) and tells a
 * listener once all of them have arrived or failed.
 */
public class CustomFeatureImageLoader {

    /**
     * Feature images are loaded no larger than this many dp on a side.
     */
    private static final int FEATURE_IMAGE_SIZE_DP = 96;

    /**
     * Told when the images are loaded.
     */
    public interface FeatureImageListener {
        /**
         * @return true if the screen that wants the images is going away; it is then not told.
         */
        boolean isFinishing();

        /**
         * Called once every image has been loaded or has failed.
         */
        void onImageLoadingComplete();
    }

    private final FeatureImageListener _listener;
    private int _pendingImages;

    public CustomFeatureImageLoader(FeatureImageListener listener) {
        _listener = listener;
    }

    /**
     * Loads the image of each feature that has an image URL and no image yet, and stores it in the
     * feature. The listener is told at once when there is nothing to load.
     */
    public void loadImages(Activity activity, List<CustomFeature> features) {
        List<CustomFeature> toLoad = new ArrayList<>();
        if (features != null) {
            for (CustomFeature feature : features) {
                if (feature != null && feature.getFeatureImage() == null && !StringUtil.isNullOrEmpty(feature.getImageUrl())) {
                    toLoad.add(feature);
                }
            }
        }

        _pendingImages = toLoad.size();
        if (_pendingImages == 0) {
            notifyComplete();
            return;
        }

        int size = Math.round(UiUtil.dpToPx(activity, FEATURE_IMAGE_SIZE_DP));
        for (final CustomFeature feature : toLoad) {
            CustomAsyncTask<Bitmap> task = new CustomAsyncTask<>(new IAsyncListener<Bitmap>() {
                @Override
                public void onTaskCompleted(Bitmap bitmap) {
                    feature.setFeatureImage(bitmap);
                    onImageDone();
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    // The feature keeps no image and shows its default icon.
                    onImageDone();
                }
            });
            task.getImageFromUrl(feature.getImageUrl(), size, size, true);
        }
    }

    private void onImageDone() {
        _pendingImages--;
        if (_pendingImages == 0) {
            notifyComplete();
        }
    }

    private void notifyComplete() {
        if (!_listener.isFinishing()) {
            _listener.onImageLoadingComplete();
        }
    }
}
