/*
 * Shows the Share Everywhere screen, where a patient requests a share token and then views it.
 * Tapping the bottom button disables it and opens a confirmation alert as a child fragment.
 * Confirming sends the accessor name to the web service behind a loading indicator. Success slides
 * a token child fragment in below the content; failure goes to the host or a toast. When that
 * child reports dismissal or expiry, it is animated out and removed, and the button is faded back
 * in and re-enabled. The scroll content's bottom padding is resized to match the button's
 * visibility.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Date;

/**
 * Marked to be kept by code shrinking. It implements both child listener interfaces so the alert
 * and token fragments can call back into it.
 */
@Keep
public class ShareEverywhereFragment extends Fragment implements ShareEverywhereRequestTokenAlertFragment.IOnShareEverywhereRequestTokenAlertListener, ShareEverywhereTokenFragment.IOnShareEverywhereTokenListener {
    /**
     * The patient context lives only in the arguments bundle, which survives fragment recreation;
     * getPatientContext reads it back on every call instead of caching it.
     */
    private static final String KEY_PATIENT_CONTEXT = "ShareEverywhereFragment_PatientContext";
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT";
    /**
     * removeShareTokenFragment uses this tag to find the child added by addShareTokenFragment.
     */
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN";

    /**
     * Set only when the attaching context implements IComponentHost; otherwise it stays null and
     * web service failures fall back to the generic toast.
     */
    private IComponentHost _componentHost;

