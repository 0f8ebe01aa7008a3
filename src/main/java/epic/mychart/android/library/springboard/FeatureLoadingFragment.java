package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.CustomFeatureImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless, retained fragment that loads the server's custom springboard features and their
 * images, then tells its host they are ready.
 */
public class FeatureLoadingFragment extends MyChartFragment
{
    private final List<CustomFeature> _features = new ArrayList<>();
    private boolean _didLoadCustomFeatures = false;
    private boolean _isLoading = false;
    private IOnFeaturesLoadedListener _listener;

    public interface IOnFeaturesLoadedListener
    {
        void onFeaturesLoaded(List<? extends ICustomFeature> features);
    }

    public static FeatureLoadingFragment newInstance()
    {
        return new FeatureLoadingFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IOnFeaturesLoadedListener)
        {
            _listener = (IOnFeaturesLoadedListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + IOnFeaturesLoadedListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retained so the features survive activity recreation and are loaded once per login.
        setRetainInstance(true);

        if (!_didLoadCustomFeatures && !_isLoading)
        {
            loadFeatures();
        }
    }

    //region Loading

    private void loadFeatures()
    {
        _isLoading = true;
        // Names and icons given by an earlier login's features must not carry over.
        BaseFeatureType.resetAllFeatures();

        CustomFeatureService.getCustomFeatures(new CustomFeatureService.IOnGetFeatures()
        {
            @Override
            public void onGetFeatures(ObjectList<CustomFeature> features)
            {
                final List<CustomFeature> filtered = CustomFeature.filterFeatures(features == null ? null : features.getObjectList());
                if (filtered.isEmpty() || getActivity() == null)
                {
                    finishLoading(filtered);
                    return;
                }

                CustomFeatureImageLoader imageLoader = new CustomFeatureImageLoader(new CustomFeatureImageLoader.FeatureImageListener()
                {
                    @Override
                    public boolean isFinishing()
                    {
                        // Retained, the fragment outlives its activity; it is gone only once removed.
                        return isRemoving();
                    }

                    @Override
                    public void onImageLoadingComplete()
                    {
                        finishLoading(filtered);
                    }
                });
                imageLoader.loadImages(getActivity(), filtered);
            }

            @Override
            public void onFailGetFeatures(CallInformation information)
            {
                // Without custom features the springboard shows the standard ones.
                finishLoading(new ArrayList<CustomFeature>());
            }
        });
    }

    private void finishLoading(List<CustomFeature> features)
    {
        _features.clear();
        _features.addAll(features);

        // A standard feature's server image replaces the built-in icon of its type.
        for (CustomFeature feature : _features)
        {
            if (feature.getType() == CustomFeature.WPFeatureType.STANDARD && feature.getFeatureType() != null
                    && feature.getFeatureImage() != null)
            {
                feature.getFeatureType().putWebIcon(feature.getFeatureImage());
            }
        }

        _isLoading = false;
        _didLoadCustomFeatures = true;

        if (_listener != null)
        {
            _listener.onFeaturesLoaded(getFeatures());
        }
    }

    //endregion

    /**
     * Returns a copy of the loaded features, in server order.
     */
    public List<? extends ICustomFeature> getFeatures()
    {
        return new ArrayList<>(_features);
    }

    public boolean didLoadCustomFeatures()
    {
        return _didLoadCustomFeatures;
    }

    public void setDidLoadCustomFeatures(boolean didLoadCustomFeatures)
    {
        _didLoadCustomFeatures = didLoadCustomFeatures;
    }
}
