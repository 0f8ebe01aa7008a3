package epic.mychart.android.library.springboard;

import android.content.Context;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds BaseFeatures/Features/CustomFeatures to the Features list.  IWPPatient is used to determine set security points.
 *
 */
public class ButtonManager
{
    private IWPPatient _patient;
    /**
     * Base feature types that the latest addCustomFeaturesButtons call either placed or hid.
     * addStandardButtons skips these, so that call must come first or customized features appear
     * twice and hidden ones come back.
     */
    private final Set<BaseFeatureType> mAddedFeatureTypes = EnumSet.noneOf(BaseFeatureType.class);
    private final Set<BaseFeatureType> mRemovedFeatureTypes = EnumSet.noneOf(BaseFeatureType.class);

    public void addCustomButtons(Context context, List<IFeature> features, Map<String, Integer> imageRes)
    {
    }

    /**
     * Adds the custom buttons to the list of standard buttons.  For each custom button, the texts and image urls should be set
     * accordingly.  IWPPatient is used to determine security constraints.
     *
     * @param features              A list that will contain all the springboard buttons for WP.
     * @param customFeatures        A list of objects containing the customized information for the custom buttons.
     */
    void addCustomFeaturesButtons(Context context, List<IFeature> features, Map<String, Integer> imageRes, List<? extends ICustomFeature> customFeatures, List<String> filteredFeatures)
    {
        //Add Custom Features
        mAddedFeatureTypes.clear();
        // Both sets are cleared on every call so types from an earlier customization cannot
        // suppress standard buttons now.
        mRemovedFeatureTypes.clear();
        Set<BaseFeatureType> featureSet = BaseFeatureType.getFeatureSet();
        // The enabled set for this patient is computed once and shared by every customized
        // standard button below.
        Set<BaseFeatureType> setRemovedSecurity = BaseFeatureType.filterEnabledFeatures(_patient, featureSet);
        for(ICustomFeature customFeature : customFeatures)
        {
            // INTERNAL entries are dropped outside the branded app, the same rule
            // CustomFeature.filterFeatures applies.
            if(customFeature instanceof CustomFeature && ((CustomFeature) customFeature).getType() == CustomFeature.WPFeatureType.INTERNAL)
            {
               if(!MyChartManager.isBrandedApp())
               {
                   continue;
               }
            }
            // A STANDARD entry always marks its base type as customized, whether it is shown here
            // under its custom title or hidden, so the standard pass never adds the default
            // version.
            if(customFeature instanceof CustomFeature && ((CustomFeature) customFeature).getType() == CustomFeature.WPFeatureType.STANDARD)
            {
                boolean isFiltered = false;
                CustomFeature cFeature = (CustomFeature) customFeature;
                BaseFeatureType baseFeature = cFeature.getFeatureType();
                if(baseFeature != null)
                {
                    isFiltered = BaseFeatureType.isFeatureFiltered(baseFeature, filteredFeatures);
                }
                if(!cFeature.isRemoved() && !isFiltered)
                {
                    addCustomizedStandardButton(context, features, imageRes, setRemovedSecurity, cFeature);
                    if(baseFeature != null) { mAddedFeatureTypes.add(baseFeature); }
                }
                else
                {
                    // Hidden ("hide" = 1) and filtered entries are recorded so the default button
                    // for that type stays off the springboard.
                    if(baseFeature != null) { mRemovedFeatureTypes.add(baseFeature); }
                }
            }
            else
            {
                // Every other custom feature is added only when the patient has at least one of
                // its security points, or when it lists none.
                if(customFeature.hasSecurityForPatient(_patient))
                {
                    features.add(customFeature);
                }
            }
        }
    }

    /**
     *Adds the standard features to the springboard.
     * Patient is used to determine buttons that should be hidden.
     *
     * @param features       A list that will contain all the springboard buttons for WP.
     */
    void addStandardButtons(Context context, List<IFeature> features, Map<String, Integer> imageRes, List<String> filteredFeatures)
    {
        //Add Standard Items
        Set<BaseFeatureType> baseFeatures = BaseFeatureType.getFeatureSet();
        Set<BaseFeatureType> standardButtons = BaseFeatureType.filterEnabledFeatures(_patient, baseFeatures);
        // Remaining standard buttons are appended in the default order, after whatever features
        // already holds.
        Iterator<BaseFeatureType> defaultOrder = BaseFeatureType.getAllTypesInOrder().iterator();
        while(defaultOrder.hasNext())
        {
            BaseFeatureType baseFeature = defaultOrder.next();
            if (!isFeatureCustomized(baseFeature) && !BaseFeatureType.isFeatureFiltered(baseFeature, filteredFeatures))
            {
                baseFeature.addToSpringboard(baseFeature.getName(context), features, imageRes, standardButtons);
            }
        }
    }

    /**
     * True only for types handled by the latest addCustomFeaturesButtons call.
     */
    private boolean isFeatureCustomized(BaseFeatureType baseFeatureType)
    {
        return (mAddedFeatureTypes.contains(baseFeatureType) || mRemovedFeatureTypes.contains(baseFeatureType));
    }

    /**
     * Called when the feature has a baseFeatureType and is a standard feature.
     *
     * @param features
     * @param setRemovedSecurity
     * @param customFeature
     */
    private void addCustomizedStandardButton(Context context, List<IFeature> features, Map<String,Integer> imageRes, Set<BaseFeatureType> setRemovedSecurity, CustomFeature customFeature)
    {
        BaseFeatureType baseFeatureType = customFeature.getFeatureType();
        if(baseFeatureType != null)
        {
            String title = customFeature.getTitle();
            if(!StringUtil.isNullOrEmpty(title))
            {
                // setName changes the enum constant itself, so the custom title stays on that
                // BaseFeatureType for every later reader in the process.
                baseFeatureType.setName(title);
            }
            else
            {
                title = baseFeatureType.getName(context);
            }
            baseFeatureType.addToSpringboard(title, features, imageRes, setRemovedSecurity);
        }
    }

    /**
     * Both add methods read this patient for security filtering, so set it before calling them.
     */
    public void setPatient(IWPPatient patient)
    {
        _patient = patient;
    }
}
