/*
 * Turns a flat list, in which DummyHealthAdvisory items mark section starts, into header rows and
 * advisory rows chosen by view type. For each advisory row, bind gets a status line and its color
 * from getStatusText and builds a last-done line. It also shows a mark complete button only when
 * canMarkComplete allows it. Any status or last-done text that comes out empty hides its view. The
 * button opens the mark complete screen for a result, passing the status and last-done texts shown
 * in the row, and does so only when the context is an Activity.
 */
package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

import java.util.Date;
import java.util.List;

/**
 * Adapter for the list of health advisories: a header row for each section (the
 * {@link DummyHealthAdvisory} items) and a row for each advisory with its status, when it was last
 * done, and a button to mark it complete where the patient may do so.
 */
public class HealthAdvisoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Returned by getItemViewType and used in onCreateViewHolder to pick the row layout.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ADVISORY = 1;

    /**
     * Request code of the mark complete screen; HealthAdvisoriesActivity reloads on its result.
     */
    private static final int REQUEST_CODE_MARK_COMPLETE = 1;

    /**
     * Used for strings, colors, dimensions and the date format, and to start the mark complete
     * screen.
     */
    private final Context _context;
    /**
     * Held as passed in, not copied; each adapter position indexes straight into it.
     */
    private final List<HealthAdvisory> _advisories;

    public HealthAdvisoryListAdapter(Context context, List<HealthAdvisory> advisories) {
        _context = context;
        _advisories = advisories;
    }

    @Override
    public int getItemViewType(int position) {
        // Any DummyHealthAdvisory is a header, wherever it sits in the list.
        return _advisories.get(position) instanceof DummyHealthAdvisory ? VIEW_TYPE_HEADER : VIEW_TYPE_ADVISORY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header rows get a DummyHealthAdvisoryViewHolder, the class onBindViewHolder checks for.
        if (viewType == VIEW_TYPE_HEADER) {
            return new DummyHealthAdvisoryViewHolder(inflater.inflate(R.layout.wp_had_health_advisory_header, parent, false));
        }
        return new HealthAdvisoryViewHolder(inflater.inflate(R.layout.wp_had_health_advisory_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HealthAdvisory advisory = _advisories.get(position);
        // Only header positions get this holder, so the cast of the item to DummyHealthAdvisory
        // holds.
        if (holder instanceof DummyHealthAdvisoryViewHolder) {
            int headerResourceId = ((DummyHealthAdvisory) advisory).getHeaderResourceId();
            // A header at the very top uses the setup without extra spacing.
            if (position == 0) {
                ((DummyHealthAdvisoryViewHolder) holder).setup(headerResourceId);
            } else {
                // Later sections are set apart from the rows above them.
                int topPadding = _context.getResources().getDimensionPixelSize(R.dimen.wp_healthadvisories_section_spacing);
                ((DummyHealthAdvisoryViewHolder) holder).setup(headerResourceId, topPadding);
            }
        } else {
            ((HealthAdvisoryViewHolder) holder).bind(advisory);
        }
    }

    @Override
    public int getItemCount() {
        return _advisories.size();
    }

    /**
     * Gets the status line of an advisory, e.g. "Overdue since Mar 1, 2018", and its color
     * resource in colorResId[0].
     */
    private String getStatusText(HealthAdvisory advisory, int[] colorResId) {
        HealthAdvisory.Status status = advisory.getStatus();
        String dueDateOverride = advisory.getDueDateOverride();
        // For Overdue or Due with a non-blank override, the override replaces the dated text. The
        // literal "<blank>", in any case, gives "", which bind turns into a hidden status view.
        if (status != HealthAdvisory.Status.Pending && !StringUtils.isNullOrWhiteSpace(dueDateOverride)
                && (status == HealthAdvisory.Status.Overdue || status == HealthAdvisory.Status.Due)) {
            colorResId[0] = status == HealthAdvisory.Status.Overdue ? R.color.wp_HealthAdvisory_Overdue : R.color.wp_HealthAdvisory_Due;
            return dueDateOverride.equalsIgnoreCase("<blank>") ? "" : dueDateOverride;
        }

        // Each status sets its color and, through getDatedText, gives a dated text when its date
        // exists and a fallback otherwise. Due has fallback 0, so a Due advisory with no date
        // shows no status line.
        switch (status) {
            case Overdue:
                colorResId[0] = R.color.wp_HealthAdvisory_Overdue;
                return getDatedText(advisory.getDueDate(), R.string.wp_todo_healthAdvisory_overdue_since, R.string.wp_todo_healthAdvisory_not_due_yet);
            case Due:
                colorResId[0] = R.color.wp_HealthAdvisory_Due;
                return getDatedText(advisory.getDueDate(), R.string.wp_todo_healthAdvisory_due_since, 0);
            case DueSoon:
                colorResId[0] = R.color.wp_HealthAdvisory_DueSoon;
                return getDatedText(advisory.getDueDate(), R.string.wp_todo_healthAdvisory_due_on, R.string.wp_todo_healthAdvisory_due_soon);
            case Postponed:
                colorResId[0] = R.color.wp_HealthAdvisory_Postponed;
                return getDatedText(advisory.getPostponedDate(), R.string.wp_todo_healthAdvisory_postponed_until, R.string.wp_todo_healthAdvisory_postponed);
            case NotDue:
                colorResId[0] = R.color.wp_HealthAdvisory_NotDue;
                return getDatedText(advisory.getDueDate(), R.string.wp_todo_healthAdvisory_not_due_until, R.string.wp_todo_healthAdvisory_not_due);
            case Addressed:
                colorResId[0] = R.color.wp_HealthAdvisory_Addressed;
                return getDatedText(advisory.getLastDoneDate(), R.string.wp_todo_healthAdvisory_addressed_on, R.string.wp_todo_healthAdvisory_addressed);
            case Completed:
                colorResId[0] = R.color.wp_HealthAdvisory_Completed;
                return getDatedText(advisory.getLastDoneDate(), R.string.wp_todo_healthAdvisory_completed_on, R.string.wp_todo_healthAdvisory_completed);
            // Both statuses share one undated text and color.
            case AgedOut:
            case Excluded:
                colorResId[0] = R.color.wp_HealthAdvisory_NeverDue;
                return _context.getString(R.string.wp_todo_healthAdvisory_not_due);
            case Pending:
                colorResId[0] = R.color.wp_HealthAdvisory_Completed;
                // Without update info there is no entered date, so the undated pending text is
                // used.
                Date enteredDate = advisory.getUpdateInfo() != null ? advisory.getUpdateInfo().getEnteredDateISO() : null;
                return getDatedText(enteredDate, R.string.wp_todo_healthAdvisory_last_submitted, R.string.wp_todo_healthAdvisory_pending_update);
            default:
                // Unlisted statuses show the server's own status text, or nothing when it is null.
                colorResId[0] = R.color.wp_HealthAdvisory_Unknown;
                return advisory.getStatusText() != null ? advisory.getStatusText() : "";
        }
    }

    /**
     * Formats the text with the date, or gives the undated text (0 for none) when there is no date.
     */
    private String getDatedText(Date date, int datedTextResId, int undatedTextResId) {
        // With a date, the dated resource is filled with the medium-format date. Without one, the
        // undated resource is used, or "" when it is 0.
        if (date != null) {
            return _context.getString(datedTextResId, formatDate(date));
        }
        return undatedTextResId != 0 ? _context.getString(undatedTextResId) : "";
    }

    private String formatDate(Date date) {
        // Android's medium date format follows the device's locale and date settings.
        return DateFormat.getMediumDateFormat(_context).format(date);
    }

    /**
     * Whether the patient may mark the advisory complete: the server allows it for the topic and
     * the organization and the patient have the feature.
     */
    private static boolean canMarkComplete(HealthAdvisory advisory) {
        // The null check comes first so canMarkAsComplete is never called on missing update info.
        // All five conditions must hold.
        return advisory.getUpdateInfo() != null
                && advisory.getUpdateInfo().canMarkAsComplete()
                && advisory.getStatus() != HealthAdvisory.Status.Pending
                && Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE)
                && Session.isFeatureEnabled("HMMARKASCOMPLETE");
    }

    /**
     * Row of one health advisory.
     */
    private class HealthAdvisoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder and reused as the row is recycled for other advisories.
         */
        private final TextView _name;
        private final TextView _status;
        private final TextView _lastDone;
        private final Button _markComplete;

        HealthAdvisoryViewHolder(View itemView) {
            super(itemView);
            _name = (TextView) itemView.findViewById(R.id.wp_HealthAdvisories_Name);
            _status = (TextView) itemView.findViewById(R.id.wp_HealthAdvisories_Status);
            _lastDone = (TextView) itemView.findViewById(R.id.wp_HealthAdvisories_LastDone);
            _markComplete = (Button) itemView.findViewById(R.id.wp_HealthAdvisories_MarkComplete);
        }

        void bind(final HealthAdvisory advisory) {
            _name.setText(advisory.getName());

            // Only a starting value: getStatusText overwrites it on every path.
            int[] colorResId = {R.color.wp_HealthAdvisory_Unknown};
            // Final because the click listener below also passes it to the mark complete screen.
            final String statusText = getStatusText(advisory, colorResId);
            _status.setText(statusText);
            _status.setTextColor(_context.getResources().getColor(colorResId[0]));
            _status.setVisibility(StringUtils.isNullOrWhiteSpace(statusText) ? View.GONE : View.VISIBLE);

            HealthAdvisory.Status status = advisory.getStatus();
            final String lastDoneText;
            // Addressed and Completed already show the last-done date in their status line, so the
            // separate line is left empty for them.
            if (advisory.getLastDoneDate() != null && status != HealthAdvisory.Status.Addressed && status != HealthAdvisory.Status.Completed) {
                lastDoneText = _context.getString(R.string.wp_todo_healthAdvisory_last_done_on, formatDate(advisory.getLastDoneDate()));
            } else {
                lastDoneText = "";
            }
            _lastDone.setText(lastDoneText);
            _lastDone.setVisibility(lastDoneText.isEmpty() ? View.GONE : View.VISIBLE);

            // Both branches set visibility and the listener, so a recycled row never keeps the
            // button or click action of an earlier advisory.
            if (canMarkComplete(advisory)) {
                _markComplete.setVisibility(View.VISIBLE);
                _markComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = HealthAdvisoryMarkCompleteActivity.makeIntent(_context, advisory.getTopicId(), statusText,
                                lastDoneText, advisory.getName());
                        // With a non-Activity context, the click does nothing.
                        if (_context instanceof Activity) {
                            ((Activity) _context).startActivityForResult(intent, REQUEST_CODE_MARK_COMPLETE);
                        }
                    }
                });
            } else {
                _markComplete.setVisibility(View.GONE);
                _markComplete.setOnClickListener(null);
            }
        }
    }
}
