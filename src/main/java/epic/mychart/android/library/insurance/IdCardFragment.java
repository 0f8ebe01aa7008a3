/*
 * Renders an insurance ID card's HTML in a WebView. newInstance puts the coverage ID and optional
 * HTML into the arguments; once the activity exists, the fragment either shows the given HTML or
 * fetches the card for the coverage ID and then shows it. The view starts with the web view
 * hidden, and displayData hides the loading container and reveals either the web view or a no-card
 * message. Links tapped in the card open the dialer for tel: URLs and a browser otherwise.
 */
package epic.mychart.android.library.insurance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.WebUtil;

import java.util.Locale;

/**
 * Fragment for rendering an HTML-formatted card.
 */
public class IdCardFragment extends Fragment {
	protected static final String FRAGMENT_NAME = "IDCardFragment";
    private MyChartActivity host;

    private String htmlContent;

	public static IdCardFragment newInstance(String coverageId, String idCardHTML) {
		IdCardFragment openFrag = new IdCardFragment();

		Bundle args = new Bundle();
        args.putString(CoverageDetailsActivity.COVERAGE_ID_BUNDLE_KEY, coverageId);
        args.putString(CoverageDetailsActivity.COVERAGE_ID_CARD_HTML_BUNDLE_KEY, idCardHTML);
		openFrag.setArguments(args);

		return openFrag;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // host is used later for failure handling, the dialer check and toasts, so attaching to
        // any other activity type fails at once.
        if (activity instanceof MyChartActivity) {
            host = (MyChartActivity) activity;
        } else {
            throw new ClassCastException("This fragment must be hosted in a MyChartActivity activity.");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, with its htmlContent, across configuration
		// changes instead of recreating it.
		setRetainInstance(true);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wp_ins_coverage_id_card, container, false);

        View webView = v.findViewById(R.id.wp_idCard);
        // Hidden until displayData decides between the card and the no-card message.
        webView.setVisibility(View.GONE);

        return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        htmlContent = getArguments().getString(CoverageDetailsActivity.COVERAGE_ID_CARD_HTML_BUNDLE_KEY);

        // Null HTML means the caller supplied no card, so it is fetched by coverage ID; an empty
        // string is not null and goes straight to displayData, which then shows the no-card
        // message.
        if (htmlContent == null) {
            String coverageId = getArguments().getString(CoverageDetailsActivity.COVERAGE_ID_BUNDLE_KEY);
            getIDCard(coverageId);
        }
        else {
            displayData();
        }
    }

    private void getIDCard(String coverageId) {
        InsuranceService.getIDCard(coverageId, new InsuranceService.IGetIDCardListener() {
            @Override
            public void onIDCardLoaded(IdCard idCard) {
                htmlContent = idCard.getHtml();
                displayData();
            }

            @Override
            public void onLoadFailed(CallInformation callInfo) {
                host.handleFailedTask(callInfo, true);
            }
        });
    }

    private void displayData() {
        // The load callback may arrive after the view is destroyed; without this check the
        // findViewById calls below would throw.
        if (getView() == null) {
            return;
        }
        View loader = getView().findViewById(R.id.Loading_Container);
        loader.setVisibility(View.GONE);

        // Blank or whitespace-only HTML counts as no card.
        if (StringUtils.isNullOrWhiteSpace(htmlContent)) {
            TextView noData = (TextView) getView().findViewById(R.id.wp_idCard_no_card);
            noData.setVisibility(View.VISIBLE);
        }
        else {
            WebView webView = (WebView) getView().findViewById(R.id.wp_idCard);
            webView.setVisibility(View.VISIBLE);

            setupWebView(webView);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL is lowercased with a fixed locale before matching, so "TEL:" also opens
                // the dialer.
                if (url.toLowerCase(Locale.US).startsWith("tel:")) {
                    Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // If no app can handle the dial intent, a toast is shown instead of starting
                    // it.
                    if (GenericUtil.isIntentSafe(host, dialerIntent)) {
                        startActivity(dialerIntent);
                    }
                    else {
                        Toast.makeText(host, R.string.wp_generic_toast_nophoneavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    WebUtil.launchBrowser(getActivity(), url);
                }

                // Returning true stops the WebView from loading any link itself; every navigation
                // goes to the dialer or a browser.
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }
}
