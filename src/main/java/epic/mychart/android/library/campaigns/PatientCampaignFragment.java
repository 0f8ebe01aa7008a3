/*
 * Renders one campaign card and handles its actions. onCreate reads the card from the fragment
 * arguments, and each setup method in onCreateView shows or hides one section based on the card's
 * state. Clicks route to handlers that open a detail screen, a deep link, a browser or web
 * scheduling, then audit the click through CampaignsService. The host activity or parent fragment
 * must implement ICampaignListener, which is told when an action starts and when the card should
 * be removed. Whether the removal confirmation dialog is open is saved with instance state, and
 * the dialog is shown again after recreation.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentService;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.IImageLoaderListener;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

public class PatientCampaignFragment extends MyChartFragment {

    /**
     * Host callbacks. onCampaignActionInitiated fires after an action link click is audited, and
     * onRemoveCampaign fires when the card is dismissed.
     */
    public interface ICampaignListener {
        void onCampaignActionInitiated();
        void onRemoveCampaign(PatientCampaignFragment item);
    }

    /**
     * Bundle keys: the first holds the parcelable card argument, the second the dialog visibility
     * flag written in onSaveInstanceState.
     */
    private final static String ARG_CAMPAIGN = ".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN";
    private final static String DISMISS_DIALOG_VISIBILE = ".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE";

    private CampaignCard _campaign;
    private ICampaignListener _listener;
    /**
     * True while the removal confirmation dialog is up. It is set after the dialog is shown and
     * cleared by any of the dialog's three callbacks.
     */
    private boolean _isDismissDialogVisible;

    private ImageView _campaignImageView;
    private ImageView _campaignDismissButton;
    private TextView _campaignTextView;
    private TextView _campaignInfoLink;
    private RelativeLayout _campaignActionStatus;
    private ImageView _campaignActionStatusIcon;
    private TextView _campaignActionStatusText;
    private TextView _campaignActionLastVisitedText;
    private View _campaignSeperator;
    private RelativeLayout _campaignActionButton;
    private ImageView _campaignActionButtonIcon;
    private TextView _campaignActionButtonText;

    /**
     * Passes the card as a parcelable argument so it is restored after fragment recreation.
     * onCreateView needs _campaign, so fragments should be made here rather than through the
     * constructor.
     */
    public static PatientCampaignFragment newInstance(CampaignCard campaign) {
        PatientCampaignFragment fragment = new PatientCampaignFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_CAMPAIGN, campaign);
        fragment.setArguments(args);

        return fragment;
    }

    public CampaignCard getCampaign() {
        return _campaign;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments _campaign stays null, and onCreateView dereferences it straight away.
        Bundle args = getArguments();
        if (args != null) {
            _campaign = args.getParcelable(ARG_CAMPAIGN);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment. If neither implements
        // ICampaignListener, attaching throws IllegalArgumentException.
        if (context instanceof ICampaignListener) {
            _listener = (ICampaignListener)context;

        } else if (getParentFragment() instanceof ICampaignListener) {
            _listener = (ICampaignListener)getParentFragment();

        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // handleActionLinkClicked and dismissCampaign call _listener directly, so they expect the
        // fragment to be attached.
        _listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and set up section by section. The separator and action button must
        // be assigned before setupActionButton, because hideActionButton changes both.
        View view = inflater.inflate(R.layout.wp_spr_patient_campaigns_item_fragment, container, false);

        TextView titleTextView = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_title);
        titleTextView.setText(_campaign.getTitle());
        _campaignImageView = (ImageView)view.findViewById(R.id.wp_campaigncardlistitem_image);
        setupCampaignImage();
        _campaignDismissButton = (ImageView)view.findViewById(R.id.wp_campaigncardlistitem_dismiss);
        setupDismissButton();
        _campaignTextView = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_text);
        setupCampaignText();
        _campaignInfoLink = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_infoLink);
        setupInfoLink();
        _campaignActionStatus = (RelativeLayout)view.findViewById(R.id.wp_campaigncardlistitem_actionStatus);
        _campaignActionStatusIcon = (ImageView)view.findViewById(R.id.wp_campaigncardlistitem_actionStatusIcon);
        _campaignActionStatusText = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_actionStatusText);
        setupCampaignActionStatusText();
        _campaignSeperator = view.findViewById(R.id.wp_campaigncardlistitem_action_separator);
        _campaignActionButton = (RelativeLayout)view.findViewById(R.id.wp_campaigncardlistitem_action_link);
        _campaignActionButtonIcon = (ImageView)view.findViewById(R.id.wp_campaigncardlistitem_action_link_icon);
        _campaignActionButtonText = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_action_link_text);
        setupActionButton();
        _campaignActionLastVisitedText = (TextView)view.findViewById(R.id.wp_campaigncardlistitem_action_link_last_visited_text);
        setupLastVisitedText();

        return view;
    }

    private void setupCampaignImage() {
        // The image view is hidden when the card has no loadable image or when loading fails,
        // rather than left blank.
        if (ImageLoader.canLoadImage(getContext(), _campaign)) {
            ImageLoader.loadCacheableImage(getActivity(), _campaign, new IImageLoaderListener() {
                @Override
                public void onImageLoaded(BitmapDrawable drawable, IImageSource imageSource) {
                    _campaignImageView.setImageDrawable(drawable);
                }

                @Override
                public void onImageLoadFailed(IImageSource imageSource) {
                    _campaignImageView.setVisibility(View.GONE);
                }
            });
        } else {
            _campaignImageView.setVisibility(View.GONE);
        }
    }

    private void setupDismissButton() {
        Drawable dismissDrawable = _campaignDismissButton.getDrawable();
        UiUtil.colorifyDrawable(dismissDrawable, Color.GRAY);

        _campaignDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing either removes the card at once or asks for confirmation first;
                // handleCampaignDismissal decides which.
                PatientCampaignFragment.this.handleCampaignDismissal(_campaign);
            }
        });
    }

    private void setupCampaignText() {
        String text = _campaign.getText();
        // Empty text hides the view entirely. The text is expected to be non-null because isEmpty
        // is called on it directly.
        if (!text.isEmpty()) {
            _campaignTextView.setText(text);

        } else {
            _campaignTextView.setVisibility(View.GONE);
        }
    }

    private void setupInfoLink() {
        CampaignButton infoButton = _campaign.getInfoButton();
        if (infoButton != null) {
            _campaignInfoLink.setVisibility(View.VISIBLE);
            _campaignInfoLink.setText(infoButton.getLabel());
            _campaignInfoLink.setTextColor(Session.getTintColor());
            _campaignInfoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PatientCampaignFragment.this.handleInfoLinkClicked(_campaign);
                }
            });

        } else {
            _campaignInfoLink.setVisibility(View.GONE);
        }
    }

    /**
     * Scheduled takes precedence over requested, and both use the same completed-step icon. With
     * neither set, the status row is hidden.
     */
    private void setupCampaignActionStatusText() {
        boolean hasStatusToShow = false;
        String statusText = "";
        int statusCompleteImageId = R.drawable.wp_icon_prep_step_complete;

        if (_campaign.wasScheduled()) {
            hasStatusToShow = true;
            statusText = getContext().getString(R.string.wp_campaign_action_status_scheduled);

        } else if (_campaign.wasRequested()) {
            hasStatusToShow = true;
            statusText = getContext().getString(R.string.wp_campaign_action_status_requested);
        }

        if (hasStatusToShow) {
            _campaignActionStatus.setVisibility(View.VISIBLE);
            _campaignActionStatusIcon.setImageResource(statusCompleteImageId);
            _campaignActionStatusText.setText(statusText);

        } else {
            _campaignActionStatus.setVisibility(View.GONE);
        }
    }

    private void setupActionButton() {
        // A completed action hides the button and separator and attaches no click listener.
        if (_campaign.isActionConsideredComplete()) {
            hideActionButton();

        } else {
            CampaignButton actionButton = _campaign.getActionButton();
            if (actionButton != null) {
                _campaignSeperator.setVisibility(View.VISIBLE);
                _campaignActionButton.setVisibility(View.VISIBLE);
                _campaignActionButtonText.setTextColor(Session.getTintColor());
                _campaignActionButtonText.setText(actionButton.getLabel());

                // Only hyperlink and scheduling buttons stay visible, and scheduling also needs
                // web scheduling to be allowed. Any other type hides the button.
                switch (actionButton.getActionButtonType()) {
                    case HYPERLINK:
                        _campaignActionButtonIcon.setImageResource(R.drawable.wp_icon_openurl);
                        break;

                    case SCHEDULING:
                        if (AppointmentService.isWebSchedulingAllowed()) {
                            _campaignActionButtonIcon.setImageResource(R.drawable.wp_icon_action_schedule);
                        } else {
                            hideActionButton();
                        }
                        break;

                    default:
                        hideActionButton();
                        break;
                }

                // The icon is tinted only if the button survived the switch. For example, a
                // SCHEDULING button with web scheduling disallowed is hidden and left untinted.
                if (_campaignActionButton.getVisibility() == View.VISIBLE) {
                    UiUtil.colorifyDrawable(_campaignActionButtonIcon.getDrawable());
                }

                // The listener is attached even when the switch hid the button; a GONE view
                // receives no clicks.
                _campaignActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PatientCampaignFragment.this.handleActionLinkClicked(_campaign);
                    }
                });

            } else {
                hideActionButton();
            }
        }
    }

    private void setupLastVisitedText() {
        if (_campaign.hasLastVisitedDate()) {
            _campaignActionLastVisitedText.setVisibility(View.VISIBLE);
            // The last-clicked date is formatted for the context and inserted into the localized
            // template with String.format.
            String dateString = DateUtil.dateToString(getContext(), _campaign.getActionLinkLastClickedDate());
            _campaignActionLastVisitedText.setText(String.format(getContext().getString(R.string.wp_campaign_action_last_visited), dateString));

        } else {
            _campaignActionLastVisitedText.setVisibility(View.GONE);
        }
    }

    /**
     * The separator and button are hidden together so no divider is left above a missing button.
     */
    private void hideActionButton() {
        _campaignSeperator.setVisibility(View.GONE);
        _campaignActionButton.setVisibility(View.GONE);
    }

    /**
     * POPUP opens CampaignDetailActivity and is audited even when makeIntent returns null, since
     * shouldAudit stays true. HYPERLINK audits only when launchFromUrl returns true, and other
     * types neither launch nor audit. Any exception, including one from the audit call, shows a
     * generic error snackbar if the view exists.
     */
    private void handleInfoLinkClicked(CampaignCard campaign) {
        if (campaign != null) {
            try {
                Intent launchIntent = null;
                boolean shouldAudit = true;
                CampaignButton infoButton = campaign.getInfoButton();
                switch (infoButton.getInfoButtonType()) {
                    case POPUP:
                        launchIntent = CampaignDetailActivity.makeIntent(getContext(), campaign);
                        if (launchIntent != null) {
                            startActivityForResult(launchIntent, 0);
                        }
                        break;

                    case HYPERLINK:
                        shouldAudit = launchFromUrl(infoButton.getDestinationURL());
                        break;

                    default:
                        shouldAudit = false;
                        break;
                }
                if (shouldAudit) {
                    CampaignsService.auditCampaigns(campaign.getCampaignID(), CampaignsService.CampaignAuditAction.INFOLINKCLICK);
                }
            } catch (Exception ex) {
                View parentView = PatientCampaignFragment.this.getView();
                if (parentView != null) {
                    Snackbar.make(parentView, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * HYPERLINK auditing follows launchFromUrl's result, while SCHEDULING audits only when an
     * intent was made and started. After an audit the listener is notified and a local broadcast
     * marks the campaign list as stale. Exceptions end in the same generic error snackbar as info
     * link clicks.
     */
    private void handleActionLinkClicked(CampaignCard campaign) {
        if (campaign != null) {
            try {
                Intent launchIntent = null;
                boolean shouldAudit = true;
                CampaignButton actionButton = campaign.getActionButton();
                switch (actionButton.getActionButtonType()) {
                    case HYPERLINK:
                        shouldAudit = launchFromUrl(actionButton.getDestinationURL());
                        break;

                    case SCHEDULING:
                        launchIntent = WebSchedulingActivity.makeCampaignSchedulingIntent(getContext(), campaign);
                        if (launchIntent != null) {
                            startActivityForResult(launchIntent, 0);
                            shouldAudit = true;
                        } else {
                            shouldAudit = false;
                        }
                        break;

                    default:
                        shouldAudit = false;
                        break;
                }

                if (shouldAudit) {
                    CampaignsService.auditCampaigns(campaign.getCampaignID(), CampaignsService.CampaignAuditAction.ACTIONLINKCLICK);
                    _listener.onCampaignActionInitiated();

                    // notify ourselves that the list is out-of-sync with the server
                    Intent intent = new Intent("WPCampaigns.PatientCampaignsRefresh");
                    // The broadcast carries the current patient's index, identifying whose
                    // campaign list changed.
                    intent.putExtra("patient_intent_index_key", Session.getCurrentPatient().getPatientIndex());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            } catch (Exception ex) {
                View parentView = PatientCampaignFragment.this.getView();
                if (parentView != null) {
                    Snackbar.make(parentView, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void handleCampaignDismissal(CampaignCard campaign) {
        CampaignButton actionButton = campaign.getActionButton();
        // Confirmation is skipped when the action is complete, was visited before, or there is no
        // action button. For example, a hyperlink card with a last visited date is removed on the
        // first tap.
        if (campaign.isActionConsideredComplete() || campaign.hasLastVisitedDate() || actionButton == null) {
            dismissCampaign();

        } else {
            String title = campaign.getTitle();
            // The message stays empty for button types other than scheduling or hyperlink, so the
            // dialog shows only the title.
            String message = "";
            if (actionButton.getActionButtonType() == CampaignButton.ActionButtonType.SCHEDULING) {
                message = getString(R.string.wp_schedcampaign_removal_confirm_msg);

            } else if (actionButton.getActionButtonType() == CampaignButton.ActionButtonType.HYPERLINK) {
                message = getString(R.string.wp_hyperlinkcampaign_removal_confirm_msg);
            }

            DialogUtil.showYesNoDialog(getContext(),
                    title,
                    message,
                    getString(R.string.wp_campaign_removal_confirm_action),
                    getString(R.string.wp_campaign_removal_cancel_action),
                    new DialogUtil.IOnTwoButtonClickListener() {
                        @Override
                        public void onYesClick(DialogInterface dialog, int whichButton) {
                            dismissCampaign();
                            _isDismissDialogVisible = false;
                        }

                        @Override
                        public void onNoClick(DialogInterface dialog, int whichButton) {
                            _isDismissDialogVisible = false;
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            _isDismissDialogVisible = false;
                        }
                    });

            // The flag is set after the dialog is requested; onYesClick, onNoClick and onDismiss
            // each clear it.
            _isDismissDialogVisible = true;
        }
    }

    private void dismissCampaign() {
        // The listener removes the card from the UI before the server dismissal is requested.
        _listener.onRemoveCampaign(this);
        CampaignsService.dismissCampaign(_campaign.getCampaignID());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the dialog flag so onActivityCreated can restore it.
        if (outState != null) {
            outState.putBoolean(DISMISS_DIALOG_VISIBILE, _isDismissDialogVisible);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the flag. If it was true, handleCampaignDismissal runs again, which shows
            // the dialog and sets the flag again.
            _isDismissDialogVisible = savedInstanceState.getBoolean(DISMISS_DIALOG_VISIBILE);
            if (_isDismissDialogVisible) { // dialog has since been closed, re-open it just now
                handleCampaignDismissal(_campaign);
            }
        }
    }

    /**
     * Determines whether any portions of this Fragment's view are visible to the user.
     * @return  'true' if any part of this view is visible to the user; otherwise 'false'.
     */
    public boolean isVisibleToUser() {
        // getGlobalVisibleRect returns false when the view is entirely clipped or off screen. A
        // view that has not been created yet also counts as not visible.
        Rect r = new Rect();
        final View view = PatientCampaignFragment.this.getView();
        if (view == null) {
            return false;
        }

        return view.getGlobalVisibleRect(r);
    }

    /**
     * Returns whether the click should be audited. Deep links launch inside the app; a failed
     * launch returns false only when there is an error message to show, otherwise it still returns
     * true. Other URLs open a browser intent when one can be built, and return true even when none
     * was.
     */
    private boolean launchFromUrl(String url) {
        Uri actionUri = Uri.parse(url);
        // A URL without a scheme is rejected with a toast and returns false. For example,
        // Uri.parse("/billing") has a null scheme.
        if (StringUtil.isNullOrEmpty(actionUri.getScheme())) {
            Toast.makeText(getContext(), getString(R.string.wp_campaign_relative_url_error), Toast.LENGTH_SHORT).show();
            return false;

        } else if (DeepLinkManager.isDeepLinkUrl(url)) {
            DeepLinkManager.DeepLinkLaunchResult launchResult = DeepLinkManager.launchActivityForDeepLink(getContext(), url);
            if (launchResult != DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
                // Deep link could not be launched in the application.
                String error = DeepLinkManager.getErrorMessageForDeepLinkLaunchResult(getContext(), launchResult);
                if (!StringUtil.isNullOrEmpty(error)) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        } else {
            Intent webIntent = IntentUtil.getBrowserIntent(url);
            if (webIntent != null) {
                startActivityForResult(webIntent, 0);

            }
        }

        return true;
    }
}
