/*
 * Loads a patient's notification groups from the web service and saves per-group reminder times,
 * keeping the results in a retained fragment with no view. The load starts in onCreate, and its
 * outcome is recorded in a status code and reported to the parent fragment through IDataCallback.
 * Saving a time first checks edit permission and then sends it to the server. On success the local
 * group's time is updated before the parent is told, so a row refresh reads the new value. The
 * parent fragment must implement IDataCallback or attaching fails.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.service.GetPersonalizedGroupsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutPersonalizedTimeServiceResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ManageReminderGroupListDataFragment extends Fragment
{
    public static final String TAG = ".companion.ManageReminderScheduleActivity_groupListDataFragment";

    /**
     * Starts as an empty list and is replaced by the server's list on load; a successful save then
     * changes the matching group in place.
     */
    private List<NotificationGroup> _buckets;
    // 0 = not started, 1 = completed, -1 = failed
    private int _dataLoadStatus;
    /**
     * True only while a save request is in flight; both the success and error listeners clear it.
     */
    private boolean _isSavingNotificationBucket;
    private IDataCallback _dataCallback;

    private static final String KEY_STATE_NOTIFICATIONS_GROUPS = "companion.notification_groups";
    private static final String KEY_STATE_RESTORE_SUCCESS = "companion.restoreSuccess";

    /*
        The fragment keeps the patient context it was created with, and loads its data
        for that patient.
     */
    public static ManageReminderGroupListDataFragment newInstance(PatientContext patientContext)
    {
        ManageReminderGroupListDataFragment fragment = new ManageReminderGroupListDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext()
    {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext"))
        {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    /**
     * Stores the groups and a restore marker. The cast requires _buckets to be an ArrayList, which
     * holds for the initial list and for a List field filled by Gson.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);  //populate the bundle with standard info, as per Android docs

        // save off our own data
        outState.putParcelableArrayList(KEY_STATE_NOTIFICATIONS_GROUPS, (ArrayList<NotificationGroup>) _buckets);
        outState.putBoolean(KEY_STATE_RESTORE_SUCCESS, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps _buckets, the status and in-flight listeners on this same instance
        // across rotation, so onCreate and the fetch run only once rather than on every
        // configuration change.
        setRetainInstance(true); // Retain this fragment across configuration changes

        _buckets = new ArrayList<>();
        _dataLoadStatus = 0;
        _isSavingNotificationBucket = false;

        // The fetch returns without a request when there is no patient, leaving the status at 0,
        // so the list fragment keeps showing its loading view.
        getNotificationBucketsFromServer();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Results go to the parent fragment, not the activity; this fragment must be added as a
        // child of a fragment implementing IDataCallback.
        Fragment parent = getParentFragment();

        if(parent instanceof IDataCallback)
        {
            _dataCallback = (IDataCallback)parent;
        }
        else
        {
            throw new IllegalArgumentException(parent.toString() + " must implement " + IDataCallback.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing the callback lets in-flight listeners finish without calling a detached parent;
        // each listener checks for null before calling it.
        _dataCallback = null;
    }

    private void getNotificationBucketsFromServer()
    {
        if ((getPatientContext() == null) || (getPatientContext().getPatient() == null))
        {
            return;
        }

        GeneratedToDoWebServiceAPI.getApi().getPersonalizedGroups(getPatientContext())
                .setCompleteListener(new OnWebServiceCompleteListener<GetPersonalizedGroupsServiceResponse>()
                {
                    @Override
                    public void onWebServiceComplete(GetPersonalizedGroupsServiceResponse result)
                    {
                        // Replaces the list reference, so later calls to getNotificationBuckets
                        // return the server's list.
                        _buckets = result.getGroupList();
                        _dataLoadStatus = 1;

                        if(_dataCallback != null)
                            _dataCallback.onNotificationBucketsLoaded();
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener()
                {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e)
                    {
                        // The activity is null when the error arrives after detach; the toast is
                        // skipped then, but the status is still recorded.
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                        // The list fragment shows its unable-to-load text for any status other
                        // than 1.
                        _dataLoadStatus = -1;

                        if(_dataCallback != null)
                            _dataCallback.onNotificationBucketsLoadFailed();
                    }
                })
                .run();
    }

    /**
     * Sends the chosen time as a decimal string of seconds in the day; for example, 8 h 30 min is
     * 8*3600 + 30*60 = 30600, sent as "30600".
     */
    private void putPersonalizedTimeToServer(final String bucketNumber, final int secondsInDay)
    {
        // Without a patient, the save fails at once through the callback so the row can refresh,
        // and the saving flag is never raised.
        if ((getPatientContext() == null) || (getPatientContext().getPatient() == null))
        {
            if(_dataCallback != null)
                _dataCallback.onPersonalizedTimeSaveFailed(bucketNumber);
            return;
        }

        _isSavingNotificationBucket = true;

        GeneratedToDoWebServiceAPI.getApi().putPersonalizedTime(getPatientContext(), bucketNumber, Integer.toString(secondsInDay))
                .setCompleteListener(new OnWebServiceCompleteListener<PutPersonalizedTimeServiceResponse>()
                {
                    @Override
                    public void onWebServiceComplete(PutPersonalizedTimeServiceResponse result)
                    {
                        // The local update comes before the callback, so the row refreshed by the
                        // parent already shows the new time.
                        updatePersonalizedTimeForBucket(bucketNumber, secondsInDay);
                        _isSavingNotificationBucket = false;

                        if(_dataCallback != null)
                            _dataCallback.onPersonalizedTimeSaved(bucketNumber);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener()
                {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e)
                    {
                        if(getContext() != null)
                            Toast.makeText(getContext(), R.string.wp_todo_personalize_save_failed, Toast.LENGTH_LONG).show();
                        _isSavingNotificationBucket = false;

                        if(_dataCallback != null)
                            _dataCallback.onPersonalizedTimeSaveFailed(bucketNumber);
                    }
                })
                .run();
    }

    /**
     * Requires a bucket with this number in _buckets. It sets that bucket's personalized time to
     * midnight GMT of today's GMT date plus secondsInDay; for 30600 that is 08:30 GMT. Calendar's
     * lenient fields roll seconds past 59 into minutes and hours.
     */
    private void updatePersonalizedTimeForBucket(String bucketNumberStr, int secondsInDay)
    {
        long bucketNumber = Long.valueOf(bucketNumberStr);
        NotificationGroup updatedBucket = null;

        Iterator<NotificationGroup> iterator = _buckets.iterator();
        while(iterator.hasNext())
        {
            NotificationGroup bucket = iterator.next();
            if(bucket.getNumber() == bucketNumber)
            {
                updatedBucket = bucket;
                break;
            }
        }

        Calendar c = Calendar.getInstance();
        // The time zone is set before the fields, so hour 0 means midnight GMT rather than local
        // midnight.
        c.setTimeZone( TimeZone.getTimeZone( "GMT" ));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, secondsInDay);

        updatedBucket.setPersonalizedTime(c.getTime());
    }

    // -------------------
    // -------------------
    // --- DATA-ACCESS ---
    // -------------------
    // -------------------

    public List<NotificationGroup> getNotificationBuckets()
    {
        return _buckets;
    }

    /**
     * The list fragment compares this with 0 and 1 to choose between its loading, list and error
     * views.
     */
    public int getDataLoadStatus()
    {
        return _dataLoadStatus;
    }

    /**
     * Checks edit permission for this fragment's patient before any network call. Without
     * permission the failure callback fires at once, and this branch needs _dataCallback to be
     * attached because it does not check for null.
     */
    public void saveNotificationBucket(String bucketNumber, int secondsInDay)
    {
        if(ToDoUtil.hasSecurityToEditReminderSettings(getPatientContext()))
        {
            putPersonalizedTimeToServer(bucketNumber, secondsInDay);
        }
        else // doesn't have permission, fail instead
        {
            _dataCallback.onPersonalizedTimeSaveFailed(bucketNumber);
        }
    }

    public boolean isSavingNotificationBucket()
    {
        return _isSavingNotificationBucket;
    }

    // ---------------------
    // ---------------------
    // --- DATA-CALLBACK ---
    // ---------------------
    // ---------------------

    interface IDataCallback
    {
        /**
         * When these run, the status has already been set to 1 or -1 and, on success, _buckets has
         * already been replaced.
         */
        void onNotificationBucketsLoaded();
        void onNotificationBucketsLoadFailed();

        /**
         * Both save outcomes carry the same bucket number string given to saveNotificationBucket,
         * so the receiver can refresh just that row.
         */
        void onPersonalizedTimeSaved(String bucketNumber);
        void onPersonalizedTimeSaveFailed(String bucketNumber);
    }
}
