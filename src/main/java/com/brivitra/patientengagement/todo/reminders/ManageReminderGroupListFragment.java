/*
 * Shows the patient's notification groups in a RecyclerView, along with a loading view, an empty
 * or error text, and a header whose text depends on the patient's reminder permissions. Data and
 * saving come from the parent fragment through IDataProvider, and time selection comes through
 * ITimePickerProvider. Both providers are captured at attach and handed to the adapter, which
 * builds rows from them. The public on... methods take load and save results, refresh the adapter
 * and switch views by the provider's load status. The parent must implement both interfaces, and
 * the view must be created for the list to appear.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.List;

public class ManageReminderGroupListFragment extends Fragment
{
    public static final String TAG = ".companion.ManageReminderScheduleActivity_groupListFragment";

    private IDataProvider _dataProvider;
    private ITimePickerProvider _timePickerProvider;

    private ManageReminderGroupListAdapter _adapter;

    private RecyclerView _recyclerView;
    private View _recyclerContainerView;
    private View _loadingView;
    private TextView _emptyTextView;
    private TextView _scheduleHeader;
    /**
     * Set once per view creation from the patient context; they select the empty-list text and the
     * header text.
     */
    private boolean _hasAccess = false;
    private boolean _hasEditAccess = false;

    /*
        The fragment keeps the patient context it was created with, which decides the
        permissions and texts shown.
     */
    public static ManageReminderGroupListFragment getInstance(PatientContext patientContext)
    {
        ManageReminderGroupListFragment fragment = new ManageReminderGroupListFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    private PatientContext getPatientContext()
    {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext"))
        {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Providers are taken at attach, before onCreateView builds the adapter that receives
        // them; a parent missing either interface throws IllegalArgumentException.
        Fragment parent = getParentFragment();

        if(parent instanceof IDataProvider)
        {
            _dataProvider = (IDataProvider)parent;
        }
        else
        {
            throw new IllegalArgumentException(parent.toString() + " must implement " + IDataProvider.class.getName());
        }

        if(parent instanceof ITimePickerProvider)
        {
            _timePickerProvider = (ITimePickerProvider)parent;
        }
        else
        {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ITimePickerProvider.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_cpn_manage_reminders_fragment, container, false);

        _scheduleHeader = (TextView) v.findViewById(R.id.wp_reminder_schedule_info_header);

        // The background color follows the session's organization theme only when each link is
        // present. The header text color comes from this fragment's patient context and requires
        // its organization and theme to be set.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null)
        {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            v.setBackgroundColor(org.getTheme().getBackgroundColor());
            _scheduleHeader.setBackgroundColor(org.getTheme().getBackgroundColor());
        }
        _scheduleHeader.setTextColor(getPatientContext().getOrganization().getTheme().getSecondaryHeaderTextColor());

        // Permissions are computed before any load result is shown, because doneLoadingData reads
        // them to pick its texts.
        updatePermissionForPatient();

        // A new adapter is made for each view creation; it receives the providers captured at
        // attach.
        _adapter = new ManageReminderGroupListAdapter(getPatientContext());
        _adapter.setDataProvider(_dataProvider);
        _adapter.setTimePickerProvider(_timePickerProvider);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        _loadingView = view.findViewById(R.id.wp_notificationgroups_loading);
        _emptyTextView = (TextView) view.findViewById(R.id.wp_notificationgroups_emptyView);
        _recyclerContainerView = view.findViewById(R.id.wp_notificationGroupsContainer);

        _recyclerView = (RecyclerView) view.findViewById(R.id.wp_notificationgroups_list);
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null)
        {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            _recyclerView.setBackgroundColor(org.getTheme().getBackgroundColor());
        }
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        _recyclerView.setAdapter(_adapter);

        // 0 = data load not started
        if(_dataProvider.getDataLoadStatus() == 0)
        {
            startLoadingData();
        }
        else
        {
            // A load that finished or failed before this view existed sends no further callback,
            // so the views are set from the stored status here.
            doneLoadingData();
        }
    }

    /**
     * Refreshes every row because the whole list may have been replaced, then swaps the loading
     * view for the list or the empty text.
     */
    public void onNotificationBucketsLoaded()
    {
        if(_adapter != null)
        {
            _adapter.notifyDataSetChanged();
        }

        doneLoadingData();
    }

    public void onNotificationBucketsLoadFailed()
    {
        doneLoadingData();
    }

    /**
     * Refreshes only the row for this bucket; a -1 from the lookup, for an unknown number or a
     * missing provider, leaves the list untouched.
     */
    public void onPersonalizedTimeSaved(String bucketNumber)
    {
        int rowPosition = _adapter.getAdapterPositionForBucketNumber(bucketNumber);
        if(rowPosition >= 0)
        {
            _adapter.notifyItemChanged(rowPosition);
        }
    }

    /**
     * A failed save also refreshes the row, so it redraws from the provider's unchanged bucket.
     */
    public void onPersonalizedTimeSaveFailed(String bucketNumber)
    {
        onPersonalizedTimeSaved(bucketNumber);
    }

    /**
     * Only the loading view is visible until doneLoadingData runs.
     */
    private void startLoadingData()
    {
        _loadingView.setVisibility(View.VISIBLE);
        _recyclerContainerView.setVisibility(View.GONE);
        _emptyTextView.setVisibility(View.GONE);
    }

    private void doneLoadingData()
    {
        // load notifications can arrive before the view exists; skip them then
        if(_loadingView == null)
            return;

        _loadingView.setVisibility(View.GONE);
        // 1 = data load completed
        if(_dataProvider.getDataLoadStatus() == 1)
        {
            // A loaded list that is null or empty shows the empty text: the no-groups message with
            // view access, otherwise the no-access message.
            if(_dataProvider.getNotificationBuckets() == null || _dataProvider.getNotificationBuckets().isEmpty())
            {
                _emptyTextView.setVisibility(View.VISIBLE);
                _recyclerContainerView.setVisibility(View.GONE);

                if(_hasAccess)
                {
                    _emptyTextView.setText(R.string.wp_todo_manage_notification_groups_empty);
                }
                else
                {
                    _emptyTextView.setText(R.string.wp_todo_manage_notification_groups_no_access);
                }
            }
            else
            {
                _recyclerContainerView.setVisibility(View.VISIBLE);
                _emptyTextView.setVisibility(View.GONE);
                // With edit access the header shows help text, formatted with the patient's
                // nickname when the context is a proxy; without edit access it shows the
                // no-security text.
                if(_hasEditAccess)
                {
                    if(getPatientContext().isPatientProxy())
                    {
                        _scheduleHeader.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), getPatientContext().getPatient().getNickname()));
                    }
                    else
                    {
                        _scheduleHeader.setText(R.string.wp_todo_personalize_schedule_helptext);
                    }
                }
                else
                {
                    _scheduleHeader.setText(R.string.wp_todo_personalize_onoff_no_security);
                }
            }
        }
        else
        {
            // Any status other than 1, such as -1 after a failed load, hides the list and shows
            // the unable-to-load text.
            _recyclerContainerView.setVisibility(View.GONE);
            _emptyTextView.setVisibility(View.VISIBLE);
            _emptyTextView.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        }
    }

    /**
     * Both checks read this fragment's own patient context, and this runs once per view creation,
     * so a permission change shows only after the view is rebuilt.
     */
    private void updatePermissionForPatient()
    {
        _hasAccess = ToDoUtil.hasSecurityToViewReminderSettings(getPatientContext());
        _hasEditAccess = ToDoUtil.hasSecurityToEditReminderSettings(getPatientContext());
    }

    // ---------------------
    // ---------------------
    // --- DATA-PROVIDER ---
    // ---------------------
    // ---------------------

    interface IDataProvider
    {
        /**
         * getDataLoadStatus follows the codes read in onViewCreated and doneLoadingData: 0 means
         * not started, 1 means loaded, and any other value is shown as a failure.
         */
        List<NotificationGroup> getNotificationBuckets();
        List<ToDoTasks.ToDoTaskItem> getCurrentToDoItemsForBucket(String bucketNumber);
        int getDataLoadStatus();

        /**
         * secondsInDay is a time of day in seconds; for example, 30600 stands for 08:30.
         */
        void saveNotificationBucket(String bucketNumber, int secondsInDay);
        boolean isSavingNotificationBucket();
    }

    // --------------------------------------
    // --------------------------------------
    // --- TIME-PICKER-FRAGMENT-CALLBACKS ---
    // --------------------------------------
    // --------------------------------------

    interface ITimePickerProvider
    {
        /**
         * Shows a picker preset to hour and minute and reports the choice to the given listener;
         * rows get this provider through the adapter.
         */
        void showTimePicker(int hour, int minute, TimePickerFragment.ITimePickerListener timePickerCallback);
    }
}
