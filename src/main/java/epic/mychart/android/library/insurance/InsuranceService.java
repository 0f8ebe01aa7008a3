package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.IAsyncListener;

/**
 * Service calls of the Insurance feature: the patient's coverages and the ID card of a coverage.
 */
public final class InsuranceService {

    private InsuranceService() { }

    /**
     * Listener for {@link #getCoverages(IGetCoveragesListener)}.
     */
    public interface IGetCoveragesListener {
        void onCoveragesLoaded(CoveragesResponse coveragesResponse);

        void onLoadFailed(CallInformation callInformation);
    }

    /**
     * Listener for {@link #getIDCard(String, IGetIDCardListener)}.
     */
    public interface IGetIDCardListener {
        void onIDCardLoaded(IdCard idCard);

        void onLoadFailed(CallInformation callInformation);
    }

    /**
     * Loads the current patient's coverages.
     *
     * @param listener Told of the coverages, or of the failure.
     */
    public static void getCoverages(final IGetCoveragesListener listener) {
        CustomAsyncTask<CoveragesResponse> task = new CustomAsyncTask<>(new IAsyncListener<CoveragesResponse>() {
            @Override
            public void onTaskCompleted(CoveragesResponse result) {
                listener.onCoveragesLoaded(result);
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                listener.onLoadFailed(callInformation);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.getObject("insurance/coverages", null, CoveragesResponse.class, "CoveragesResponse");
    }

    /**
     * Loads the ID card of one of the current patient's coverages.
     *
     * @param coverageId The ID of the coverage.
     * @param listener   Told of the card, or of the failure.
     */
    public static void getIDCard(String coverageId, final IGetIDCardListener listener) {
        CustomAsyncTask<IdCard> task = new CustomAsyncTask<>(new IAsyncListener<IdCard>() {
            @Override
            public void onTaskCompleted(IdCard result) {
                listener.onIDCardLoaded(result);
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                listener.onLoadFailed(callInformation);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.getObject("insurance/idcard", new String[]{coverageId}, IdCard.class, "IdCard");
    }
}
