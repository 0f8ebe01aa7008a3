package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customviews.BottomNavigationView;
import epic.mychart.android.library.customviews.INavigationItemClickListener;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar fragment for the Messages feature
 */
public class MessagesTabBarFragment extends MyChartFragment implements INavigationItemClickListener {
    private MessagesListFragment _sentListFragment;
    private MessagesListFragment _inboxListFragment;
    private int _unreadMessagesCount;
    private IOnTabBarChangedListener _onTabBarChangedListener;
    private MessageService.MessageFolder _folder;
    private BottomNavigationView _bottomNavigationView;
    private View _bottomNavigationLayout;

    /**
     * Interface for getting alerted to which page in the bottom navigation tab bar is clicked, and
     * for that fragment to load the items that need to show.
     */
    public interface IOnTabBarChangedListener {
        void onTabBarChanged(MessageService.MessageFolder folder);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set interface for tab bar
        if (context instanceof IOnTabBarChangedListener) {
            _onTabBarChangedListener = (IOnTabBarChangedListener)context;
        }
        else{
            throw new IllegalArgumentException(context.toString() + " must implement " + IOnTabBarChangedListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        _onTabBarChangedListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_msg_tabbar_fragment, container, false);

        View rootLayout = root.findViewById(R.id.wp_message_layout_root);
        int bgColor = Session.getBackgroundColor();
        rootLayout.setBackgroundColor(bgColor);

        _bottomNavigationView = root.findViewById(R.id.wp_messages_navigation);
        _bottomNavigationLayout = root.findViewById(R.id.wp_messages_bottom_navigation_layout);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add list fragments based on available features
        if(Session.isFeatureEnabled("INBOX")) {
            _inboxListFragment = MessagesListFragment.newInstance(MessageService.MessageFolder.INBOX);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, _inboxListFragment).commit();
        }

        if(Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES) && Session.isFeatureEnabled("OUTBOX")) {
            _sentListFragment = MessagesListFragment.newInstance(MessageService.MessageFolder.SENT);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, _sentListFragment).commit();
        }

        if(_inboxListFragment != null && _sentListFragment != null) {
            // both fragments are in use, set visible
            setFragment(MessageService.MessageFolder.INBOX);
            _bottomNavigationView.setListener(this);

            // Nav items to be displayed
            List<BottomNavigationView.NavigationItem> items = new ArrayList<>();
            items.add(new BottomNavigationView.NavigationItem(MessageService.MessageFolder.INBOX.getValue(), getContext().getDrawable(R.drawable.wp_inbox_messages), getString(R.string.wp_messages_tabbar_inbox), 0));
            items.add(new BottomNavigationView.NavigationItem(MessageService.MessageFolder.SENT.getValue(), getContext().getDrawable(R.drawable.wp_sent_messages), getString(R.string.wp_messages_tabbar_sent), 0));
            _bottomNavigationView.initTabs(items, MessageService.MessageFolder.INBOX.getValue());

            updateBadgeCount();
        } else if (_inboxListFragment != null) {
            // Hide tab bar and only show Inbox fragment
            getChildFragmentManager().beginTransaction().show(_inboxListFragment).commit();
            _bottomNavigationLayout.setVisibility(View.GONE);
        } else if (_sentListFragment != null) {
            // Hide tab bar and only show Sent fragment
            getChildFragmentManager().beginTransaction().show(_sentListFragment).commit();
            _bottomNavigationLayout.setVisibility(View.GONE);
        } else {
            // Go back; invalid session state
            getActivity().finish();
        }
    }

    /**
     * Method from interface INavigationItemClickListener. Performs action when a tab is selected.
     * @param itemId the ID of the clicked tab
     */
    @Override
    public void onNavItemClicked(int itemId) {
        MessageService.MessageFolder messageFolder = MessageService.MessageFolder.getEnum(itemId);

        if(messageFolder == MessageService.MessageFolder.INBOX) {
            setFragment(MessageService.MessageFolder.INBOX);
        } else if (messageFolder == MessageService.MessageFolder.SENT){
            setFragment(MessageService.MessageFolder.SENT);
        }
        // Notify the host activity of the tab change
        _onTabBarChangedListener.onTabBarChanged(messageFolder);
    }

    /**
     * Sets the current fragment based on the selected tab bar item (Inbox or Sent)
     * @param folder active tab bar folder
     */
    private void setFragment(MessageService.MessageFolder folder) {
        // Change the fragment if the folder has changed
        if(_folder != folder) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // always keep one fragment visible
            if(folder == MessageService.MessageFolder.INBOX) {
                transaction.show(_inboxListFragment).hide(_sentListFragment).commit();

            } else if(folder == MessageService.MessageFolder.SENT) {
                transaction.show(_sentListFragment).hide(_inboxListFragment).commit();

            }
            _folder = folder;
        }
    }

    /**
     * Gets the unread count number (badge count) for the current patient from the cached alerts and
     * updates the Inbox tab item.
     */
    private void updateBadgeCount() {
        List<Alert> alerts = AlertsManager.getInstance().getCachedAlertsForPatient(Session.getCurrentPatient());
        _unreadMessagesCount = 0;
        for(Alert a : alerts) {
            if(a.getAlertType().equals(AlertType.NEW_MESSAGE)) {
                _unreadMessagesCount += a.getCount();
            }
        }
        _bottomNavigationView.updateTabCount(MessageService.MessageFolder.INBOX.getValue(), _unreadMessagesCount);
    }

    /**
     * Called when tasks have been completed for a specific message
     * @param message
     */
    public void tasksCompleted(Message message) {
        if(_inboxListFragment != null) {
            _inboxListFragment.tasksCompleted(message);
        }
    }

    /**
     * Marks the message as read
     * @param message
     */
    public void markMessageAsRead(Message message) {
        if(_inboxListFragment != null) {
            _inboxListFragment.markMessageAsRead(message);

            // Update the badge count
            _unreadMessagesCount --;
            _bottomNavigationView.updateTabCount(MessageService.MessageFolder.INBOX.getValue(), _unreadMessagesCount);
        }
    }

    /**
     * Deletes the message from list
     * @param message
     * @param folder
     */
    public void deletedMessage(Message message, MessageService.MessageFolder folder) {
        if(folder == MessageService.MessageFolder.INBOX && _inboxListFragment != null) {
            _inboxListFragment.deletedMessage(message);
        }

        if(folder == MessageService.MessageFolder.SENT && _sentListFragment != null) {
            _sentListFragment.deletedMessage(message);
        }
    }

    /**
     * Hides the delete cell from view
     * @param message
     * @param folder
     * @param viewHolder
     */
    public void hideDeleteCell(Message message, MessageService.MessageFolder folder, MessageViewHolder viewHolder) {
        if(folder == MessageService.MessageFolder.INBOX && _inboxListFragment != null) {
            _inboxListFragment.hideDeleteCell(message, viewHolder);
        }

        if(folder == MessageService.MessageFolder.SENT && _sentListFragment != null) {
            _sentListFragment.hideDeleteCell(message, viewHolder);
        }

    }
}
