/*
 * Shows a provider's picture, loaded asynchronously, over a loading spinner. setProviderImage
 * clears the current picture, stores the source and name, shows the spinner and asks ImageLoader
 * to load, with this view as the listener. The callbacks hide the spinner and set a
 * PortraitBitmapDrawable, built from the bitmap on success or from the provider name on failure.
 * Callbacks for any source other than the last one passed in are dropped, so a reused view shows
 * only its latest request.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.images.IImageLoaderListener;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.images.ImageLoader;

/** Displays a provider image */
public class ProviderImageView extends RelativeLayout implements IImageLoaderListener
{
    private ImageView _imageView;
    private ProgressBar _loadingIndicator;

    /**
     * The latest requested source, compared by reference in both callbacks.
     */
    private IProviderImageSource _source;
    /**
     * Used only on failure, where the portrait is built from the name instead of a bitmap.
     */
    private String _providerName;


    private static final int IMAGE_BORDER_WIDTH = 1;

    public ProviderImageView(Context context){
        super(context);
        setupView();
    }
    public ProviderImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupView();
    }
    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setupView();
    }
    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView();
    }

    @Override
    public void onImageLoaded(BitmapDrawable img, IImageSource imgSrc)
    {
        // Reference comparison: a result for an earlier request that arrives after a newer
        // setProviderImage is ignored.
        if(_source != imgSrc)
        {
            return;
        }

        hideLoadingIndicator();

        PortraitBitmapDrawable newDrawable = PortraitBitmapDrawable.portraitForProvider(getContext(), img.getBitmap(), null);
        int borderWidth = IMAGE_BORDER_WIDTH;
        // Success gets a border of IMAGE_BORDER_WIDTH; the failure portrait is left with no border
        // set.
        newDrawable.setBorderWidth(getContext(), borderWidth);
        _imageView.setImageDrawable(newDrawable);
    }

    @Override
    public void onImageLoadFailed(IImageSource imgSrc)
    {
        if(_source != imgSrc)
        {
            return;
        }

        hideLoadingIndicator();
        PortraitBitmapDrawable newDrawable = PortraitBitmapDrawable.portraitForProvider(getContext(), null, _providerName);
        _imageView.setImageDrawable(newDrawable);
    }

    public void setProviderImage(IProviderImageSource source, String providerName)
    {
        // Cleared first so the previous provider's picture does not show while the new one loads.
        _imageView.setImageDrawable(null);
        _source = source;
        _providerName = providerName;
        showLoadingIndicator();
        // Comes after _source is set, so even a callback made before this call returns passes the
        // source check.
        ImageLoader.loadProviderImage(getContext(), source, this);
    }

    public boolean canLoadProviderImage(IProviderImageSource source)
    {
        return ImageLoader.canLoadImage(getContext(), source);
    }

    private void setupView()
    {
        // Both children share these full-size params, so the spinner lies over the image.
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _imageView = new ImageView(getContext());
        _imageView.setLayoutParams(params);
        _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_imageView);

        _loadingIndicator = new ProgressBar(getContext());
        _loadingIndicator.setLayoutParams(params);
        _loadingIndicator.setIndeterminate(true);
        addView(_loadingIndicator);
        _loadingIndicator.setVisibility(INVISIBLE);

    }

    private void showLoadingIndicator()
    {
        _loadingIndicator.setVisibility(VISIBLE);
    }

    private void hideLoadingIndicator()
    {
        _loadingIndicator.setVisibility(GONE);
    }
}
