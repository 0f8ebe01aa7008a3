/*
 * Binds each TestResultHeader to one list row: the constructor hands the row layout to
 * ListItemAdapter, getHolder supplies the row's view references, and setViewFromHolder fills them
 * from the header. Every view is set on each bind, including empty text and hidden states, so a
 * reused row never keeps values from its previous header. setExternalDataIcon runs last in both
 * branches and places the external-data badge according to whether a provider photo was just
 * shown.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * List adapter for test results
 */
public final class TestResultListAdapter extends ListItemAdapter<TestResultHeader> {

    public TestResultListAdapter(Context context, List<TestResultHeader> list) {
        super(context, R.layout.wp_tes_test_results_list_item, list);
    }

    @Override
    protected Object getHolder(View view) {
        // The holder is read back from the row's tag; when no holder is there, one is built by
        // looking up each child view of the row layout by id.
        TestResultViewHolder holder = (TestResultViewHolder) view.getTag();

        if (holder == null) {
            holder = new TestResultViewHolder();
            holder._unreadIndicator = view.findViewById(R.id.wp_testresultslistitem_read);
            holder._resultName = (TextView) view.findViewById(R.id.wp_testresultslistitem_title);
            holder._abnormalIcon = (ImageView) view.findViewById(R.id.wp_testresultslistitem_abnormal);
            holder._orderingProvider = (TextView) view.findViewById(R.id.wp_testresultslistitem_subtitle);
            holder._resultDate = (TextView) view.findViewById(R.id.wp_testresultslistitem_date);
            holder._previewProviderImage = (ProviderImageView) view.findViewById(R.id.wp_testresultslistitem_photo);
            holder._previewText = (TextView) view.findViewById(R.id.wp_testresultslistitem_previewbody);
            holder._externalDataIcon = (ImageView) view.findViewById(R.id.wp_external_data_icon);
            holder._externalDataIconOnPhoto = (ImageView) view.findViewById(R.id.wp_external_data_icon_on_photo);
        }

        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, TestResultHeader header, Object holder, Context context) {
        TestResultViewHolder testResultViewHolder = (TestResultViewHolder) holder;

        testResultViewHolder._resultName.setText(header.getName());
        if (!StringUtils.isNullOrWhiteSpace(header.getOrderedBy())) {
            testResultViewHolder._orderingProvider.setText(header.getOrderedBy());
        } else {
            // A blank or whitespace-only ordering provider falls back to a localized placeholder
            // instead of leaving the subtitle empty.
            testResultViewHolder._orderingProvider.setText(context.getString(R.string.wp_testresults_no_ordering_provider));
        }
        if (header.getResultDate() != null) {
            testResultViewHolder._resultDate.setText(DateUtil.dateToString(this.context, header.getResultDate()));
        } else {
            // The date is cleared rather than left alone so that a reused row does not show
            // another result's date.
            testResultViewHolder._resultDate.setText("");
        }
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
        // result is abnormal.
        testResultViewHolder._abnormalIcon.setVisibility(header.getIsAbnormal() ? View.VISIBLE : View.INVISIBLE);

        // The unread indicator is the inverse of the read flag: visible only while the result has
        // not been read.
        testResultViewHolder._unreadIndicator.setVisibility(!header.getRead() ? View.VISIBLE : View.INVISIBLE);

        // Check to see if we want to show the preview text and image
        // No preview text if details should be hidden
        // No preview text if results have been viewed
        // No preview text for results from external organizations
        if (Session.isFeatureEnabled("LABDETAILS") &&
                !StringUtils.isNullOrWhiteSpace(header.getPreviewBody()) &&
                !header.shouldHideDetails() &&
                !header.getRead() &&
                !header.getOrganization().isExternal()) {
            // We have a preview, so show that
            testResultViewHolder._previewText.setText(header.getPreviewBody());
            testResultViewHolder._previewText.setVisibility(View.VISIBLE);
            // True only when a provider photo is shown, so the external-data badge can be placed
            // over the photo instead of standing alone.
            boolean isDataOnPhotoProviderImage;
            // The photo needs a non-blank preview name; without one the image is set to GONE and
            // takes no space beside the preview text.
            if (!StringUtils.isNullOrWhiteSpace(header.getPreviewName())) {
                isDataOnPhotoProviderImage = true;
                testResultViewHolder._previewProviderImage.setVisibility(View.VISIBLE);
                testResultViewHolder._previewProviderImage.setProviderImage(header, header.getPreviewName());
            } else {
                isDataOnPhotoProviderImage= false;
                testResultViewHolder._previewProviderImage.setVisibility(View.GONE);
            }
            setExternalDataIcon(testResultViewHolder, header.getOrganization().isExternal(), isDataOnPhotoProviderImage);
        } else {
            // Explicitly hide the preview parts in case the view is being recycled
            testResultViewHolder._previewText.setText("");
            testResultViewHolder._previewText.setVisibility(View.GONE);
            testResultViewHolder._previewProviderImage.setVisibility(View.GONE);
            // No photo is shown in this branch, so the badge can only appear in its standalone
            // position.
            setExternalDataIcon(testResultViewHolder, header.getOrganization().isExternal(), false);
        }
    }

    /**
     * At most one of the two badge views is visible: for external data the badge goes on the photo
     * when one is shown, otherwise in the standalone slot; for non-external data both are GONE.
     */
    private static void setExternalDataIcon(TestResultViewHolder viewHolder, Boolean isExternal, boolean isDataOnPhotoProviderImage) {
        if (isExternal) {
            if (isDataOnPhotoProviderImage) {
                viewHolder._externalDataIcon.setVisibility(View.GONE);
                viewHolder._externalDataIconOnPhoto.setVisibility(View.VISIBLE);
            } else {
                viewHolder._externalDataIcon.setVisibility(View.VISIBLE);
                viewHolder._externalDataIconOnPhoto.setVisibility(View.GONE);
            }
        } else {
            viewHolder._externalDataIcon.setVisibility(View.GONE);
            viewHolder._externalDataIconOnPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's child views so a bind sets them directly instead of searching the view tree
     * each time.
     */
    private class TestResultViewHolder {
        private View _unreadIndicator;
        private TextView _resultName;
        private ImageView _abnormalIcon;
        private TextView _orderingProvider;
        private TextView _resultDate;
        private TextView _previewText;
        private ProviderImageView _previewProviderImage;
        private ImageView _externalDataIcon;
        private ImageView _externalDataIconOnPhoto;
    }
}
