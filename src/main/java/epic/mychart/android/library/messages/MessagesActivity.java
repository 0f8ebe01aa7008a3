package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Slide;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * This activity hosts the inbox/sent tab bar or a single message in one container. It also relays
 * read, delete and task-completion events from message views to the tab bar.
 */
public class MessagesActivity extends TitledMyChartActivity implements MessageFragment.IOnMessageOperationListener,
        MessagesTabBarFragment.IOnTabBarChangedListener,
        MessageService.IOnDeleteCellVisibleListener {

    private MessagesTabBarFragment _tabBarFragment;

    /**
     * Get an {@link Intent} to launch the {@link MessagesActivity}.
     * @param context The Context to use when creating the {@link Intent}.
     * @param alert An {@link Alert} whose patient is used to check that the messaging features are enabled.
     * @return An Intent to launch the {@link MessagesActivity}, or null if it cannot be created.
     */
    public static Intent makeIntent(Context context, Alert alert) {
        // Opens the list if either folder is enabled for the alert's patient; otherwise returns
        // null.
        if (Session.isFeatureEnabled("INBOX", alert.getPatientIndex()) || Session.isFeatureEnabled("OUTBOX", alert.getPatientIndex())) {
            return new Intent(context, MessagesActivity.class);
        }
        return null;
    }

    /**
     * Get an {@link Intent} to launch the {@link MessagesActivity}.
     * @param context The Context to use when creating the {@link Intent}.
     * @param messageID The messageID that needs to be opened.
     * @param alert An {@link Alert} whose patient is used to check that the inbox feature is enabled.
     * @return An Intent to launch the {@link MessagesActivity}, or null if it cannot be created.
     */
    public static Intent makeIntent(Context context, String messageID, Alert alert) {
        // Only INBOX is checked for the alert's patient. The delegate checks INBOX again for the
        // session.
        if (Session.isFeatureEnabled("INBOX", alert.getPatientIndex())) {
            return makeIntent(context, messageID);
        }
        return null;
    }

    /**
     * Get an {@link Intent} to launch the {@link MessagesActivity}.
     * @param context The Context to use when creating the {@link Intent}.
     * @param messageID The messageID that needs to be opened.
     * @return An Intent to launch the {@link MessagesActivity}, or null if it cannot be created.
     */
    public static Intent makeIntent(Context context, String messageID) {
        return makeIntent(context, messageID, false);
    }

    /**
     * The extra keys must match those read in setupBasicLayout. Returns null when INBOX is
     * disabled.
     */
    public static Intent makeIntent(Context context, String messageID, boolean isEncrypted) {
        if (!Session.isFeatureEnabled("INBOX")) {
            return null;
        }
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID", messageID);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isEncrypted);
        return intent;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_msg_main_activity;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void packInstanceState(Bundle outState) {

    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected void setupBasicLayout() {
        if (MessageService.areBothInboxAndSentAvailable()) {
            setTitle(R.string.wp_messages_tabbar_inbox);
        } else {
            setTitle(BaseFeatureType.MESSAGES_LIST.getName(this));
        }

        Intent intent = getIntent();
        String messageID = intent.getStringExtra(".messages.MessageService#KEY_MESSAGE_ID");
        boolean isEncrypted = intent.getBooleanExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", false);

        // On this path the tab bar is never created, so _tabBarFragment stays null; the listener
        // callbacks check for null for this reason.
        if (messageID != null) {
            // Open the specific message
            if (getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container) == null) {
                showMessageDetails(messageID, isEncrypted);
            }
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Any fragment already in the container is removed, so the new tab bar is not added on
            // top of it.
            Fragment fragmentToRemove = getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container);

            if (fragmentToRemove != null) {
                transaction.remove(fragmentToRemove);
            }

            _tabBarFragment = new MessagesTabBarFragment();
            if (!_tabBarFragment.isAdded()) {
                transaction.add(R.id.wp_message_fragment_container, _tabBarFragment);
            }

            transaction.show(_tabBarFragment);
            transaction.commit();
        }
    }

    /**
     * fromSharedElement needs a transition name for addSharedElement; MessageViewHolder sets the
     * row root's name to the message id.
     */
    public void showMessageDetails(MessageService.MessageFolder folder, Message message, View fromSharedElement) {
        MessageFragment messageFragment;
        if (folder == MessageService.MessageFolder.SENT) {
            if (MessageService.areBothInboxAndSentAvailable()) {
                setTitle(R.string.wp_messages_tabbar_sent);
            }

            // instantiate the message fragment according from the sent box.
            messageFragment = SentMessageFragment.newInstance(message);
        } else {
            if (MessageService.areBothInboxAndSentAvailable()) {
                setTitle(R.string.wp_messages_tabbar_inbox);
            }

            messageFragment = ReceivedMessageFragment.newInstance(message);
        }

        // tell the fragment an animation should be played the first time the fragment is displayed
        messageFragment.setEnterTransition(new Slide());
        messageFragment.setSharedElementReturnTransition(new MessageDetailsTransition());

        // tell the tabbar to do an animation when the transition is done (for instance, fading in elements)
        _tabBarFragment.setReenterTransition(new Fade().setDuration(250));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tab bar is hidden, not removed, so popping the back stack brings back the same list
        // and its state.
        transaction.add(R.id.wp_message_fragment_container, messageFragment)
                .addSharedElement(fromSharedElement, "messageanimation") // tell Android which view to animate
                .hide(_tabBarFragment)
                .show(messageFragment)
                .addToBackStack("");
        transaction.commit();
    }

    public void showMessageDetails(String messageID, boolean isEncrypted){
        ReceivedMessageFragment messageFragment = ReceivedMessageFragment.newInstance(messageID, isEncrypted);

        // This transaction is not added to the back stack, so Back leaves the activity instead of
        // showing a list.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.wp_message_fragment_container, messageFragment)
                .show(messageFragment)
                .commit();
    }

    @Override
    protected void doLoad() {

    }

    @Override
    protected boolean isDataReady() {
        // The activity loads no data itself, so it always reports data as ready and displayed.
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected void displayData() {

    }


    @Override
    public void onReadMessage(Message message) {
        if (_tabBarFragment != null) {
            _tabBarFragment.markMessageAsRead(message);
        }
    }

    @Override
    public void onDeleteMessage(Message message, MessageService.MessageFolder messageFolder) {
        if(_tabBarFragment != null) {
            _tabBarFragment.deletedMessage(message, messageFolder);
        }
    }

    @Override
    public void onCompleteTasks(Message message) {
        if (_tabBarFragment != null) {
            _tabBarFragment.tasksCompleted(message);
        }
    }

    @Override
    public void onTabBarChanged(MessageService.MessageFolder folder) {
        // The title only follows the tab when both folders exist; otherwise it keeps the feature
        // name set in setupBasicLayout.
        if (!MessageService.areBothInboxAndSentAvailable()) {
            return;
        }

        if (folder == MessageService.MessageFolder.SENT) {
            setTitle(R.string.wp_messages_tabbar_sent);
        } else {
            setTitle(R.string.wp_messages_tabbar_inbox);
        }
    }

    @Override
    public void onDeleteCellVisible(final Message message, final MessageService.MessageFolder messageFolder, final MessageViewHolder viewHolder) {
        // If the delete fails, the delete cell is hidden again so the row returns to normal.
        MessageService.tryDeleteMessage(this, message, messageFolder, new MessageService.IOnMessageDeleteListener() {
            @Override
            public void onMessageDeleted(String messageId) {
                onDeleteMessage(message, messageFolder);
            }

            @Override
            public void onMessageNotDeleted(CallInformation callInformation) {
                if (_tabBarFragment != null) {
                    _tabBarFragment.hideDeleteCell(message, messageFolder, viewHolder);
                }
            }
        });
    }
}
