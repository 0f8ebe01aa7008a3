/*
 * Shows the patient's care team as a horizontally scrolling row of provider cards. The providers
 * and any failed community organizations are packed into the arguments Bundle by newInstance and
 * copied back into the two list fields in onCreate. onCreateView builds one animated, clickable
 * card per provider; a click opens the provider detail dialog. When the H2G feature is on, an
 * error icon lists the organizations whose care team data could not be loaded.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A fragment for displaying the care team list.
 *
 */
public class PatientCareTeamFragment extends MyChartFragment {
    /**
     * Bundle keys shared by newInstance, which writes the lists, and onCreate, which reads them
     * back, so both sides must use the same constants.
     */
    private static final String ARG_CARETEAM    = ".springboard.WPPatientCareTeamFragment#_careTeam";
    private static final String ARG_FAILEDORGS  = ".springboard.WPPatientCareTeamFragment#_failedOrgs";

    public static final String TAG_FRAGMENT_PROVIDER_DETAIL = ".springboard.WPPatientCareTeamFragment#providerDetailFragment";

    /**
     * Filled once from the arguments in onCreate and read by onCreateView to build one card per
     * entry, in list order.
     */
    private final ArrayList<Provider> _careTeam = new ArrayList<>(4);
    private final List<OrganizationInfo> _failedOrgsForCareTeam = new ArrayList<>();

    /**
     * Both collections are copied into ArrayLists because putParcelableArrayList only accepts an
     * ArrayList. The ArrayList copy constructor throws on null, so failedOrgs must be non-null
     * even when it is empty.
     */
    public static PatientCareTeamFragment newInstance(@NonNull Collection<Provider> careTeam, List<OrganizationInfo> failedOrgs) {
        PatientCareTeamFragment f       = new PatientCareTeamFragment();
        Bundle                  args    = new Bundle();
        ArrayList<Provider> careTeamArray = new ArrayList<>(careTeam);
        ArrayList<OrganizationInfo> failedOrgsArray = new ArrayList<>(failedOrgs);
        args.putParcelableArrayList(ARG_CARETEAM, careTeamArray);
        args.putParcelableArrayList(ARG_FAILEDORGS, failedOrgsArray);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only read while the care team list is still empty, so the same providers
        // are never appended a second time.
        if (_careTeam.isEmpty()) {
            Bundle args = getArguments();
            if (args != null) {
                ArrayList<Provider> careTeamArray = args.getParcelableArrayList(ARG_CARETEAM);
                List<OrganizationInfo> failedOrgsArray = args.getParcelableArrayList(ARG_FAILEDORGS);
                _careTeam.addAll(careTeamArray);
                // Cleared before refilling so that only the organizations from the arguments
                // remain, and only when that list has entries.
                _failedOrgsForCareTeam.clear();
                if (failedOrgsArray != null && failedOrgsArray.size() > 0) {
                    _failedOrgsForCareTeam.addAll(failedOrgsArray);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle state){
        // With no logged-in session the fragment returns no view at all, so nothing is shown.
        if (!GenericUtil.isLoggedIn()) {
            return null;
        }
        // Grab what we need.
        View  root  = inf.inflate(
                R.layout.wp_spr_patient_providers_fragment,
                container,
                false);
        final LinearLayout             panel = root.findViewById(R.id.wp_fragment_pt_providers_root);
        final HorizontalScrollView     scroll = root.findViewById(R.id.wp_fragment_pt_providers_scroll);
        TextView title = root.findViewById(R.id.wp_fragment_pt_providers_title);
        title.setTextColor(Session.getSecondaryHeaderTextColor());
        title.setBackgroundColor(Session.getBackgroundColor());

        // If H2G is enabled we need to display an error icon indicating that some of the care team providers may not be listed.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            setupH2GErrorIcon(root);
        }

        int careTeamCount = _careTeam.size();
        float minItemWidth = getResources().getDimension(R.dimen.wp_fragment_careteam_itemminwidth);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The full screen width in pixels is passed to UiUtil.getItemSize with the minimum item
        // width; the false flag means cards are not stretched to fill the row.
        int width = metrics.widthPixels;
        // Width is not resized to fill the full width of the view.
        float itemWidth = UiUtil.getItemSize(width, minItemWidth, careTeamCount, false);

        // Position of the current card, used only to stagger the animations.
        int i = 0;
        for (final Provider p : _careTeam) {
            // Step 1: Inflate - dig the photo and name views out
            LinearLayout row  = (LinearLayout)inf.inflate(
                        R.layout.wp_spr_patient_providers_item_fragment,
                        panel,
                        false);

            // The width is set on the inflated layout params before the row is added to the panel,
            // so every card gets the same computed width.
            row.getLayoutParams().width = Math.round(itemWidth);

            ProviderImageView photo = row.findViewById(R.id.wp_fragment_pt_providers_photo);
            photo.setProviderImage(p, p.getName());
            TextView          name  = row.findViewById(R.id.wp_fragment_pt_providers_name);
            name.setText(p.getName());

            // If the provider is external, we need to display the "external data" badge
            ImageView externalProviderIcon = row.findViewById(R.id.wp_fragment_provider_external_data_badge);
            if (p.isExternal()) {
                externalProviderIcon.setVisibility(View.VISIBLE);
            }

            // Step 2: Pop some animation magic on both the view and the name, and set their delays.
            long duration = getResources().getInteger(R.integer.wp_main_animationduration);

            Animation boop = AnimationUtils.loadAnimation(getContext(), R.anim.wp_boop);
            // Each card starts 50 ms after the one before it; the third card (i = 2) waits 100 ms,
            // so the cards pop in one after another.
            boop.setStartOffset(i * 50);
            boop.setInterpolator(new OvershootInterpolator(2f));

            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.wp_fade_in);
            fadeIn.setStartOffset(i * 50);
            fadeIn.setDuration(duration);

            Animation appear = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            appear.setDuration(duration);
            appear.setStartOffset(i * 50);

            // Passing false lets each child animation keep its own interpolator, so the overshoot
            // on the pop is not replaced by the fade's interpolator.
            AnimationSet phrase = new AnimationSet(false);
            phrase.addAnimation(boop);
            phrase.addAnimation(fadeIn);

            photo.setAnimation(phrase);
            name.setAnimation(appear);

            // The provider p is captured per row, so each card opens the detail dialog for its own
            // provider.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProviderDetailFragment.newInstance(p).show(getFragmentManager(), TAG_FRAGMENT_PROVIDER_DETAIL);
                }
            });

