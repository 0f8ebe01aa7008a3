/*
 * Shows a static onboarding screen built only from resources and intent extras: a title and
 * optional subtitle picked by string resource IDs, an intro image shown at half size, and a grid
 * of feature tiles each with an icon and a name. makeIntent writes the two extras that
 * setupBasicLayout reads. setupBasicLayout then builds the title image and the tile grid. Nothing
 * is loaded or saved across restarts. displayData only clears onboarding alerts when the
 * account-management feature is unavailable.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThisDevice;

public class CommunityOnboardingActivity extends TitledMyChartActivity
{
    /**
     * Assigned in setupFeatureGrid and used there as the inflation parent in createFeatureItem, so
     * it must be set before any tile is created.
     */
    private SmartGridLayout _gridLayout = null;

    /**
     * Sets the tiles and their order in the grid, six in all; each entry supplies its own icon and
     * display name.
     */
    private final BaseFeatureType[] H2G_ENABLED_FEATURES = new BaseFeatureType[]
    {
        BaseFeatureType.TEST_RESULTS_LIST,
        BaseFeatureType.MESSAGES_LIST,
        BaseFeatureType.APPOINTMENTS_LIST,
        BaseFeatureType.MEDICATIONS_LIST,
        BaseFeatureType.HEALTH_SUMMARY,
        BaseFeatureType.CARE_TEAM
    };

    @Override
    protected int layoutID()
    {
        return R.layout.wp_community_onboarding;
    }

    @Override
    protected void setupBasicLayout()
    {
        // The extras are the ones written by makeIntent; both keys here must match the keys used
        // there.
        Bundle extras = getIntent().getExtras();
        // A subtitle of 0 means none, so the subtitle view keeps the visibility set in the layout;
        // a missing title extra falls back to the generic title resource.
        int subtitleTextID = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", 0);
        int titleTextID = extras.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", R.string.wp_community_onboarding_title_generic);

        if (subtitleTextID != 0)
        {
            TextView subtitleTextView = (TextView)findViewById(R.id.wp_community_onboarding_subtitle);
            subtitleTextView.setText(subtitleTextID);
            subtitleTextView.setVisibility(View.VISIBLE);
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.wp_community_onboarding_container);
        scrollView.setBackgroundColor(Session.getBackgroundColor());

        TextView titleTextView = (TextView)findViewById(R.id.wp_community_onboarding_title);
        titleTextView.setText(titleTextID);
        titleTextView.setTextColor(Session.getTintColor());

        // The bar title is cleared because the heading is shown in titleTextView instead.
        setTitle("");
        setupTitleImage();
        setupFeatureGrid();
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance)
    {
        return false;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {

    }

    @Override
    protected boolean isDataReady()
    {
        // Always ready, because there is no loading step.
        return true;
    }

    @Override
    protected void displayData()
    {
        // The onboarding alert is dismissed only when this feature is unavailable, and the
        // new-feature alert named by the H2G_ENABLED value is then recorded as read.
        if (!Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS))
        {
            CommunityUtil.dismissOnboardingAlert(this);
            ThisDevice.writeNewFeatureAlertRead(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED));
        }
    }

    @Override
    protected void doLoad()
    {

    }

    @Override
    protected boolean hasProfileImage()
    {
        return false;
    }

    /**
     * Pass 0 as subtitleTextID for no subtitle; the account-management screen's help button does
     * this with the generic title.
     */
    public static Intent makeIntent(Context context, int titleTextID, int subtitleTextID)
    {
        Intent intent = new Intent(context, CommunityOnboardingActivity.class);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", subtitleTextID);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", titleTextID);
        return intent;
    }

    private void setupFeatureGrid()
    {
        _gridLayout = (SmartGridLayout)findViewById(R.id.wp_community_onboarding_activities_item_grid);
        // The item-width dimension is rounded to whole pixels and applied as each tile's width.
        int paddingPx = Math.round(getResources().getDimension(R.dimen.wp_community_onboarding_feature_list_item_width));
        _gridLayout.setItemWidth(paddingPx);

        View itemView;
        int layoutID = R.layout.wp_community_onboarding_feature_list_item;

        for (BaseFeatureType feature : H2G_ENABLED_FEATURES)
        {
            itemView = createFeatureItem(layoutID, feature);
            _gridLayout.addView(itemView);
        }

        _gridLayout.setVisibility(View.VISIBLE);
    }

    private View createFeatureItem(int itemID, BaseFeatureType feature)
    {
        // The grid is passed as parent for layout parameters only (attach is false); the caller
        // adds the view to the grid itself.
        View listItem = LayoutInflater.from(this).inflate(itemID, _gridLayout, false);

        ImageView image = (ImageView)listItem.findViewById(R.id.wp_community_onboarding_activities_item_image);
        image.setImageDrawable(feature.getIcon(this));
        TextView itemLabelView = (TextView)listItem.findViewById(R.id.wp_community_onboarding_activities_item_label);
        itemLabelView.setText(feature.getName(this));

        return listItem;
    }

    private void setupTitleImage()
    {
        ImageView titleImageView = (ImageView) findViewById(R.id.wp_community_onboarding_introduction_image);
        Drawable drawableImage = ContextCompat.getDrawable(this, R.drawable.wp_happy_together_intro);
        drawableImage = resize(drawableImage);
        titleImageView.setImageDrawable(drawableImage);
    }

    private Drawable resize(Drawable image)
    {
        // Assumes the drawable resource yields a BitmapDrawable; any other drawable type makes
        // this cast throw ClassCastException.
        Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
        double MAX_ZOOM_OUT = .5;

        // Each side is halved and truncated, for example an 801x600 bitmap becomes 400x300; the
        // false flag below scales without filtering.
        int width = (int) (bitmap.getWidth() * MAX_ZOOM_OUT);
        int height = (int) (bitmap.getHeight() * MAX_ZOOM_OUT);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
