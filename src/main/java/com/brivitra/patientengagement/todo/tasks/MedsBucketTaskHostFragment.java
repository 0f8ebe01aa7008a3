/*
 * Hosts the medication cabinet screen, which pairs a visible MedsBucketTaskFragment with a data
 * fragment that has no view and holds the task and to-do data. getInstance packs the patient
 * context, task and showFuture flag into arguments. onCreate uses them in addFragment to create or
 * reuse both children. The visible child calls back through the retrieval callback methods, which
 * delegate to the data fragment. When it reports a change, a result intent is built and handed to
 * the to-do host in onStop.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoTasks;

import java.util.List;

/**
 * Class for displaying a medication cabinent for a medication task.
 */
public class MedsBucketTaskHostFragment extends Fragment implements MedsBucketTaskFragment.MedsBucketDataRetrievalCallback {
    /**
     * Argument key and result-extra key for the MedsBucketTask; getMedsBucketTaskFromResult reads
     * the same key from the intent built in onMedsBucketDataChanged.
     */
    public static final String MEDSBUCKETTASKDATA = "ToDo.tasks.MedsBucketTaskHostFragment.data";
    public static final String SHOWFUTURE = "ToDo.tasks.MedBucketTaskHostFragment.showFuture";
    private MedsBucketDataFragment _dataFragment;
    /**
     * Stays null until the child reports a data change, and onStop notifies the to-do host only
     * when it is set, so an unchanged task sends no result.
     */
    private Intent updatedDataIntent;
    /**
     * Gets an instance of MedsBucketTaskHostFragment
     * @param showFuture Whether the future doses will be shown in the medication cabinet on open
     * @return An instance of MedsBucketTaskHostFragment
     */
    public static Fragment getInstance(PatientContext patientContext, MedsBucketTask medsBucketTask, boolean showFuture) {
        Fragment f = new MedsBucketTaskHostFragment();
        Bundle b = new Bundle();
        // The patient context key is a literal shared with getPatientContext, so both must change
        // together.
        b.putParcelable("ToDo_PatientContext", patientContext);
        b.putParcelable(MEDSBUCKETTASKDATA, medsBucketTask);
        b.putBoolean(SHOWFUTURE, showFuture);
        f.setArguments(b);
        return f;
    }
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }
    /**
     * Gets a MedsBucketTask from the returned intent by MedsBucketTaskHostFragment.
     * @param intent Intent returned by this fragment.
     * @return MedsBucketTask.
     */
    public static MedsBucketTask getMedsBucketTaskFromResult(Intent intent){
        // Returns null when the extra is absent; the intent itself must not be null.
        if(intent.hasExtra(MEDSBUCKETTASKDATA)) {
            return intent.getParcelableExtra(MEDSBUCKETTASKDATA);
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so the child fragments are created or found as soon as this
        // fragment is created.
        this.addFragment();
        // Needed for onPrepareOptionsMenu to be called, where the menu is cleared while this
        // screen shows.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_medsbuckettaskhostfragment, container, false);
        View rootView = view.findViewById(R.id.wp_root);
        // Each link in the chain may be null; without a theme the layout's own background is kept.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            rootView.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.wp_todo_medscoach_title);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the to-do title that onActivityCreated replaced.
        getActivity().setTitle(getString(R.string.wp_todo_title));
        if(updatedDataIntent!= null) {
            // The host is looked up by tag in the same fragment manager as this fragment; if it is
            // missing or is not an IToDoHost, the result is dropped.
            Fragment f = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if(f!= null && f instanceof IToDoHost) {
                ((IToDoHost)f).onResult(ToDoShared.ToDoHostType.MEDS_BUCKET_TASK_HOST, ToDoShared.ToDoHostResultType.OK, updatedDataIntent);
            }
        }
    }

    private void addFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Reuses a data fragment already registered under this tag in the child manager, such as
        // one restored along with this fragment, instead of creating a new one.
        _dataFragment = (MedsBucketDataFragment)fm.findFragmentByTag(".todo.MedsBucketRetainedFragment");
        boolean showFuture = false;
        if(_dataFragment == null) {
            _dataFragment = MedsBucketDataFragment.getInstance(getPatientContext());
        }
        // The arguments set the data fragment's task each time onCreate runs; with no arguments
        // showFuture stays false.
        if(getArguments() != null){
            MedsBucketTask medsBucketTask = getArguments().getParcelable(MEDSBUCKETTASKDATA);
            _dataFragment.setMedsBucketTask(medsBucketTask, getActivity());
            showFuture = getArguments().getBoolean(SHOWFUTURE);
        }
        // With no task, the activity is told the load failed and is finished.
        if(_dataFragment.getMedsBucketTask() == null){
            ((IComponentHost)getActivity()).handleWebServiceTaskFailed(null);
            getActivity().finish();
        }

        MedsBucketTaskFragment med = (MedsBucketTaskFragment)fm.findFragmentByTag(MedsBucketTaskFragment.getFragmentTag());
        if(med == null) {
            med = MedsBucketTaskFragment.getInstance(getPatientContext(), showFuture);
        }
        // The isAdded checks keep a restored child from being added twice; if both are already
        // present the transaction stays empty and is not committed.
        if (!med.isAdded()) {
            ft.add(R.id.wp_todo_medbucket_details_fragment, med, MedsBucketTaskFragment.getFragmentTag());
        }
        if(!_dataFragment.isAdded()) {
            ft.add(_dataFragment, ".todo.MedsBucketRetainedFragment");
        }
        if(!ft.isEmpty()) {
            ft.commit();
            // Runs the commit at once, so the children are attached before onCreate returns rather
            // than on a later pass of the main loop.
            fm.executePendingTransactions();

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    private void restoreDataFragment(){
        if(_dataFragment == null) {
            // Only looks the fragment up when addFragment has not set the field; this lookup uses
            // getFragmentManager, not the child manager that addFragment uses.
            _dataFragment = (MedsBucketDataFragment) getFragmentManager().findFragmentByTag(".todo.MedsBucketRetainedFragment");
        }
    }

    @Override
    public MedsBucketTask getMedsBucketTask() {
        restoreDataFragment();
        return (_dataFragment == null) ? null : _dataFragment.getMedsBucketTask();
    }

    @Override
    public ToDoTasks getToDoTasks() {
        restoreDataFragment();
        return (_dataFragment == null) ? null : _dataFragment.getToDoTasks();
    }

    @Override
    public void onMedsBucketDataChanged() {
        // A fresh intent replaces any earlier one, so onStop sends only the latest task.
        updatedDataIntent = new Intent();
        updatedDataIntent.putExtra(MEDSBUCKETTASKDATA, this.getMedsBucketTask());
    }

    @Override
    public void logTaskInstancesViewed(List<TaskInstance> taskInstances) {
        // Relies on addFragment having set _dataFragment; logging is delegated to it.
        _dataFragment.logTaskInstancesViewed(taskInstances);
    }
}
