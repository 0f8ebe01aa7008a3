package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;

public class ToDoChangeDetailHostFragment extends Fragment {
    public static final String TAG = "ToDo.changes.ToDoChangeDetailHostFragment";

    private static final String TO_DO_CHANGE_KEY = TAG + ".ToDoChange";
    private static final String VIEWED_BY_USER = TAG + ".ViewedByUser";

    private ToDoChange _toDoChange;
    private boolean _viewedByUser;
    private ToDoChangeDetailFragment _toDoChangeDetailFragment;

    public static Fragment getInstance(PatientContext patientContext, ToDoChange toDoChange, boolean viewedByUser) {
        Fragment frag = new ToDoChangeDetailHostFragment();
        Bundle args = new Bundle();
        args.putParcelable(TO_DO_CHANGE_KEY, toDoChange);
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean(VIEWED_BY_USER, viewedByUser);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields are filled from the arguments only while unset. A missing bundle leaves the
        // change null and the flag false, and both are passed on to the child as they are.
        if (_toDoChange == null) {
            Bundle arguments = this.getArguments();
            if(arguments != null){
                _toDoChange = arguments.getParcelable(TO_DO_CHANGE_KEY);
                _viewedByUser = arguments.getBoolean(VIEWED_BY_USER);
            }
        }
        // The child is attached before this fragment's view exists. Its container id lives in the
        // layout inflated by onCreateView.
        addFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.wp_todo_change_details_fragment, container, false);
        // The background is painted only when the patient context, its organization and its theme
        // are all present.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null &&
                getPatientContext().getOrganization().getTheme() != null) {
            baseView.findViewById(R.id.wp_root)
                    .setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }
        return baseView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set again in onStart as well as in onActivityCreated, so it is restored
        // whenever this fragment becomes visible again after onStop changed it.
        this.getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getActivity().setTitle(this.getString(R.string.wp_todo_title));

        // Let the ToDoHostFragment update its accessibility (if it's still open).
        FragmentManager fm = this.getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (fragment != null && fragment instanceof ToDoHostFragment) {
            ((ToDoHostFragment) fragment).updateAccessibility(true);
        }
    }

    private void addFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the child manager may already hold the child under its tag. Reusing it
        // keeps a second copy from being added.
        _toDoChangeDetailFragment = (ToDoChangeDetailFragment) fm.findFragmentByTag(ToDoChangeDetailFragment.TAG);

        if (_toDoChangeDetailFragment == null) {
            _toDoChangeDetailFragment = ToDoChangeDetailFragment.getInstance(getPatientContext(), _toDoChange, _viewedByUser);
        }

        if (!_toDoChangeDetailFragment.isAdded()) {
            ft.add(R.id.wp_todo_change_details_fragment_layout, _toDoChangeDetailFragment, ToDoChangeDetailFragment.TAG);
        }

        // executePendingTransactions runs the add at once, so the child is attached before
        // onCreate returns.
        if (!ft.isEmpty()) { // Only commit when something was added.
            ft.commit();
            fm.executePendingTransactions();
        }
    }
}
