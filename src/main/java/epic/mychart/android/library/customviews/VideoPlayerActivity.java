/*
 * Plays a video file with standard media controls. makeVideoPlayerIntent puts the file path in the
 * intent; onCreate reads it, attaches a MediaController, points the VideoView at the file's
 * absolute path and starts playback at once. The base activity's state and loading hooks are left
 * empty or report no data.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;

import java.io.File;

public class VideoPlayerActivity extends PostLoginMyChartActivity {
    /**
     * Extra key shared by makeVideoPlayerIntent and onCreate.
     */
    private static final String KEY_VIDEO_PATH = "keyvideopath";

    public static Intent makeVideoPlayerIntent(Context context, String videoPath) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_video_player);
        VideoView videoView = (VideoView)findViewById(R.id.wp_video_view);
        Intent intent = getIntent();
        String videoPath = intent.getStringExtra(KEY_VIDEO_PATH);
        // The extra is not checked: with no path in the intent, new File throws
        // NullPointerException here.
        File video = new File(videoPath);
        videoView.setMediaController(new MediaController(this));
        // getAbsolutePath turns a relative path into a full one before VideoView gets it.
        videoView.setVideoPath(video.getAbsolutePath());
        videoView.requestFocus();
        // Playback starts without waiting for the user; the controller gives them pause and seek.
        videoView.start();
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
