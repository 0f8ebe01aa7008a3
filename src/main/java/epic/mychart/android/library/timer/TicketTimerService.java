package epic.mychart.android.library.timer;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.IAsyncListener;

/**
 * Keeps the login ticket alive while the user is active.
 */
final class TicketTimerService {

    /**
     * The authenticated call made only to keep the ticket alive. Like every authenticated call,
     * its response may carry a new ticket in the X-Epic-Authenticator header, which replaces the
     * one in the session.
     */
    private static final String KEEP_ALIVE_SERVICE = "keepAlive";

    private TicketTimerService() { }

    /**
     * Makes an authenticated call in the background, then tells the listener. The listener is told
     * on failure too, so that a later refresh can be requested.
     *
     * @param listener Told when the call has ended.
     */
    static void refreshTicket(final TicketTimer.IOnTicketRefreshListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                listener.onTicketRefreshed();
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                listener.onTicketRefreshed();
            }
        });
        // Nothing is sent without a ticket or while logging out.
        task.setRequiresTicket(true);
        task.get(KEEP_ALIVE_SERVICE, CustomAsyncTask.NO_PATIENT_INDEX);
    }
}
