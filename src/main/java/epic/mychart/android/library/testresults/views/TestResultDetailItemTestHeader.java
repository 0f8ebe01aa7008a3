/*
 * Shows the general information of one test result: its name, who ordered it, collection details,
 * the result date and, for external data, the source organization. commonInit inflates the header
 * layout, caches its views and colors the name with the session's primary header color. populate
 * fills each line and hides those with no data. The received-from line and the external icon
 * appear only when the organization is external and has a name.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultDisplayManager;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * 
 * View for list item in TestResultDetail that represents the general information about 
 * an exam. External, Exam Name, Ordered By, Collection, Resulted On
 *
 */

public class TestResultDetailItemTestHeader extends LinearLayout
{
    private TextView _name;
    private TextView _orderedBy;
    private TextView _collectionInfo;
    private TextView _resultedOn;
    private TextView _receivedFrom;
    private ImageView _externalIcon;

    public TestResultDetailItemTestHeader(Context context)
    {
        super(context);
        commonInit(context);
    }

    public TestResultDetailItemTestHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit(context);
    }

    private  void commonInit(Context context)
    {
        View layout = View.inflate(context, getItemLayoutId(), this);
        _name = (TextView)layout.findViewById(R.id.wp_testdetail_name);
        // The color comes from Session at construction time, before any data is populated.
        _name.setTextColor(Session.getPrimaryHeaderTextColor());
        _orderedBy = (TextView)layout.findViewById(R.id.wp_testdetail_ordered_by);
        _collectionInfo = (TextView)layout.findViewById(R.id.wp_testdetail_collection_info);
        _resultedOn = (TextView)layout.findViewById(R.id.wp_testdetail_resulted_on);
        _receivedFrom = (TextView)layout.findViewById(R.id.wp_testdetail_received_from);

        _externalIcon = (ImageView)layout.findViewById(R.id.wp_external_data_icon);
    }

    public void populate(TestResultDetail testResultDetail)
    {
        // Test Result name
        _name.setText(testResultDetail.getName());

        // Ordered By information
        if (!StringUtils.isNullOrWhiteSpace(testResultDetail.getOrderedBy()))
        {
            // The provider is inserted into a string resource as a format argument. A null or
            // blank provider hides the line instead.
            _orderedBy.setText(getContext().getString(R.string.wp_testdetail_orderedby, testResultDetail.getOrderedBy()));
        }
        else
        {
            _orderedBy.setVisibility(GONE);
        }

        // Collection Information
        String collectionInfo = TestResultDisplayManager.getCollectionInformation(getContext(), testResultDetail);
        // The collection text is assembled by the display manager, and a blank result hides the
        // line.
        if (!StringUtils.isNullOrWhiteSpace(collectionInfo)) {
            _collectionInfo.setText(collectionInfo);
        } else
        {
            _collectionInfo.setVisibility(GONE);
        }

        // Result Date
        if (testResultDetail.getResultDate() != null) {
            // The date is formatted by DateUtil and then inserted into the resulted-on resource
            // string. A null date hides the line.
            _resultedOn.setText(getContext().getString(
                R.string.wp_testdetail_resultedon, DateUtil.dateToString(getContext(), testResultDetail.getResultDate())));
        } else
        {
            _resultedOn.setVisibility(GONE);
        }

        // External icon
        if (testResultDetail.getOrganization().isExternal() &&
                !StringUtils.isNullOrWhiteSpace(testResultDetail.getOrganization().getOrganizationName())) {
            // getOrganization() is dereferenced without a null check, so the detail must always
            // carry an organization. Both conditions are required: an external organization with a
            // blank name is treated like an internal one.
            _receivedFrom.setText(testResultDetail.getOrganization().getOrganizationName());
        } else
        {
            // The icon and the name are hidden together, so the icon never shows without a source
            // name.
            _receivedFrom.setVisibility(GONE);
            _externalIcon.setVisibility(GONE);
        }
    }

    private int getItemLayoutId()
    {
        return R.layout.wp_tes_test_detail_item_header;
    }
}
