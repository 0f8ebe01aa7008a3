/*
 * Shows a list of to-do changes in a RecyclerView and switches between loading, empty and error
 * views around it. The parent fragment supplies the data as an IToDoChangesDataProvider, which
 * onAttach requires. onCreateView builds the adapter and fills it at once if the provider already
 * has changes; otherwise the loading view stays up until onToDoChangesLoaded or
 * onToDoChangesFailed arrives. onResume refills the adapter from the provider, and selecting a
 * change opens a detail fragment and passes the change's identifiers to the provider's
 * setViewFlagOnToDoChange.
 */
package com.brivitra.patientengagement.todo.changes;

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

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoDataFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

/**
 * Fragment subclass to display a list of ToDo changes
 */
public class ToDoChangesFragment extends Fragment implements ToDoDataFragment.IToDoChangesDataRetrievalCallback,
        ToDoChangesAdapter.IToDoChangeClickListener
{
    public static final String TAG = "ToDo.tasks.ToDoChangeFragment";

    private IToDoChangesDataProvider _dataProvider;
    private ToDoChangesAdapter _toDoChangesAdapter;
    private RecyclerView _toDoChangesRecyclerView;
    private View _loadingView;
    private View _errorView;
    private View _noToDoChanges;

    /**
     * This fragment treats a null result from getToDoChanges as changes that are not loaded yet.
     */
    public interface IToDoChangesDataProvider {
        GetToDoChangesServiceResponse getToDoChanges();
        void setViewFlagOnToDoChange(String changeDat, String changeId);
    }

    /**
     * Static method to get an instance of ToDoChangesFragment
     * @param patientContext Patient context
     * @return An instance of ToDoChangesFragment
     */

    public static ToDoChangesFragment getInstance(PatientContext patientContext){
        // The patient context is stored under the same key that getPatientContext reads back, so
        // the two strings must stay identical.
        ToDoChangesFragment toDoChangesFragment = new ToDoChangesFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        toDoChangesFragment.setArguments(args);

        return toDoChangesFragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        PatientContext result = null;
        // The result is null when the fragment has no arguments or lacks the key, for example when
        // it is built with the constructor instead of getInstance; the adapter then receives a
        // null PatientContext.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            result = getArguments().getParcelable("ToDo_PatientContext");
        }
        return result;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The provider is the parent fragment, not the activity, so this fragment must be nested
        // inside a fragment that implements IToDoChangesDataProvider.
        Fragment fragment = getParentFragment();
        if (fragment instanceof IToDoChangesDataProvider) {
            _dataProvider = (IToDoChangesDataProvider) fragment;
        } else {
            throw new IllegalArgumentException(fragment.toString() + " must implement " + IToDoChangesDataProvider.class.getName());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_changes_fragment, container, false);
        _toDoChangesRecyclerView = (RecyclerView)view.findViewById(R.id.wp_todo_changes_recycler_view);
        _loadingView = view.findViewById(R.id.Loading_Container);
        _errorView = view.findViewById(R.id.wp_error_view);
        _noToDoChanges = view.findViewById(R.id.wp_no_todo_changes);
        // A new adapter holds only the information header row, so that row shows even before any
        // changes arrive.
        _toDoChangesAdapter = new ToDoChangesAdapter(this.getContext(), getPatientContext());
        _toDoChangesAdapter.setToDoChangeClickListener(this);
        _toDoChangesRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        _toDoChangesRecyclerView.setAdapter(_toDoChangesAdapter);

        // A null response means loading is still in progress, so the loading view stays visible
        // until one of the data callbacks hides it.
        if (_dataProvider.getToDoChanges() == null) {
            _loadingView.setVisibility(View.VISIBLE);
        } else {
            _toDoChangesAdapter.setData(getContext(), _dataProvider.getToDoChanges());
            // With zero changes the adapter still has its single header row, and the empty view is
            // made visible beneath it.
            _noToDoChanges.setVisibility(_dataProvider.getToDoChanges().getChanges() == null || _dataProvider.getToDoChanges().getChanges().size() == 0 ? View.VISIBLE : View.GONE);
            _loadingView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // refresh the list with the changes already loaded, if any
        if (_dataProvider.getToDoChanges() != null){
            _toDoChangesAdapter.setData(getContext(), _dataProvider.getToDoChanges());
        }
    }


    @Override
    public void onToDoChangesLoaded(GetToDoChangesServiceResponse changesResponse) {
        ToDoHostFragment hostFragment = (ToDoHostFragment)getParentFragment();

        if (hostFragment != null && hostFragment.getContext() != null){
            ToDoUtil.invalidateAlertsForPatient(hostFragment.getContext());
        }

        // The adapter and views are null until onCreateView runs, which then reads the loaded
        // changes from the data provider.
        if (_toDoChangesAdapter == null) {
            return;
        }

        // setData rebuilds the adapter's rows, putting a day header before each run of changes
        // from the same day.
        _toDoChangesAdapter.setData(this.getContext(), changesResponse);

        // hide the no changes view if we receive any changes to_do
        if (changesResponse.getChanges() == null ||
                changesResponse.getChanges().size() == 0) {
            _noToDoChanges.setVisibility(View.VISIBLE);
        } else {
            _noToDoChanges.setVisibility(View.GONE);
        }

        _loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onToDoChangesFailed(WebServiceFailedException ex) {

        // These checks are needed because a failure can arrive before onCreateView has assigned
        // the views.
        if (_loadingView != null) {
            _loadingView.setVisibility(View.GONE);
        }

        if (_errorView != null) {
            _errorView.setVisibility(View.VISIBLE);
        }

        // The hosting context gets the first chance to handle the failure; the generic alert shows
        // only when the context is not an IComponentHost or its handler returns false.
        if (this.getContext() instanceof IComponentHost) {
            if (!((IComponentHost) this.getContext()).handleWebServiceTaskFailed(ex)) {
                ToDoUtil.showGenericErrorAlert(getActivity());
            }
        } else {
            ToDoUtil.showGenericErrorAlert(getActivity());
        }

    }

    @Override
    public void onToDoChangeSelected(ToDoChange toDoChange) {
        ToDoHostFragment hostFragment = (ToDoHostFragment)getParentFragment();
        hostFragment.updateAccessibility(false);

        // isViewedByUser is read before setViewFlagOnToDoChange runs below, so the detail screen
        // receives the viewed state from before this selection.
        Fragment fragment = ToDoChangeDetailHostFragment.getInstance(getPatientContext(), toDoChange, toDoChange.isViewedByUser());
        // The detail fragment is added over the host's frame with a back-stack entry, so pressing
        // back removes it and shows the list again.
        hostFragment.getFragmentManager().beginTransaction().add(R.id.wp_component_frame, fragment).addToBackStack(null).commit();

        // update ToDo Change Viewed flag to true
        _dataProvider.setViewFlagOnToDoChange(toDoChange.getChangeDAT(), toDoChange.getChangeId());
    }
}
