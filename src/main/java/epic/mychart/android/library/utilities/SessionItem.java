package epic.mychart.android.library.utilities;

/**
 * One value kept in the {@link Session}.
 */
final class SessionItem {

    private final Object _item;

    SessionItem(Object item) {
        _item = item;
    }

    Object getItem() {
        return _item;
    }
}
