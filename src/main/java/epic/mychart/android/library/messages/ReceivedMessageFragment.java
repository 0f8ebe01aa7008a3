package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link MessageFragment} that represents messages that have been received.
 */
public class ReceivedMessageFragment extends MessageFragment {
    // Message Tasks
    private static final int REQUEST_CODE_MESSAGE_TASK_QUESTIONNAIRE = 2;
    /**
     * Each task code must be non-zero and distinct: getRequestCode returns 0 for unknown types,
     * and openTask treats 0 as a failure.
     */
    private static final int REQUEST_CODE_MESSAGE_TASK_SCHEDULING = 1;
    private static final int REQUEST_CODE_NEW_MESSAGE = 3;

    /**
     * Result extra telling this fragment that the reply button shouldn't be available
     */
    public static final String EXTRA_SHOULD_DISABLE_REPLY = "epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply";

    /**
     * Lets only the first reply tap through while a reply check is in flight; each check callback
     * resets it.
     */
    private final AtomicBoolean _checkingReply = new AtomicBoolean();
    protected LinearLayout _taskContainer;
    protected TextView _linkText;
    protected View _linkParent;
    private boolean _previouslyRead;
    private IOnMessageOperationListener _onMessageOperationListener;

    /**
     * Used to create an instance of {@link ReceivedMessageFragment}
     * @param message The {@link Message} that this {@link ReceivedMessageFragment} represents
     */
    public static ReceivedMessageFragment newInstance (Message message) {
        ReceivedMessageFragment emf = new ReceivedMessageFragment();

        Bundle args = new Bundle();
        // onCreate here reads only the ID keys; the message key must match wherever it is read.
        args.putParcelable(".messages.MessageService#KEY_MESSAGE", message);

        emf.setArguments(args);

        return emf;
    }