    private BottomButton _requestShareTokenButton;
    private LinearLayout _scrollViewContent;
    private ScrollView _scrollView;

    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new ShareEverywhereFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            _componentHost = (IComponentHost) context;
        }
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_fragment, container, false);
        TextView shareEverywhereDescription = (TextView) view.findViewById(R.id.wp_share_everywhere_description_text);

        // Without a patient context and organization, the background and description keep the
        // layout's defaults.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            view.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
            String messageWithBrandName = getPatientContext().getOrganization().getMyChartBrandName();
            shareEverywhereDescription.setText(getContext().getString(R.string.wp_share_everywhere_description_text, messageWithBrandName));
        }

        TextView disclaimerText = (TextView) view.findViewById(R.id.wp_custom_disclaimer_text);
        // The disclaimer is hidden when the organization gives no custom text or only whitespace.
        String customDisclaimer = getPatientContext() != null && getPatientContext().getOrganization() != null
                ? getPatientContext().getOrganization().getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.ShareEverywhereAdditionalText)
                : null;
        if (StringUtils.isNullOrWhiteSpace(customDisclaimer)) {
            disclaimerText.setVisibility(View.GONE);
        } else {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(customDisclaimer);
        }

        _scrollView = (ScrollView) view.findViewById(R.id.wp_share_everywhere_scroll_view);
        _scrollViewContent = (LinearLayout) view.findViewById(R.id.wp_share_everywhere_scroll_view_content);

        _requestShareTokenButton = (BottomButton) view.findViewById(R.id.wp_share_everywhere_request_token_button);
        _requestShareTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRequestShareTokenButton();
            }
        });

        // Posted so it runs after layout, when the button has a real height. Before layout
        // getHeight returns 0, and the padding would cover only the general padding.
        _scrollViewContent.post(new Runnable() {
            @Override
            public void run() {
                updateScrollViewContentPadding(true);
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the title is set before the screen is built.
        String title = getString(R.string.wp_share_everywhere_activity_title);
        getActivity().setTitle(title);
    }

    private void onClickRequestShareTokenButton() {
        // Disabled so a second tap cannot open another alert. Cancel, failure, dismissal, expiry,
        // or a result arriving while not resumed each re-enable it.
        _requestShareTokenButton.setEnabled(false);
        FragmentManager fm = getChildFragmentManager();
        ShareEverywhereRequestTokenAlertFragment alertFragment = ShareEverywhereRequestTokenAlertFragment.newInstance();
        alertFragment.setListener(this);
        alertFragment.show(fm, TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT);
    }

    @Override
    public void onConfirmTokenRequest(final String accessorName) {
        // accessorName is final so the completion listener can pass it through to the token
        // fragment.
        LoadingDialog.showLoadingIndicator(this);
        GeneratedShareEverywhereWebServiceAPI.getApi().requestShareEverywhereToken(getPatientContext(), accessorName)
                .setCompleteListener(new OnWebServiceCompleteListener<ShareTokenResponse>() {
                    @Override
                    public void onWebServiceComplete(ShareTokenResponse response) {
                        onObtainedShareToken(response.getShareEverywhereToken(), response.getExpiration(), accessorName);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        onFailedToObtainShareToken(ex);
                    }
                }).run();
    }

    @Override
    public void onCancelTokenRequest() {
        _requestShareTokenButton.setEnabled(true);
    }

    public void onObtainedShareToken(String token, Date expiration, String accessorName) {
        // The response can arrive after the fragment has left the screen, so the indicator is
        // dismissed only while it is still added.
        if (isAdded()) {
            LoadingDialog.dismissLoadingIndicator(this);
        }
        // When not resumed, the token is dropped rather than shown, and the button is re-enabled
        // so the user can request again.
        if (!isResumed()) {
            _requestShareTokenButton.setEnabled(true);
            return;
        }

        setRequestShareTokenButtonVisible(false);
        addShareTokenFragment(token, expiration, accessorName);
    }

    public void onFailedToObtainShareToken(WebServiceFailedException exception) {
        LoadingDialog.dismissLoadingIndicator(this);
        if (_componentHost != null) {
            // The host gets the first chance to handle the failure; the toast appears only if the
            // host is absent or declines it.
            boolean errorHandled = _componentHost.handleWebServiceTaskFailed(exception);
            if (!errorHandled) {
                showGenericErrorAlert();
            }
        } else {
            showGenericErrorAlert();
        }
        _requestShareTokenButton.setEnabled(true);
    }

    private void showGenericErrorAlert() {
        Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShareTokenDismissed(String accessorName) {
        // Dismissal and expiry reset the screen the same way: remove the token view, then bring
        // back and enable the button.
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onShareTokenExpired(String accessorName) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    private void setRequestShareTokenButtonVisible(boolean visible) {
        if (visible) {
            // The padding below is updated right away and does not wait for the fade to finish.
            AnimationUtil.doFadeIn(getContext(), _requestShareTokenButton, -1);
        } else {
            AnimationUtil.doFadeOut(getContext(), _requestShareTokenButton, -1);
        }
        updateScrollViewContentPadding(visible);
    }

    private void updateScrollViewContentPadding(boolean buttonIsVisible) {
        // For example, a button 120 px high with 16 px general padding gives 136 px of bottom
        // padding while visible and 0 while hidden.
        int padding = _requestShareTokenButton.getHeight() + (int) getContext().getResources().getDimension(R.dimen.wp_general_padding);
        int paddingBottom = buttonIsVisible ? padding : 0;
        _scrollViewContent.setPadding(0, 0, 0, paddingBottom);
    }

    private void addShareTokenFragment(String token, Date expiration, String accessorName) {
        FragmentManager childFm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFm.beginTransaction();
        // Only an enter animation is set; the exit is animated by hand in
        // removeShareTokenFragment.
        fragmentTransaction.setCustomAnimations(R.anim.wp_in_bottom, 0);
        ShareEverywhereTokenFragment shareEverywhereTokenFragment = ShareEverywhereTokenFragment.newInstance(token, expiration, accessorName, getPatientContext());
        // If newInstance returns null, nothing is added, the transaction stays empty and is not
        // committed; the scroll below still runs.
        if (shareEverywhereTokenFragment != null) {
            shareEverywhereTokenFragment.setListener(this);
            fragmentTransaction.add(R.id.wp_share_everywhere_token_fragment_container, shareEverywhereTokenFragment, TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        }

        if (!fragmentTransaction.isEmpty()) {
            // commitNow adds the child synchronously, so its view already exists when the posted
            // scroll runs.
            fragmentTransaction.commitNow();
        }

        // Posted so the scroll happens after the new token view has been laid out, bringing it
        // into view.
        _scrollView.post(new Runnable() {
            public void run() {
                _scrollView.fullScroll(View.FOCUS_DOWN); //scrolls the view to the bottom
            }
        });
    }

    private void removeShareTokenFragment() {
        final FragmentManager childFm = getChildFragmentManager();
        final Fragment shareEverywhereTokenFragment = childFm.findFragmentByTag(TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        // With no token fragment present, neither the scroll nor the exit animation runs.
        if (shareEverywhereTokenFragment == null) {
            return;
        }

        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_UP); //scrolls the view to the top
            }
        });

        // Removal is deferred until the exit animation ends, so the token view stays visible while
        // it slides out.
        Animation exit = AnimationUtils.loadAnimation(getContext(), R.anim.wp_out_bottom);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentTransaction fragmentTransaction = childFm.beginTransaction();
                fragmentTransaction.remove(shareEverywhereTokenFragment);
                if (!fragmentTransaction.isEmpty()) {
                    fragmentTransaction.commitNow();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The animation is started on the token fragment's own view; the listener above removes
        // the fragment when it ends.
        shareEverywhereTokenFragment.getView().startAnimation(exit);

    }
}
