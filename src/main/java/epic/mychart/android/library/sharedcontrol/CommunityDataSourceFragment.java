/*
 * Shows a dialog that lists organizations as community data sources, one row per organization with
 * its logo and either its name or an error message. newInstance packs the list, the title and the
 * dedup flag into the arguments Bundle. onCreate unpacks them into fields, and the framework calls
 * it before onCreateDialog, which reads those fields to build the rows. Each row's logo arrives
 * later through an asynchronous image-load callback that swaps the drawable in place.
 */
package epic.mychart.android.library.sharedcontrol;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.images.IImageLoaderListener;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to show information on the sources of data for community connect
 */
public class CommunityDataSourceFragment extends DialogFragment {

    //Tag used to identify this fragment on the screen
    public static final String ORG_INFO_POPUP = "OrganizationInfoPopup";

    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";

    private List<OrganizationInfo> _orgInfo;
    private String _title;
    private boolean _dedupDataSource;

    /**
     * Creates a new CommunityDataSource fragment to display information regarding a list of organization
     * @param orgInfoList the list of organizations to display
     * @param title the title of this fragment
     */
    public static CommunityDataSourceFragment newInstance(List<OrganizationInfo> orgInfoList, String title) {
        // Without the flag, every row is shown in the error form described in onCreateDialog.
        return newInstance(orgInfoList, title, false);
    }

    /**
     * Creates a new CommunityDataSource fragment to display information regarding a list of organization
     * @param orgInfoList the list of organizations to display
     * @param title the title of this fragment
     * @param dedupDataSource set to <code>true</code> if we need to dedup data sources by organization
     */
    public static CommunityDataSourceFragment newInstance(List<OrganizationInfo> orgInfoList, String title, boolean dedupDataSource) {
        CommunityDataSourceFragment fragment = new CommunityDataSourceFragment();
        Bundle args = new Bundle();
        // The cast needs the caller's list to really be an ArrayList of Parcelable
        // OrganizationInfo objects, or it throws ClassCastException here. Storing the data in
        // arguments rather than fields lets it survive the fragment being recreated.
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<? extends Parcelable>)orgInfoList);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the AlertDialog built below becomes the view's container
        // through setView.
        View fragmentView = inflater.inflate(R.layout.wp_community_datasource_fragment, null);
        TextView titleTextView = (TextView)fragmentView.findViewById(R.id.wp_community_datasource_title);
        titleTextView.setText(_title);
        // Initialize content listRoot
        LinearLayout contentLayout = (LinearLayout)fragmentView.findViewById(R.id.wp_community_datasource_listroot);
        // Populate the organization items inside the main contentLayout
        for (OrganizationInfo orgInfo : _orgInfo) {
            // Inflate a new view from template
            LinearLayout itemLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, contentLayout, false);
            // Passing contentLayout with attachToRoot false lets the item's XML layout params
            // resolve against the list root; the row is then added explicitly at the end of the
            // loop.
            ImageView logoImageView = (ImageView)itemLayout.findViewById(R.id.wp_community_datasource_logo);
            displayOrganizationLogo(orgInfo, logoImageView);
            TextView messageTextView = (TextView)itemLayout.findViewById(R.id.wp_community_datasource_name);
            String orgName = orgInfo.getOrganizationName();
            // Dedup mode shows only the organization name and leaves the error indicator hidden.
            // Otherwise every row is shown as a connection problem.
            if (_dedupDataSource) {
                messageTextView.setText(orgName);
            } else {
                String message = null;
                int imageId;
                ImageView errorImageView = (ImageView) itemLayout.findViewById(R.id.wp_community_datasource_error_indicator);
                // Only MissingDataDueToInactiveAccount gets the broken-link badge and
                // inactive-account text. Any other status, including null, falls to the generic
                // error branch.
                if (orgInfo.getLinkStatus() == CommunityUtil.CommunityLinkStatus.MissingDataDueToInactiveAccount) {
                    message = getString(R.string.wp_community_inactive_account_error, orgName);
                    imageId = R.drawable.wp_brokenlink_badge;
                } else {
                    message = getString(R.string.wp_community_generic_connection_error, orgName);
                    imageId = R.drawable.wp_data_loading_error;
                    // move icon's location according to text wrap
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) errorImageView.getLayoutParams();
                    param.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    param.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorImageView.setLayoutParams(param);
                }
                errorImageView.setImageResource(imageId);
                errorImageView.setVisibility(View.VISIBLE);
                messageTextView.setText(message);
            }
            contentLayout.addView(itemLayout);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(fragmentView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            _orgInfo = args.getParcelableArrayList(ARG_ORGINFO);
            _title = args.getString(ARG_TITLE);
            _dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Uses orgInfo as the image source, so its logo URL and cache key decide what is loaded. The
     * color is read once, before the asynchronous load, and used for both PortraitBitmapDrawable
     * colors. On failure the ImageView keeps whatever the item layout gave it.
     */
    private void displayOrganizationLogo(OrganizationInfo orgInfo, final ImageView imageView) {
        final int color = AndroidApi.getColor(getActivity(), R.color.wp_portrait_default_background);
        ImageLoader.loadCacheableImage(getActivity(), orgInfo, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable result, IImageSource requestingImageSource) {
                PortraitBitmapDrawable drawable = new PortraitBitmapDrawable(getActivity(), color, color);
                drawable.setBitmap(result.getBitmap());
                imageView.setImageDrawable(drawable);
            }

            @Override
            public void onImageLoadFailed(IImageSource requestingImageSource) {
            }
        });
    }
}
