/*
 * Shows a read or unread icon with a dot in its bottom end corner. The style picks a pair of
 * drawables; setReadStatus then shows the read image with the dot hidden, or the unread image
 * tinted with the unread color with the dot shown. While the style is UNKNOWN, setReadStatus only
 * stores the flag, and setIndicatorStyle never redraws, so the style must be set before the status
 * for the view to change.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

/** View which is an indicator on whether a message is read or unread */
public class ReadIndicatorView extends RelativeLayout
{
    /**
     * In dp, converted to pixels in setupView and used as both the width and the height of the dot
     * view.
     */
    private static final int DOT_RADIUS = 14;

    private ImageView _imageView;
    private ImageView _dotView;
    private boolean _isRead = false;
    /**
     * UNKNOWN keeps setReadStatus from touching the images.
     */
    private ReadIndicatorStyle _style = ReadIndicatorStyle.UNKNOWN;

    public ReadIndicatorView(Context context)
    {
        super(context);
        setupView();
    }

    public ReadIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView();
    }

    public ReadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    public ReadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView();
    }

    public void setIndicatorStyle(ReadIndicatorStyle style)
    {
        _style = style;
    }

    public void setReadStatus(boolean isRead)
    {
        _isRead = isRead;
        if(_style != ReadIndicatorStyle.UNKNOWN)
        {
            updateView();
        }
    }

    private void setupView()
    {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _imageView = new ImageView(getContext());
        _imageView.setLayoutParams(params);
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageView);

        int radius = (int)UiUtil.convertDPtoPX(getContext(), DOT_RADIUS);
        RelativeLayout.LayoutParams dotParams = new LayoutParams(radius, radius);
        // ALIGN_PARENT_END rather than right, so in right-to-left layouts the dot sits at the
        // bottom left.
        dotParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        dotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        _dotView = new ImageView(getContext());
        _dotView.setLayoutParams(dotParams);
        _dotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _dotView.setImageResource(R.drawable.wp_icon_notifications_on_indicator);
        addView(_dotView);
    }

    private void updateView()
    {
        Pair<Integer, Integer> imageIDs = getImageResources();
        // Looked up on every update but only used on the unread path.
        int color = getContext().getResources().getColor(R.color.wp_unread);

        if(_isRead)
        {
            _imageView.setImageResource(imageIDs.first);
            _dotView.setVisibility(INVISIBLE);
        }
        else
        {
            _imageView.setImageResource(imageIDs.second);
            // Tints the drawable the ImageView holds after the previous line set it.
            UiUtil.colorifyDrawable(_imageView.getDrawable(), color);
            _dotView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the read drawable ID first and the unread one second; only ENVELOPE has images, and
     * any other style gets 0 for both.
     */
    private Pair<Integer, Integer> getImageResources()
    {
        switch(_style)
        {
            case ENVELOPE:
                return new Pair<>(R.drawable.wp_read_indicator_envelope, R.drawable.wp_unread_indicator_envelope);
            default:
                return new Pair<>(0, 0);
        }
    }

    public enum ReadIndicatorStyle
    {
        UNKNOWN, ENVELOPE
    }
}
