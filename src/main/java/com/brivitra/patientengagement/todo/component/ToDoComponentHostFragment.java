package com.brivitra.patientengagement.todo.component;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/**
 * The component host fragment for To Do. This class contains the ToDoHostFragment, and is responsible for updating the theme.
 */
public class ToDoComponentHostFragment extends Fragment {
    private static final String SHOW_TO_DO_CHANGE = "ToDo.tasks.ToDoComponentHostFragment.showToDoChange";
    public static final String TAG = "ToDo.tasks.ToDoComponentHostFragment";

    public static Fragment getInstance(PatientContext patientProvider, boolean showToDoChangeActivity) {
        Fragment fragment = new ToDoComponentHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", patientProvider);
        bundle.putBoolean(SHOW_TO_DO_CHANGE, showToDoChangeActivity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent, for example when the
        // fragment was not created through getInstance.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean startInToDoChangeActivity = false;
        if (getArguments() != null && getArguments().containsKey(SHOW_TO_DO_CHANGE)) {
            startInToDoChangeActivity = getArguments().getBoolean(SHOW_TO_DO_CHANGE);
        }

        if (getFragmentManager() != null) {
            Fragment toDoHostFragment = (ToDoHostFragment) getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (toDoHostFragment == null) {
                if (startInToDoChangeActivity) {
                    // The patient context is passed on even if it is null.
                    toDoHostFragment = ToDoHostFragment.getInstance(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_CHANGES_ACTIVITY);
                } else {
                    toDoHostFragment = ToDoHostFragment.getInstance(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_ACTIVITY);
                }
            }

            // commit() schedules the add instead of running it at once.
            if (!toDoHostFragment.isAdded()) {
                getFragmentManager().beginTransaction().add(R.id.wp_component_frame, toDoHostFragment, "ToDo.tasks.ToDoHostFragment").commit();
            }
        }

        // getPatientContext reads the arguments again on each call; the theme is applied only when
        // an organization is present.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            ToDoThemeUtil.updateTheme(getPatientContext().getOrganization().getTheme(), getContext());
        }
    }
}
