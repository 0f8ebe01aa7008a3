package com.brivitra.patientengagement.todo.changes;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.Provider;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoChangeAction;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;

import java.util.ArrayList;
import java.util.List;

public class ToDoChangeDetailFragment extends Fragment {
    private static final String TO_DO_CHANGE_KEY = "ToDoChangeDetailFragment.toDoChange";
    private static final String VIEWED_BY_USER_KEY = "ToDoChangeDetailFragment.viewedByUser";

    public static final String TAG = "ToDo.changes.ToDoChangeDetailFragment";

    public static ToDoChangeDetailFragment getInstance(PatientContext patientContext, ToDoChange toDoChange,
                                                boolean viewedByUser) {
        ToDoChangeDetailFragment fragment = new ToDoChangeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TO_DO_CHANGE_KEY, toDoChange);
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        bundle.putBoolean(VIEWED_BY_USER_KEY, viewedByUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent. The click handler below
        // passes the result straight to the message API.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.wp_todo_changes_detail_fragment, container, false);
        ToDoChange toDoChange = null;
        boolean viewedByUser = false;

        if (getArguments() != null) {
            toDoChange = getArguments().getParcelable(TO_DO_CHANGE_KEY);
            viewedByUser = getArguments().getBoolean(VIEWED_BY_USER_KEY);
        }
        // With no change to show, no view is returned and the inflated layout is dropped.
        if (toDoChange == null) {
            return null;
        }

        // The two section headings take the theme tint only when the global context chain is
        // complete; otherwise they keep the layout colors.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null &&
                ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            ((TextView) baseView.findViewById(R.id.wp_todo_change_why_change)).setTextColor(org.getTheme().getTintColor());
            ((TextView) baseView.findViewById(R.id.wp_todo_change_next_steps)).setTextColor(org.getTheme().getTintColor());
        }
        TextView actionReason = baseView.findViewById(R.id.wp_todo_change_detail_why_the_change_details);
        actionReason.setText(toDoChange.getChangeReasonJoin());

        updateMessageSection(baseView, toDoChange);
        updateTasksAddedSection(baseView, toDoChange);

        // The host is looked up by tag in the fragment manager that holds this fragment's parent,
        // not in this fragment's own manager. If it is missing or has another type, logging is
        // skipped. The flag comes from the arguments, which this code never updates, so each new
        // creation of the view for an unviewed change repeats the call.
        if (!viewedByUser) {
            Fragment parent = null;

            if (getParentFragment() != null && getParentFragment().getFragmentManager() != null) {
                parent = getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            }

            if (parent != null && parent instanceof ToDoHostFragment) {
                ((ToDoHostFragment) parent).logToDoChangeViewed(toDoChange);
            }
        }

