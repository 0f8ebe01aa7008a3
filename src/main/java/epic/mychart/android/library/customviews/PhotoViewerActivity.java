/*
 * Shows an image file in a ZoomImageView for pinch zooming and panning. makePhotoViewerIntent puts
 * the file path in the intent; onCreate reads it, decodes the file into a bitmap and gives it to
 * the view. If opening or reading the file throws, the activity finishes. The base activity's
 * state and loading hooks are left empty or report no data.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.utilities.GenericUtil;

import java.io.File;
import java.io.FileInputStream;

public class PhotoViewerActivity extends PostLoginMyChartActivity {
    /**
     * Extra key shared by makePhotoViewerIntent and onCreate.
     */
    private static final String KEY_PHOTO_PATH = "keyphotopath";

    public static Intent makePhotoViewerIntent(Context context, String photoPath) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(KEY_PHOTO_PATH, photoPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_photo_viewer);
        ZoomImageView zoomView = (ZoomImageView)findViewById(R.id.wp_photo_viewer_imageview);
        Intent intent = getIntent();
        String photoPath = intent.getStringExtra(KEY_PHOTO_PATH);
        Bitmap image;
        try {
            // A missing path makes new File throw NullPointerException and a missing file makes
            // FileInputStream throw; both land in the catch and finish the activity.
            File photo = new File(photoPath);
            FileInputStream in = new FileInputStream(photo);
            try {
                // decodeStream returns null instead of throwing when the data cannot be decoded,
                // so such a file leaves the activity open with no image.
                image = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed whether or not decoding throws, and before the bitmap is
                // handed to the view.
                GenericUtil.closeCloseable(in);
            }
            zoomView.setImageBitmap(image);
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void unpackInstanceState(Bundle encodedInstanceState) {
        // no-op
    }

    @Override
    protected void packInstanceState(Bundle encodedInstanceState) {
        // no-op
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected void doLoad() {
        // no-op
    }

    @Override
    protected void displayData() {
        // no-op
    }

    @Override
    protected void setupBasicLayout() {
        // no-op

    }
}