    /**
     * Used to create an instance of {@link ReceivedMessageFragment}
     * @param messageId The id of the {@link Message} that this {@link ReceivedMessageFragment} represents
     */
    public static ReceivedMessageFragment newInstance (String messageId, boolean isMessageIdEncrypted) {
        ReceivedMessageFragment emf = new ReceivedMessageFragment();

        Bundle args = new Bundle();
        args.putString(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        args.putBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isMessageIdEncrypted);

        emf.setArguments(args);

        return emf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast at attach because the read, complete and delete notifications all go through
        // this listener.
        if (!(context instanceof IOnMessageOperationListener)) {
            throw new IllegalArgumentException(context.toString() + " must implement " + IOnMessageOperationListener.class.getName());
        }

        _onMessageOperationListener = (IOnMessageOperationListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep a reference to the activity.
        _onMessageOperationListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _folder = MessageService.MessageFolder.INBOX;

        Bundle args = getArguments();
        if (args != null) {
            _messageId = args.getString(".messages.MessageService#KEY_MESSAGE_ID");
            _isMessageIDEncrypted = args.getBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _linkParent = _rootView.findViewById(R.id.MessageBody_Links);
        _linkText = (TextView)_rootView.findViewById(R.id.MessageBody_LinkText);
        _taskContainer = (LinearLayout)_rootView.findViewById(R.id.wp_Messagebody_Tasks_Container);

        // Initialize all previously defined items
        if (_message != null) {
            // Snapshot of the read state before this view reports the message as read. If _message
            // is null here, _previouslyRead stays false and setMessageDetail treats the message as
            // unread.
            _previouslyRead = _message.getRead();
        }
    }

    @Override
    protected void setMessageDetail() {
        super.setMessageDetail();
        // With the mobile-optimized feature, each task gets its own row; without it, only a single
        // "has task" line is shown for incomplete tasks.
        if (WebPageService.isMobileOptimizedFeatureAvailable()) {
            if (!_message.getTasks().isEmpty()) {
                showTask(_message);
            } else {
                hideTask();
            }
        } else {
            if (_message.getHasIncompleteTask()) {
                _linkParent.setVisibility(View.VISIBLE);
                _linkText.setVisibility(View.VISIBLE);
                _linkText.setText(R.string.wp_messagebody_hastask);
            } else {
                hideTask();
            }
        }

        // If there is no reason to believe that the message was previously read, then we have
        // to mark it as read first. We also invalidate all alerts if the message was marked as being read.
        if (!_previouslyRead) {
            _previouslyRead = true;
            AlertsManager.getInstance().invalidateAlertsForPatient(getContext(), Session.getCurrentPatient());
            _onMessageOperationListener.onReadMessage(_message);
        }

        // An empty task list counts as all complete, so onCompleteTasks also fires for messages
        // with no tasks.
        boolean allComplete = true;
        for (MessageTask task: _message.getTasks()) {
            if (!task.isCompleted()) {
                allComplete = false;
                break;
            }
        }
        if (allComplete) {
            _onMessageOperationListener.onCompleteTasks(_message);
        }
    }

    /**
     * Shows the list of tasks attached to the message.
     * @param theMessage The message whose tasks are listed to the user
     */
    private void showTask(final Message theMessage) {
        _linkParent.setVisibility(View.VISIBLE);
        _linkParent.findViewById(R.id.wp_Messagebody_Tasks_Header).setVisibility(View.VISIBLE);
        _taskContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rowView;
        // Rows are rebuilt on every call, so reloading details after a task returns does not
        // duplicate them.
        _taskContainer.removeAllViews();

        List<MessageTask> taskList = new ArrayList<>();
        List<MessageTask> availableCompletedTasks = new ArrayList<>();
        List<MessageTask> unavailableTasks = new ArrayList<>();
        List<MessageTask> availableAppointments = new ArrayList<>();
        List<MessageTask> availableQuestionnaires = new ArrayList<>();
        for (final MessageTask task : theMessage.getTasks()) {
            // Completed tasks are grouped first, whatever their type or security. Incomplete tasks
            // lacking the feature or with type -1 count as unavailable.
            if (task.isCompleted()) {
                availableCompletedTasks.add(task);
            } else {
                boolean hasSecurityForTaskType = hasSecurityForTask(task);
                int type = task.getType();
                // Type -1 is a task with no usable type; type 1 is an appointment
                if (hasSecurityForTaskType && type != -1) {
                    // hasSecurityForTask is true only for types 1, 2 and 3, so this branch only
                    // ever sees types 2 and 3.
                    if (type == 1) {
                        availableAppointments.add(task);
                    } else {
                        availableQuestionnaires.add(task);
                    }
                } else {
                    unavailableTasks.add(task);
                }
            }
        }

        // Build order of message tasks:
        // 1. All available appointments
        // 2. All available questionnaires
        // 3. Completed tasks
        // 4. Unavailable tasks
        taskList.addAll(availableAppointments);
        taskList.addAll(availableQuestionnaires);
        taskList.addAll(availableCompletedTasks);
        taskList.addAll(unavailableTasks);
        for (final MessageTask task : taskList) {
            final boolean hasSecurityForTaskType = hasSecurityForTask(task);
            final boolean isCompleted = task.isCompleted();
            final int type = task.getType();
            // Inflate the view
            rowView = inflater.inflate(R.layout.wp_msg_task_row, _taskContainer, false);

            // Set name of task
            String name = task.getName();
            TextView textView = (TextView)rowView.findViewById(R.id.wp_MessageTask_Name);
            // Unavailable incomplete tasks show generic wording instead of their name; every type
            // except 1, including -1 and unknown types, gets the questionnaire wording.
            if (!hasSecurityForTaskType && !isCompleted) {
                int stringResId;
                if (type == 1) {
                    stringResId = R.string.wp_messagebody_tasks_unavailable_scheduling;
                } else {
                    stringResId = R.string.wp_messagebody_tasks_unavailable_questionnaire;
                }
                textView.setText(stringResId);
                int textColor = AndroidApi.getColor(getResources(), R.color.wp_message_task_unavailable);
                textView.setTextColor(textColor);
            } else {
                textView.setText(name);
            }

            // Only actionable tasks get a tinted icon and a non-zero button label; otherwise
            // buttonTextResId stays 0 and no button text is shown.
            boolean iconTintEnabled = false;
            int drawableId = 0;
            int buttonTextResId = 0;
            if (isCompleted) {
                drawableId = R.drawable.wp_messagetask_complete;
            } else if (!hasSecurityForTaskType || type == -1) {
                drawableId = R.drawable.wp_messagetask_unavailable;
            } else {
                iconTintEnabled = true;
                if (type == 1) {
                    drawableId = R.drawable.wp_messagetask_appointment;
                    buttonTextResId = R.string.wp_message_tasks_schedule;
                } else {
                    drawableId = R.drawable.wp_messagetask_questionnaire;
                    buttonTextResId = R.string.wp_message_tasks_answer;
                }
            }

            if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && theMessage.getOrganization().isExternal()) {
                // If this is an external message, then make the tasks uncolored so they look like they can't be acted on.
                iconTintEnabled = false;
            }

            // Set tasks icon
            ImageView taskIcon = (ImageView)rowView.findViewById(R.id.wp_message_task_icon);
            if (iconTintEnabled) {
                Drawable drawable = getContext().getDrawable(drawableId);
                UiUtil.colorifyDrawable(drawable);
                taskIcon.setImageDrawable(drawable);
            } else {
                taskIcon.setImageResource(drawableId);
            }

            // Set button text if applicable
            if (buttonTextResId != 0) {
                TextView taskButton = (TextView)rowView.findViewById(R.id.wp_message_task_button_text);
                taskButton.setText(buttonTextResId);
                // Set the text color
                if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && theMessage.getOrganization().isExternal()) {
                    int textColor = AndroidApi.getColor(getResources(), R.color.wp_button_disable);
                    taskButton.setTextColor(textColor);
                } else {
                    taskButton.setTextColor(Session.getTintColor());
                }

                taskButton.setVisibility(View.VISIBLE);
            }

            _taskContainer.addView(rowView);

            // Set the click listener
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The external check runs first, so even completed tasks in an external
                    // message only show the dialog.
                    if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && theMessage.getOrganization().isExternal()) {
                        // If the org is external, the task can't be opened here, so just explain that.
                        DialogUtil.showOkDialog(getContext(), getString(R.string.wp_messagebody_external_task_body, theMessage.getOrganization().getOrganizationName()));
                    } else {
                        // Completed tasks are handled before checking whether the task is available.
                        if (isCompleted) {
                            Snackbar.make(v, R.string.wp_messagebody_tasks_completed, Snackbar.LENGTH_SHORT).show();
                        } else if (!hasSecurityForTaskType || type == -1) {
                            DialogUtil.showOkDialog(getContext(), R.string.wp_messagebody_unavailable_alert_title, R.string.wp_messagebody_tasks_unavailable);
                        } else {
                            openTask(task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the tasks from being shown to the user
     */
    private void hideTask() {
        _linkParent.setVisibility(View.GONE);
    }

    /**
     * Checks whether the user has the security feature needed for the task's type
     * @param task The {@link MessageTask} to check
     * @return Whether the user should be able to access this task or not
     */
    private boolean hasSecurityForTask(MessageTask task) {
        // Type codes here must stay in step with getMode and getRequestCode: 1 is scheduling, 2
        // and 3 are questionnaires.
        switch (task.getType()) {
            case 1:
                // Appointment task: needs message scheduling without mobile scheduling
                return Session.isFeatureEnabled("MSGAPPT") && !Session.isFeatureEnabled("MOBSCHED");
            case 2:
                // The general questionnaires security feature is needed for this kind of task
                return Session.isFeatureEnabled("GENERALQUESTIONNAIRE");
            case 3:
                // The history questionnaires security feature is needed for this kind of task
                return Session.isFeatureEnabled("HISTORYQUESTIONNAIRE");
            default:
                // If we've ever added a type that this app doesn't know how to interact with, just say that they don't have access for that.
                return false;
        }
    }

    /**
     * Handles opening a {@link MessageTask} for the user to complete
     * @param task The {@link MessageTask} to complete
     */
    private void openTask(MessageTask task) {
        Intent intent = null;
        if(task.getType() == 1) {
            // Ticket scheduling is used only when the task has a ticket ID and the feature is
            // available; otherwise scheduling goes through the message and task IDs.
            if(task.getTicketId() != null && Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
                intent = WebSchedulingActivity.makeTicketSchedulingIntent(getContext(), task.getTicketId());
            }
            else {
                intent = WebSchedulingActivity.makeMessageSchedulingIntent(getContext(), _message.getId(), task.getId());
            }
        } else {
            // getMode returns null outside types 2 and 3; openTask is only reached for tasks the
            // user has security for, which are types 1 to 3.
            String mode = getMode(task);
            intent = WebMessageTasksActivity.makeMessageTasksIntent(getContext(), mode, _message.getId(), task.getId());
        }
        int requestCode = getRequestCode(task);
        // An unknown task type yields request code 0 and is reported as a generic server error
        // instead of being launched.
        if (intent != null && requestCode != 0) {
            startActivityForResult(intent, requestCode);
        } else {
            View v = getView();
            if(v != null)
                Snackbar.make(v, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Generates a "mode" string to determine which {@link MessageTask} is being viewed
     * @param task The {@link MessageTask} to view
     * @return The appropriate mode to view {@code task}
     */
    private String getMode(MessageTask task) {
        switch(task.getType()) {
            case 2:
                return "Questionnaire";
            case 3:
                return "HistoryQuestionnaire";
            default:
                return null;
        }
    }

    /**
     * Gets the request code for launching a task
     * @param task The {@link MessageTask} that is being launched
     * @return The request code to launch a task; this corresponds to the task type
     */
    private int getRequestCode(MessageTask task) {
        switch(task.getType()) {
            case 1:
                return REQUEST_CODE_MESSAGE_TASK_SCHEDULING;
            case 2:
            case 3:
                return REQUEST_CODE_MESSAGE_TASK_QUESTIONNAIRE;
            default:
                return 0;
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MESSAGE_TASK_QUESTIONNAIRE:
            case REQUEST_CODE_MESSAGE_TASK_SCHEDULING:
                if (resultCode == Activity.RESULT_OK) {
                    // Reload the details
                    if (_replyButton != null) {
                        // Both task codes reload the details after success; the reply button and
                        // body stay hidden while the reload runs.
                        _replyButton.setVisibility(View.INVISIBLE);
                    }

                    _scrollView.setVisibility(View.INVISIBLE);
                    loadDetails();
                }
                break;
            case REQUEST_CODE_NEW_MESSAGE:
                // Compose reports a reply that is no longer allowed by cancelling with this extra;
                // clearing canBeReplied keeps setupReply disabling the reply button on later
                // reloads.
                if (resultCode ==  Activity.RESULT_CANCELED && data != null && data.getBooleanExtra(EXTRA_SHOULD_DISABLE_REPLY, false)) {
                    _message.setCanBeReplied(false);
                    disableReply(_message);
                }
                break;
        }
    }

    /**
     * Enables the reply button. If applicable, this will also check if the user can actually reply or not.
     * A check for reply only is needed if the security feature {@link AuthenticateResponse.Available2015Features#CheckMessageReply} is available.
     */
    private void enableReply(final Message message) {
        if (_replyButton == null) {
            return;
        }

        _replyButton.setVisibility(View.VISIBLE);
        _replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With CheckMessageReply the server is asked before compose opens; without it
                // compose opens directly.
                if(Session.isFeatureAvailable2015(AuthenticateResponse.Available2015Features.CheckMessageReply)) {
                    if (_checkingReply.getAndSet(true)) {
                        return;
                    }
                    _loader.setVisibility(View.VISIBLE);
                    MessageService.checkMessageReply(message.getId(), new MessageService.IOnCheckMessageReplyListener() {
                        @Override
                        public void onServerError(CallInformation info) {
                            // On a server error, no message is shown and the flag is reset, so the
                            // user can tap again.
                            _loader.setVisibility(View.GONE);
                            _checkingReply.set(false);
                        }

                        @Override
                        public void onCannotReply(String reason) {
                            // The flag is cleared before disableReply so later setupReply calls
                            // keep reply disabled.
                            message.setCanBeReplied(false);
                            _loader.setVisibility(View.GONE);
                            _checkingReply.set(false);
                            disableReply(message);
                            View v = getView();
                            if (v != null) {
                                Snackbar.make(v, getCannotReplyReasonText(message), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCanReply(String encounter) {
                            _loader.setVisibility(View.GONE);
                            _checkingReply.set(false);
                            launchCompose(message);
                        }
                    });
                } else {
                    launchCompose(message);
                }

            }
        });

    }

    @Override
    protected void setupReply() {
        Message message = _message;
        // Under H2G, external messages are never repliable here, whatever getCanBeReplied says.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            disableReply(message);
        } else if (message.getCanBeReplied()) {
            enableReply(message);
        } else {
            disableReply(message);
        }
    }

    @Override
    protected void tryDeleteMessage(Message message) {
        // Read now: the delete may end after this fragment is detached, which clears the field.
        final IOnMessageOperationListener operationListener = _onMessageOperationListener;
        final MessageService.IOnMessageDeleteListener onMessageDeleteListener = new MessageService.IOnMessageDeleteListener() {
            @Override
            public void onMessageDeleted(String messageId) {
                // Delete the message successfully... view is no longer valid
                if (!isAdded()) {
                    // The message was left before the delete ended: there is nothing to pop, but
                    // the list still drops the message.
                    operationListener.onDeleteMessage(_message, MessageService.MessageFolder.INBOX);
                } else if (getFragmentManager().getBackStackEntryCount() == 0) {
                    if(getActivity() != null) {
                        // Since there is no more data to display, close the activity
                        getActivity().finish();
                    }
                } else {
                    // Notify the listener that a message was deleted. This will trigger the view to update
                    // its data and remove this deleted message
                    _onMessageOperationListener.onDeleteMessage(_message, MessageService.MessageFolder.INBOX);
                    // Pop the back stack so that you are taken back to the inbox fragment after deleting a message from the details view
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onMessageNotDeleted(CallInformation callInformation) {
                // Don't do anything if it failed.
            }
        };

        MessageService.tryDeleteMessage(getContext(), message, MessageService.MessageFolder.INBOX, onMessageDeleteListener);
    }

    protected void disableReply(Message message) {
        if (_replyButton == null) {
            return;
        }

        _replyButton.setVisibility(View.GONE);
        // An indefinite Snackbar stays up until it is dismissed, so the reason remains visible
        // while the message is read.
        Snackbar.make(_scrollView, getCannotReplyReasonText(message), Snackbar.LENGTH_INDEFINITE).show();
    }

    private String getCannotReplyReasonText(Message message) {
        int strResId = 0;
        String rtn = null;
        // Known reason codes map to fixed strings; any other code shows the server's note
        // verbatim.
        switch (message.getNoteId()) {
            case kNoReplyReasonWebMessage:
                strResId = R.string.wp_messagebody_cannotReplyReasonWebMessage;
                break;
            case kNoReplyReasonAutomatedMessage:
                strResId = R.string.wp_messagebody_cannotReplyAutomatedMessage;
                break;
            case kNoReplyReasonClosedEncounter:
            case kNoReplyReasonCrossDeployment:
                strResId = R.string.wp_messagebody_cannotReplyGenericMessage;
                break;
            case kNoReplyReasonMaintenance:
                strResId = R.string.wp_messagebody_cannotReplyMaintenance;
                break;
            case kNoReplyReasonExpired:
                strResId = R.string.wp_messagebody_cannotReplyReasonExpired;
                break;
            case kNoReplyReasonMarkedNoReply:
                strResId = R.string.wp_messagebody_cannotReplyMarkedNoReply;
                break;
            default:
                // If the message did not need to be replaced with a different message, replace it with the response.
                rtn = message.getNote();

                if (StringUtils.isNullOrWhiteSpace(rtn)) {
                    // If the message was unspecified, replace it with a default message for not being able to reply.
                    strResId = R.string.wp_messagebody_cannotReplyGenericMessage;
                }
                break;
        }

        // External messages under H2G override any other reason text.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            // Always return an external message if it's an external message.
            rtn = getString(R.string.wp_messagebody_cannotReplyExternalMessage, message.getOrganization().getOrganizationName());
        } else if (strResId != 0) {
            rtn = getString(strResId);
        }
        // Never null: a blank note always falls back to the generic resource string.
        return rtn;
    }

    private void launchCompose(Message message) {
        // The reply goes to the original message sender
        ArrayList evisitProviders = new ArrayList<>(1);
        evisitProviders.add(message.getFrom());
        // Compose gets its own list, so changes there do not alter the message's viewer list.
        ArrayList<MessageViewer> messageViewers = new ArrayList<>(message.getViewers());

        Intent composeIntent = new Intent(getContext(), ComposeActivity.class);
        composeIntent.putExtra("fromActivity", 1);
        composeIntent.putExtra("extras_body", message.getBody());
        composeIntent.putExtra("extras_providers", evisitProviders);
        composeIntent.putExtra("extras_to_name", MessageDisplayManager.getNameForRecipientInMessageHeader(message.getTo()));
        composeIntent.putExtra("extras_subject", message.getSubject());
        composeIntent.putExtra("extras_datesent", DateUtil.dateToString(getContext(), message.getDate(), DateUtil.DateFormatType.DATETIME));
        composeIntent.putExtra("extras_original", message.getId());
        composeIntent.putExtra("extras_allow_attachments", message.allowReplyAttachments());
        composeIntent.putExtra("extras_viewers", messageViewers);

        // The outcome returns under REQUEST_CODE_NEW_MESSAGE, where a cancel with
        // EXTRA_SHOULD_DISABLE_REPLY turns reply off.
        startActivityForResult(composeIntent, REQUEST_CODE_NEW_MESSAGE);
    }
}
