package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;

/**
 * A modal loading dialog that fetches the patient visit guide and hands it to the host activity,
 * which must implement {@link IPatientVisitGuideLoadedListener}. The host gets null when the guide
 * could not be loaded.
 */
public class PatientVisitGuideLoadingFragment extends DialogFragment
{
    /**
     * Implemented by the activity that shows this fragment.
     */
    public interface IPatientVisitGuideLoadedListener
    {
        void onGetGuideResponse(GetVisitGuideResponse response);
    }

    //region Members
    private boolean _loading;
    private boolean _loaded;
    private GetVisitGuideResponse _response;
    //endregion

    public static PatientVisitGuideLoadingFragment newInstance()
    {
        return new PatientVisitGuideLoadingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once, so the guide is requested once.
        if (!_loading && !_loaded)
        {
            loadGuide();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.wp_loadingdialog_general));
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A result that arrived while the host was being recreated is delivered now.
        deliverIfReady();
    }

    @Override
    public void onDestroyView()
    {
        // A retained dialog fragment would otherwise have its dialog dismissed on rotation.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void loadGuide()
    {
        _loading = true;
        AppointmentService.getPatientVisitGuide(new AppointmentService.IOnGetPatientVisitGuideListener()
        {
            @Override
            public void onGetVisitGuide(GetVisitGuideResponse getVisitGuideResponse)
            {
                onLoaded(getVisitGuideResponse);
            }

            @Override
            public void onFailGetVisitGuide(CallInformation callInformation)
            {
                onLoaded(null);
            }
        });
    }

    private void onLoaded(GetVisitGuideResponse response)
    {
        _loading = false;
        _loaded = true;
        _response = response;
        deliverIfReady();
    }

    private void deliverIfReady()
    {
        Activity activity = getActivity();
        if (_loaded && activity != null && isResumed())
        {
            dismissAllowingStateLoss();
            if (activity instanceof IPatientVisitGuideLoadedListener)
            {
                ((IPatientVisitGuideLoadedListener) activity).onGetGuideResponse(_response);
            }
        }
    }
}