        return baseView;
    }

    private void updateMessageSection(View baseView, ToDoChange toDoChange) {
        // Only MessageSentChangeAction entries are kept, in their original order; all other action
        // types are ignored here.
        List<MessageSentChangeAction> messagesSent = new ArrayList<>();

        for (ToDoChangeAction action : toDoChange.getActions()) {
            if (action instanceof MessageSentChangeAction) {
                messagesSent.add((MessageSentChangeAction) action);
            }
        }

        LinearLayout messageContainer = (LinearLayout) baseView.findViewById(R.id.wp_todo_change_detail_message_sent_container);

        for (MessageSentChangeAction messageSentChangeAction : messagesSent) {
            // Each message gets a freshly inflated block with no parent, and the block is appended
            // to messageContainer at the end of the loop. The base view is new on each
            // onCreateView, so blocks never pile up.
            LinearLayout messageView = (LinearLayout) LayoutInflater.from(this.getContext())
                    .inflate(R.layout.wp_todo_changes_details_message_action, null);
            TextView messageTextView = messageView.findViewById(R.id.wp_todo_change_detail_message_sent);

            // Two layouts are used. When a single recipient is known, the block shows a provider
            // card and possibly a message button. Otherwise the recipient area is hidden and a
            // generic clinic sentence is shown.
            if (messageSentChangeAction.isSingleRecipientInfoAvailable()) {
                String recipientType = messageSentChangeAction.getProvider().getTypeString(getContext()).toString();
                // A blank provider type falls back to a default recipient string, which is then
                // formatted into the sent-to sentence.
                if (StringUtils.isNullOrWhiteSpace(recipientType)) {
                    recipientType = this.getContext().getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_message);
                }
                messageTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_recipient, recipientType));
                final Provider provider = messageSentChangeAction.getProvider();

                // The provider card is built by the MyChartRef component API from the provider's
                // fields. It uses the same argument order as the message intent below, including
                // the fixed false.
                View providerView = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class)
                        .getProviderDetailedView(getContext(), provider.getId(), provider.getName(), provider.getPhotoUrl(), provider.getLocalURL(),
                                provider.getOocEndDate(), provider.canMessage(), false, provider.hasPhotoOnBlob(), provider.isPcp(),
                                provider.getPcpType(), provider.isExternal(), provider.getTypeString(getContext()).toString(), provider.getSpecialtyString().toString());
                ((FrameLayout) messageView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame)).addView(providerView);

                TextView messageProviderButton = (TextView) messageView.findViewById(R.id.wp_todo_message_button);
                // The button appears only for providers that can be messaged and are not external;
                // all others get GONE.
                if (provider.canMessage() && !provider.isExternal()) {
                    messageProviderButton.setVisibility(View.VISIBLE);
                    messageProviderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IMessageComponentAPI compApi = ComponentAPIProvider.getComponentAPIProvider()
                                    .get(ComponentAPIKey.Message, IMessageComponentAPI.class);
                            // If the Message component is not registered, or it returns no intent,
                            // the tap does nothing.
                            if (compApi != null) {
                                Intent intent = compApi.getMessageActivityIntent(getPatientContext(), getContext(), provider.getId(),
                                        provider.getName(), provider.getPhotoUrl(), provider.getLocalURL(), provider.getOocEndDate(),
                                        provider.canMessage(), false, provider.hasPhotoOnBlob(), provider.isPcp(),
                                        provider.getPcpType(), provider.isExternal(), provider.getTypeString(getContext()).toString(),
                                        provider.getSpecialtyString().toString());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                } else {
                    messageProviderButton.setVisibility(View.GONE);
                }
            } else {
                messageView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient).setVisibility(View.GONE);
                messageTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_clinic));
            }
            messageContainer.addView(messageView);
        }
    }

    private void updateTasksAddedSection(View baseView, ToDoChange toDoChange) {
        // Tasks from every TasksAddedChangeAction are flattened into one list, and null task lists
        // are skipped. For example, two actions holding 2 and 3 tasks give 5 rows.
        List<Task> tasksAdded = new ArrayList<>();

        for (ToDoChangeAction action : toDoChange.getActions()) {
            if (action instanceof TasksAddedChangeAction) {
                TasksAddedChangeAction tasksAddedChangeAction = (TasksAddedChangeAction) action;

                if (tasksAddedChangeAction.getTasksAdded() != null) {
                    tasksAdded.addAll(tasksAddedChangeAction.getTasksAdded());
                }
            }
        }

        LinearLayout taskContainer = (LinearLayout) baseView.findViewById(R.id.wp_todo_change_detail_task_container);

        // With no tasks, both the heading and the container are hidden, so the section takes no
        // space.
        if (tasksAdded.size() == 0) {
            baseView.findViewById(R.id.wp_todo_change_detail_tasks).setVisibility(View.GONE);
            taskContainer.setVisibility(View.GONE);
        } else {
            for (Task task : tasksAdded) {
                // Each task gets its own holder and its own row, added in list order.
                ToDoChangeActionItemViewHolder<Task> holder = new ToDoChangeActionItemTaskViewHolder
                        (taskContainer.getContext());
                holder.bindView(task);
                taskContainer.addView(holder.getBaseView());
            }
        }
    }
}
