package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;

/**
 * The sticky header of the section. Is a replica of the regular header, but also presents any units
 * that are available.
 */
public class TestResultDetailSectionStickyHeader extends LinearLayout {

    private ImageView _abnormalIcon;
    private TextView _sectionName;
    private TextView _sectionUnits;

    /**
     * The delegate is held weakly, so the sticky header does not keep the navigation target alive.
     */
    private WeakReference<ITestResultDetailSectionNavigation> _delegate;

    public TestResultDetailSectionStickyHeader(Context context) {
        super(context);
        commonInit();
    }

    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * The name color is set once here from the session. The populate methods do not change it.
     */
    private void commonInit() {
        View layout = inflate(getContext(), getLayoutId(), this);
        _abnormalIcon = (ImageView)layout.findViewById(R.id.wp_testdetail_abnormal_icon);
        _sectionName = (TextView)layout.findViewById(R.id.wp_testdetail_section_name);
        _sectionUnits = (TextView)layout.findViewById(R.id.wp_testdetail_section_units);

        _sectionName.setTextColor(Session.getSecondaryHeaderTextColor());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionClicked();
            }
        });
    }

    //region Populate
    /**
     * Populates the sticky header.
     * @param sectionName The section name.
     * @param includeAbnormalIcon True when the abnormal icon should be shown.
     */
    public void populate(final String sectionName, final boolean includeAbnormalIcon) {
        // Passes null units, so the units line is hidden.
        populate(sectionName, null, includeAbnormalIcon);
    }

    /**
     * Populates the sticky header.
     * @param sectionName The section name.
     * @param sectionUnits The section units.
     * @param includeAbnormalIcon True when the abnormal icon should be shown.
     */
    public void populate(final String sectionName, final String sectionUnits, final boolean includeAbnormalIcon)
    {
        // Both branches set visibility for the icon and for the units. The same header can
        // therefore be repopulated for a different section without keeping the old state.
        if (!includeAbnormalIcon) {
            _abnormalIcon.setVisibility(GONE);
        } else {
            _abnormalIcon.setVisibility(VISIBLE);
        }

        _sectionName.setText(sectionName);
        // Null or whitespace-only units hide the units view.
        if (!StringUtils.isNullOrWhiteSpace(sectionUnits)) {
            _sectionUnits.setText(sectionUnits);
            _sectionUnits.setVisibility(VISIBLE);
        } else {
            _sectionUnits.setVisibility(GONE);
        }
    }
    //endregion Populate

    //region Callbacks
    /**
     * Setter for a callback object to receive the callbacks related to tapping on the section.
     * @param delegate The {@link ITestResultDetailSectionNavigation} object.
     */
    public void setDelegate(ITestResultDetailSectionNavigation delegate) {
        // Passing null is allowed. A tap then finds no delegate and does nothing.
        _delegate = new WeakReference<>(delegate);
    }

    /**
     * Callback when the section is tapped.
     */
    private void sectionClicked() {
        if (_delegate != null) {
            // The delegate is weakly held and may already be gone
            ITestResultDetailSectionNavigation delegate = _delegate.get();
            if (delegate != null) {
                // The sticky header passes itself, not the section header it mirrors, so the
                // delegate receives this instance.
                delegate.sectionClicked(this);
            }
        }
    }
    //endregion Callbacks

    /**
     * Getter for the layout ID.
     * @return Layout ID for the sticky header.
     */
    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_sticky_header;
    }
}