            panel.addView(row);

            ++i;
        }

        // Right-to-left on versions before API 19: set the layout direction of the panel to RTL
        // and scroll to the end of the panel.
        boolean rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        // Right-to-left handling only runs on right-to-left builds below API 19.
        if (rightToLeft && Build.VERSION.SDK_INT < 19) {
            panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // Posted so that it runs after layout, when the scroll view and panel widths are
            // measured.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    // When the panel is at least as wide as the scroll view, the scroll view is
                    // switched back to LTR. smoothScrollTo(panel width) then clamps to the far
                    // end, where the first RTL card sits.
                    if (scroll.getWidth() <= panel.getWidth()) {
                        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    scroll.smoothScrollTo(panel.getWidth(), 0);
                }
            });
        }

        return root;
    }

    /**
     * Sets up the error icon shown for failed community organizations.
     */
    private void setupH2GErrorIcon(View root) {
        final ImageView icon = root.findViewById(R.id.wp_pt_providers_h2g_error_icon);
        icon.setColorFilter(Session.getSecondaryHeaderTextColor());
        // The icon is only made visible and clickable when at least one organization failed;
        // otherwise it keeps the visibility set in the layout.
        if (_failedOrgsForCareTeam != null && _failedOrgsForCareTeam.size() > 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getString(R.string.wp_community_ct_popup_title);
                    CommunityDataSourceFragment popupFragment =
                            CommunityDataSourceFragment.newInstance(PatientCareTeamFragment.this._failedOrgsForCareTeam, title);
                    // Casts the context to Activity to get its fragment manager, so the host
                    // context must be an Activity.
                    popupFragment.show(((Activity) getContext()).getFragmentManager(), "OrganizationInfoPopup");
                }
            });
        }
    }
}
