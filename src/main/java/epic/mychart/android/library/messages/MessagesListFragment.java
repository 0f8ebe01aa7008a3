package epic.mychart.android.library.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment for showing a list of messages.
 */
@SuppressWarnings("ConstantConditions")
public class MessagesListFragment extends MyChartFragment {
    private static final int NUM_MESSAGES_TO_LOAD = 25;

    private View _loader;
    private GrowableRecyclerView _messagesView;
    private TextView _emptyView;
    private TextView _h2gErrorBanner;
    private LinearLayout _h2gErrorContainer;
    private BottomButton _bottomButton;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private MessageListAdapter _adapter;
    private List<Message> _messages = new ArrayList<>();
    private MessageService.MessageFolder _messageFolder;

    private boolean _loadInProgress;
    private int _loadGeneration;
    private boolean _loadMore;
    private String _nextMessage;
    private List<IncrementalLoadingTracker> _nextMessagesFromCommunity = new ArrayList<>();
    private MessageContainer _container = new MessageContainer(_messages, _nextMessage, _loadMore, _nextMessagesFromCommunity);
    private List<OrganizationInfo> _failedOrgsForMessages = new ArrayList<>();

    private BroadcastReceiver _sentMessagebroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessagesFromScratch();
        }
    };

    /**
     * Constructor for MessagesListFragment.
     */
    public static MessagesListFragment newInstance(MessageService.MessageFolder folder) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(".messages.MessageService#KEY_MESSAGE_FOLDER", folder.getValue());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            // Read the folder from the arguments
            _messageFolder = MessageService.MessageFolder.getEnum(arguments.getInt(".messages.MessageService#KEY_MESSAGE_FOLDER", MessageService.MessageFolder.INBOX.getValue()));

            if(_messageFolder == MessageService.MessageFolder.SENT) {
                // Register send message broadcast
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(_sentMessagebroadcastReceiver, new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_msg_list_fragment, container, false);

        _loader = root.findViewById(R.id.wp_messages_Loading);
        _swipeRefreshLayout = root.findViewById(R.id.wp_messages_root);
        _messagesView = root.findViewById(R.id.wp_Messages);
        _emptyView = root.findViewById(R.id.wp_Messages_Empty);
        _h2gErrorContainer = root.findViewById(R.id.wp_msg_h2g_error_banner_container);
        _h2gErrorBanner = root.findViewById(R.id.wp_msg_h2g_error_banner);
        _bottomButton = root.findViewById(R.id.wp_message_new);

        // Setup swipe-to-refresh to load most recent messages from scratch.
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessagesFromScratch();
            }
        });

        if(Session.isFeatureEnabled("MEDICALADVICE")) {
            // Setup bottom button on click to create a new compose message
            _bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ComposeActivity.class);
                    startActivity(intent);
                }
            });
            _bottomButton.setVisibility(View.VISIBLE);
            _bottomButton.setRecyclerView(_messagesView);
        }

        _swipeRefreshLayout.setColorSchemeColors(Session.getTintColor());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupMessagesView();

        // Setup loading for View
        loadMessagesFromScratch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(_messageFolder == MessageService.MessageFolder.SENT) {
            // Unregister send message broadcast
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_sentMessagebroadcastReceiver);
        }
    }

    /**
     * Loads the most recent messages for the current user.
     */
    public void loadMessagesFromScratch() {
        // Reset the view.
        _messagesView.resetStatus();

        _loadGeneration++;
        _loadInProgress = true;

        MessageService.loadMessages(null, null, _messageFolder, new MessageService.IOnMessagesLoadListener() {
            @Override
            public void onMessagesLoaded(ObjectList<Message> messages, List<IncrementalLoadingTracker> nextLoadings, List<OrganizationInfo> failedOrgs) {
                _messages.clear();
                _failedOrgsForMessages.clear();

                if (failedOrgs != null && !failedOrgs.isEmpty()) {
                    _failedOrgsForMessages.addAll(failedOrgs);
                }

                postLoadProcess(messages, nextLoadings);

                // Keep loading if it is possible and necessary.  This fixes the scenario where the user may delete a large
                // number of messages and, once it's done loading, the list does not fill the entire screen.
                if (needLoadMore()) {
                    loadMore();
                }
            }

            @Override
            public void onMessagesNotLoaded(CallInformation callInformation) {
                // Set call to false, show a server error and close the activity once it is dismissed
                _loadInProgress = false;

                DialogUtil.showOkDialog(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogUtil.IOnOneButtonClickListener() {
                    @Override
                    public void onOkClick(DialogInterface dialog, int button) {

                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
            }
        });

    }

    /**
     * Checks to see if the _loadMore flag is set to true and checks to see
     * if the number of messages in the list is less than NUM_MESSAGES_TO_LOAD to determine
     * if we need to continue loading messages.
     *
     * @return True if the logic determines that we do need to load more; false otherwise.
     */
    private boolean needLoadMore() {
        return _loadMore && _messages.size() < NUM_MESSAGES_TO_LOAD;
    }

    /**
     * Shows the community health data source banner if some organizations failed to load, setting its
     * visibility, text and click action.
     */
    private void refreshH2GBanner() {
        // Hide the banner and return if failed orgs are empty
        if (_failedOrgsForMessages.isEmpty()) {
            _h2gErrorContainer.setVisibility(View.GONE);
            return;
        }

        // Otherwise update the H2G banner and set the container to visible
        _h2gErrorContainer.setVisibility(View.VISIBLE);
        _h2gErrorBanner.setText(getString(R.string.wp_community_msg_error));
        _h2gErrorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String popupTitle = getString(R.string.wp_community_msg_popup_title);
                CommunityDataSourceFragment popup =
                        CommunityDataSourceFragment.newInstance(_failedOrgsForMessages, popupTitle);
                popup.show(getActivity().getFragmentManager(), "OrganizationInfoPopup");
            }
        });

        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            _h2gErrorBanner.setGravity(Gravity.END);
            _h2gErrorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Unless a load is already in progress or there is nothing more, requests the next set of messages from the requested location.
     */
    private void loadMore() {
        // Return if load is currently in progress or the last page is already loaded.
        if(_loadInProgress || !_loadMore) return;

        _loadInProgress = true;
        final int generation = _loadGeneration;

        MessageService.loadMessages(_nextMessage, _nextMessagesFromCommunity, _messageFolder, new MessageService.IOnMessagesLoadListener() {
            @Override
            public void onMessagesLoaded(ObjectList<Message> messages, List<IncrementalLoadingTracker> nextLoadings, List<OrganizationInfo> failedOrgs) {
                // Ignore results of a request superseded by a reload
                if (generation != _loadGeneration) return;

                // Remove progress cell and append list of messages
                Message oldLast = _messages.get(_messages.size() - 1);
                // Get last message to see if we need to remove progress cell
                if (oldLast == null) {
                    _messages.remove(_messages.size() - 1);
                }

                _failedOrgsForMessages.clear();
                if (failedOrgs != null && !failedOrgs.isEmpty()) {
                    _failedOrgsForMessages.addAll(failedOrgs);
                }

                postLoadProcess(messages, nextLoadings);

                // Once we finish loading more messages, check again whether we need to load more.
                if (needLoadMore()) {
                    loadMore();
                }
            }

            @Override
            public void onMessagesNotLoaded(CallInformation error) {
                // Ignore results of a request superseded by a reload
                if (generation != _loadGeneration) return;

                // Display server error and set call to false
                UiUtil.showServerError(_messagesView);
                _loadInProgress = false;
            }
        });
    }

    /**
     * Appends the loaded messages, updates the paging state and refreshes the view.
     */
    private void postLoadProcess(ObjectList<Message> messages, List<IncrementalLoadingTracker> nextLoadings) {
        // Assign folder value to the messages
        for(Message m : messages.getObjectList()) {
            m.setFolder(_messageFolder);
        }

        _messages.addAll(messages.getObjectList());

        // Use the community paging info when H2G is enabled, otherwise the single position info
        if(Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            _nextMessagesFromCommunity.clear();
            _nextMessagesFromCommunity.addAll(nextLoadings);

            _container.setNextMessagesFromCommunity(_nextMessagesFromCommunity);

            _loadMore = Boolean.valueOf((String)messages.getExtraElements().get(".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS"));
        }
        else {
            _nextMessage = (String)messages.getExtraElements().get("PositionInfo");
            _container.setNextMessage(_nextMessage);

            _loadMore = Boolean.valueOf((String)messages.getExtraElements().get("LoadMore"));
        }

        _container.setLoadMore(_loadMore);

        // Add a trailing cell if there are more messages to load or if composing is enabled
        if (_loadMore || Session.isFeatureEnabled("MEDICALADVICE")) {
            _messages.add(null);
        }

        _adapter.notifyDataSetChanged();

        _loadInProgress = false;

        displayData();
    }

    /**
     * Updates the view for the loaded messages, showing either the list or the empty text.
     * This should be called from the main thread only!
     */
    protected void displayData() {
        // Remove the loader, stop refreshing
        _loader.setVisibility(View.GONE);
        _swipeRefreshLayout.setRefreshing(false);

        // If the list of messages is empty, display the empty text.
        if (isDataEmpty()) {
            _swipeRefreshLayout.setVisibility(View.GONE);
            _emptyView.setVisibility(View.VISIBLE);
        } else {
            _emptyView.setVisibility(View.GONE);
            _swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        // Refresh the community data banner
        refreshH2GBanner();
    }

    /**
     * Returns true if the data is empty; returns false otherwise.
     *
     * @return true if the data is empty; false otherwise.
     */
    private boolean isDataEmpty() {
        return _messages.isEmpty() || (_messages.size() == 1 && _messages.get(0) == null);
    }

    /**
     * Sets up _messagesView based on the loaded data.
     */
    private void setupMessagesView() {
        _adapter = new MessageListAdapter(getContext(), _container, _messageFolder, new MessageService.IOnMessageSelectListener() {
            @Override
            public void onMessageSelect(Message message, View view) {
                // Verify that the user selected on a valid message.
                final FragmentActivity activity = getActivity();

                // If the selected element is not a real message in the list, do nothing
                if(!(activity instanceof MessagesActivity) || _messages.indexOf(message) < 0)
                    return;

                ((MessagesActivity)activity).showMessageDetails(_messageFolder, message, view);
            }

            @Override
            public void onMessageLongClicked(Message message, MessageViewHolder viewHolder) {
                // Verify that the user selected on a valid message.
                final FragmentActivity activity = getActivity();

                // If the selected element is not a real message in the list, do nothing
                if(!(activity instanceof MessageService.IOnDeleteCellVisibleListener) || _messages.indexOf(message) < 0)
                    return;

                ((MessageService.IOnDeleteCellVisibleListener)activity).onDeleteCellVisible(message, _messageFolder, viewHolder);
            }
        });

        // Messages view params:
        _messagesView.setAdapter(_adapter);
        _messagesView.addOnScrollToTopBottomListener(new GrowableRecyclerView.IOnScrollToTopBottomListener() {
            @Override
            public void onScrollToBottom() {
                loadMore();
            }

            @Override
            public void onTop() {
                _swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void notOnTop() {
                _swipeRefreshLayout.setEnabled(false);
            }
        });

        // Handle left and right swipes
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only message rows swipe; the trailing loading or empty row is not a message.
                return viewHolder instanceof MessageViewHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final FragmentActivity activity = getActivity();

                // Only a listening activity can show the delete cell
                if(!(activity instanceof MessageService.IOnDeleteCellVisibleListener))
                    return;

                int position = viewHolder.getAdapterPosition();
                ((MessageService.IOnDeleteCellVisibleListener)activity).onDeleteCellVisible(_messages.get(position), _messageFolder, (MessageViewHolder)viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c,
                                    RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX,
                                    float dY,
                                    int actionState,
                                    boolean isCurrentlyActive) {

                if (dX != 0) {
                    ((MessageViewHolder)viewHolder).onSwiped(dX < 0);
                }

                getDefaultUIUtil().onDraw(c,
                        recyclerView,
                        ((MessageViewHolder)viewHolder).getRoot(),
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouch = new ItemTouchHelper(callback);
        itemTouch.attachToRecyclerView(_messagesView);
    }

    /**
     * Called when task(s) have been completed for a specific message
     * @param message
     */
    public void tasksCompleted(Message message) {
        int position = _messages.indexOf(message);

        if(position >= 0) {
            _messages.get(position).setHasIncompleteTask(false);
            _adapter.notifyItemChanged(position);
        }
    }

    /**
     * Marks the message as read
     * @param message
     */
    public void markMessageAsRead(Message message) {
        // Verify that the user selected on a valid message.
        int position = _messages.indexOf(message);
        if(position >= 0) {
            _messages.get(position).setRead(true);
            _adapter.notifyItemChanged(position);
        }
    }

    /**
     * Deletes a message from the list
     * @param message
     */
    public void deletedMessage(Message message) {
        // Verify that the user selected on a valid message.
        int position = _messages.indexOf(message);
        if(position >= 0) {
            _messages.remove(position);
            _adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Retracts the delete cell from view
     * @param message
     * @param holder
     */
    public void hideDeleteCell(Message message, MessageViewHolder holder) {
        holder.bringMessageCellToFront();

        int position = _messages.indexOf(message);
        if(position >= 0) {
            _adapter.notifyItemRemoved(position);
            _adapter.notifyDataSetChanged();
        }
    }

}
