/*
 * A clickable header for one section of the test detail list, showing an optional abnormal icon
 * and the section name. Taps anywhere on the header go through sectionClicked to a delegate held
 * by a WeakReference, so the header does not keep that delegate alive. With no delegate, or one
 * already collected, a tap does nothing. The populate forms take plain text (styled as a callout
 * in the secondary header color), spannable text (keeping the current appearance), or copy the
 * icon visibility and text from another header.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;

/**
 * 
 * Value view for section headers in the TestDetail view
 *
 */

public class TestResultDetailSectionHeader extends LinearLayout
{
    private ImageView _abnormalIcon;
    private TextView _sectionName;
    private WeakReference<ITestResultDetailSectionNavigation> _delegate;

    public TestResultDetailSectionHeader(Context context, ITestResultDetailSectionNavigation delegate)
    {
        // Chaining to this(context) runs commonInit first, so the views and click listener exist
        // before the delegate is stored.
        this(context);

        // A null delegate leaves the reference unset, while setDelegate(null) wraps null;
        // sectionClicked ignores both cases.
        if(delegate != null)
        {
            _delegate = new WeakReference<>(delegate);
        }
    }

    public TestResultDetailSectionHeader(Context context)
    {
        super(context);
        commonInit();
    }

    public TestResultDetailSectionHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private  void commonInit()
    {
        View layout = View.inflate(getContext(), getLayoutId(), this);
        _abnormalIcon = (ImageView)layout.findViewById(R.id.wp_testdetail_abnormal_icon);
        _sectionName = (TextView)layout.findViewById(R.id.wp_testdetail_section_name);

        // The listener is set on the whole header, not only the name text.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sectionClicked();
            }
        });
    }

    public void setDelegate(ITestResultDetailSectionNavigation delegate)
    {
        _delegate = new WeakReference<>(delegate);
    }

    public void populate(CharSequence sectionName, boolean includeAbnormalIcon)
    {
        // The icon is only hidden here, never made visible, so passing true keeps whatever
        // visibility the icon already has.
        if (!includeAbnormalIcon) {
            _abnormalIcon.setVisibility(GONE);
        }

        // The style is applied before the color so that any color in the style does not replace
        // the session color.
        _sectionName.setTextAppearance(getContext(), R.style.WP_Text_Callout_Header);
        _sectionName.setTextColor(Session.getSecondaryHeaderTextColor());
        _sectionName.setText(sectionName);
    }

    public void populate(SpannableStringBuilder text, boolean includeAbnormalIcon)
    {
        if (!includeAbnormalIcon) {
            _abnormalIcon.setVisibility(GONE);
        }
        // No style or color is applied here; the spans in the text carry the formatting, and the
        // spannable buffer keeps them.
        _sectionName.setText(text, TextView.BufferType.SPANNABLE);
    }

    public void populate(TestResultDetailSectionHeader sectionHeader) {
        // The raw visibility value is copied, so a GONE icon on the source header is also GONE
        // here.
        _abnormalIcon.setVisibility(sectionHeader.getAbnormalVisibility());
        _sectionName.setText(sectionHeader.getSectionName());
    }

    public void setMaxLines(int maxLines) {
        _sectionName.setMaxLines(maxLines);
    }

    private void sectionClicked()
    {
        if (_delegate != null)
        {
            // The delegate is weakly held and may already be gone
            ITestResultDetailSectionNavigation delegate = _delegate.get();
            if (delegate != null)
            {
                // The header passes itself so the delegate can tell which section was tapped.
                delegate.sectionClicked(this);
            }
        }
    }

    private int getLayoutId()
    {
        return R.layout.wp_tes_test_detail_section_header;
    }

    public CharSequence getSectionName() {
        // This getter and getAbnormalVisibility are what populate(TestResultDetailSectionHeader)
        // reads from the source header.
        return _sectionName.getText();
    }

    public int getAbnormalVisibility() {
        return _abnormalIcon.getVisibility();
    }

}
