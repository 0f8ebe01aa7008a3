package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * Holds a message list with its paging state, shared between the list fragment and its adapter.
 * The message list is kept by reference, so changes the fragment makes to it show in the adapter.
 */
class MessageContainer
{
    private final List<Message> _messages;
    private String _nextMessage;
    private boolean _loadMore;
    private List<IncrementalLoadingTracker> _nextMessagesFromCommunity;

    /**
     * @param messages The live message list; a trailing null stands for the loading or empty row.
     * @param nextMessage The position to load the next page from (classic paging).
     * @param loadMore Whether more messages can be loaded.
     * @param nextMessagesFromCommunity The per-organization trackers to load the next page from.
     */
    MessageContainer(List<Message> messages, String nextMessage, boolean loadMore, List<IncrementalLoadingTracker> nextMessagesFromCommunity)
    {
        _messages = messages;
        _nextMessage = nextMessage;
        _loadMore = loadMore;
        _nextMessagesFromCommunity = nextMessagesFromCommunity;
    }

    List<Message> getMessages()
    {
        return _messages;
    }

    boolean isLoadMore()
    {
        return _loadMore;
    }

    void setLoadMore(boolean loadMore)
    {
        _loadMore = loadMore;
    }

    void setNextMessage(String nextMessage)
    {
        _nextMessage = nextMessage;
    }

    void setNextMessagesFromCommunity(List<IncrementalLoadingTracker> nextMessagesFromCommunity)
    {
        _nextMessagesFromCommunity = nextMessagesFromCommunity;
    }
}
