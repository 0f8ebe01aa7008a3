/*
 * Shows a campaign's detail HTML in a WebView. setCampaign stores the card and immediately
 * requests its detail by campaign ID. The callback then hides the loading view and either loads
 * the HTML or, on failure, hides the web view. Both callbacks use the views assigned in
 * onCreateView, so those must exist by the time the request completes.
 */
package epic.mychart.android.library.campaigns;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;

@Keep
public class CampaignDetailFragment extends MyChartFragment {

    private CampaignCard _campaign;

    private WebView _campaignTextView;
    private View _loadingView;

    /**
     * Each call starts a new detail request, so calling it twice issues two requests and whichever
     * finishes last wins.
     */
    public void setCampaign(CampaignCard campaign) {
        _campaign = campaign;
        loadCampaignDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_spr_campaigns_info_fragment, container, false);

        _loadingView = view.findViewById(R.id.wp_campaign_info_loading);
        _campaignTextView = (WebView) view.findViewById(R.id.wp_campaign_info_text);

        return view;
    }

    private void loadCampaignDetails() {
        CampaignsService.getCampaignDetail(_campaign.getCampaignID(), new CampaignsService.IOnLoadCampaignDetailsListener() {
            @Override
            public void onLoadCampaignDetailsCompleted(String campaignDetailHtml) {
                _loadingView.setVisibility(View.GONE);
                // Loads the HTML as UTF-8 text/html with no base URL or history URL.
                _campaignTextView.loadDataWithBaseURL(null, campaignDetailHtml, "text/html", "UTF-8", null);
            }

            @Override
            public void onLoadCampaignDetailsFailed() {
                // On failure both the loading view and the web view are hidden, leaving the
                // fragment empty with no message shown.
                _loadingView.setVisibility(View.GONE);
                _campaignTextView.setVisibility(View.GONE);
            }
        });
    }
}
