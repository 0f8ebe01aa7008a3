package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.CallInformation;

/**
 * Implemented by activities that display MyChartFragments. The implementer must override the methods that
 * deal with fragments performing MyChart web service calls.
 */
public interface IMyChartFragmentHost
{
    /**
     * Indicate to the Activity which contains a MyChartFragment that the MyChartFragment has initiated a
     * MyChart web service task.
     */
    void onShowLoadingDialogForFragment(String message);

    /**
     * Indicate to the Activity which contains a MyChartFragment that the MyChartFragment has completed a MyChart
     * web service task.
     */
    void onHideLoadingDialogForFragment();

    /**
     * Indicate to the Activity which contains a MyChartFragment that the MyChartFragment has failed on a MyChart
     * web service.
     * @param callInformation The call information from the web service.
     * @param isDetailsLinkShown True if the MyChartFragment showed the Details link this time, false otherwise.
     */
    void onFragmentWebServiceTaskFailed(CallInformation callInformation, boolean isDetailsLinkShown);
}
