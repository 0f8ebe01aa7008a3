package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.R;

/**
 * A section header in the list of health advisories. It is not an advisory; it only carries the
 * text of its header.
 */
public class DummyHealthAdvisory extends HealthAdvisory {
    private final int _headerResourceId;

    private DummyHealthAdvisory(int headerResourceId) {
        _headerResourceId = headerResourceId;
    }

    public static DummyHealthAdvisory getOverdueInstance() {
        return new DummyHealthAdvisory(R.string.wp_healthadvisories_header_overdue);
    }

    public static DummyHealthAdvisory getDueInstance() {
        return new DummyHealthAdvisory(R.string.wp_healthadvisories_header_due);
    }

    public static DummyHealthAdvisory getNotDueYetInstance() {
        return new DummyHealthAdvisory(R.string.wp_healthadvisories_header_notdue);
    }

    public static DummyHealthAdvisory getPendingInstance() {
        return new DummyHealthAdvisory(R.string.wp_healthadvisories_header_pending);
    }

    /**
     * Gets the string resource id of the header text.
     */
    public int getHeaderResourceId() {
        return _headerResourceId;
    }
}
