package epic.mychart.android.library.messages;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * Adapter class to control Recycler View that shows list of messages.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static value to represent that there is a message.
     */
    private static final int VIEW_TYPE_ITEM = 0;

    /**
     * Static value to represent that the recycler view is loading.
     */
    private static final int VIEW_TYPE_LOADING = 1;

    /**
     * Static value to represent that there is no message.
     */
    private static final int VIEW_TYPE_EMPTY = 2;

    /**
     * The {@link Context} of the app.
     */
    private Context _context;

    /**
     * Holder of all the information.
     * See {@link MessageContainer}.
     */
    private final MessageContainer _container;

    /**
     * The folder that is currently shown.
     */
    private MessageService.MessageFolder _messageFolder;

    /**
     * The callback for when a message is selected.
     */
    private MessageService.IOnMessageSelectListener _messageSelectCallback;

    /**
     * Initializes the adapter.
     *
     * @param context        The context of the app.
     * @param container      The container with all the information for this {@link RecyclerView.Adapter}.
     * @param messageFolder  The folder that we are currently looking at.
     * @param messageSelectCallback The callback for when a message is selected.
     */
    MessageListAdapter(Context context, MessageContainer container, MessageService.MessageFolder messageFolder, MessageService.IOnMessageSelectListener messageSelectCallback) {
        _context = context;
        _container = container;
        _messageSelectCallback = messageSelectCallback;
        _messageFolder = messageFolder;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        View dummyView;
        // The view type comes from getItemViewType. A null entry in the container becomes either a
        // loading row or an empty row.
        switch(viewType) {
            case VIEW_TYPE_LOADING:
                dummyView = inflater.inflate(R.layout.wp_msg_dummy_message, parent, false);
                dummyView.findViewById(R.id.wp_ProgressBar).setVisibility(View.VISIBLE);

                return new GrowableRecyclerView.LoadingViewHolder(dummyView);

            case VIEW_TYPE_ITEM:
                View v = inflater.inflate(R.layout.wp_msg_cell, parent, false);

                return new MessageViewHolder(_context, v, _messageSelectCallback, _messageFolder);
            default:
                dummyView = inflater.inflate(R.layout.wp_msg_dummy_message, parent, false);
                // The empty row is at least as tall as a bottom button and uses the session
                // background, with its spinner hidden.
                dummyView.setMinimumHeight(UiUtil.getHeightForBottomButton(_context));
                dummyView.setBackgroundColor(Session.getBackgroundColor());
                dummyView.findViewById(R.id.wp_ProgressBar).setVisibility(View.GONE);
                return new GrowableRecyclerView.EmptyViewHolder(dummyView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading and empty rows have nothing to bind. For a folder other than INBOX or SENT,
        // message cells are also left unbound.
        if (holder instanceof MessageViewHolder) {
            //get element from your dataset at this position and replace the contents of the view with that element
            if (_messageFolder == MessageService.MessageFolder.INBOX) {
                ((MessageViewHolder) holder).setupInbox(_container.getMessages().get(position));
            } else if(_messageFolder == MessageService.MessageFolder.SENT) {
                ((MessageViewHolder) holder).setupSent(_container.getMessages().get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        //return the size of your data set
        return _container.getMessages().size();
    }

    @Override
    public int getItemViewType(int position){
        // A null entry means a placeholder. It shows a spinner while more messages can be loaded
        // and an empty row otherwise.
        return _container.getMessages().get(position) != null ? VIEW_TYPE_ITEM : _container.isLoadMore() ? VIEW_TYPE_LOADING : VIEW_TYPE_EMPTY;
    }
}
