package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are scheduling tickets.
 */
public interface IWPSchedulingTicketAlert extends IWPAlert {
}
