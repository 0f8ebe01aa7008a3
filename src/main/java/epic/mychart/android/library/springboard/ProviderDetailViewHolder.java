/*
 * Builds a provider detail view from a layout and fills it from one Provider: photo, external-data
 * badge, name, role, specialty, external organization names, and message and schedule buttons. The
 * constructor decides each button's visibility and wiring once, giving this object as click
 * listener only to buttons it leaves visible for non-external providers. onClick routes those
 * clicks by view id to a listener installed through setListener, so a caller such as a dialog
 * fragment sets the listener and shows getBaseView. Clicks that arrive while no listener is set
 * are ignored.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentService;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * Handles displaying information for a {@link Provider} in a detail display style.

 */
public class ProviderDetailViewHolder implements View.OnClickListener {

	/**
	 * Both callbacks receive the provider given to the constructor, whichever button was pressed.
	 */
	public interface IOnProviderClickListener{
		void onMessageClicked(Provider provider);
		void onScheduleClicked(Provider provider);
	}

	private Provider _provider;
	private View _baseView;
	private IOnProviderClickListener _listener;

	public ProviderDetailViewHolder(Context context, Provider provider, boolean showMessageButton, boolean showScheduleButton) {
		_provider = provider;
		// Inflated with no parent, so the root's own layout attributes are not applied and the
		// caller decides how the view is placed.
		_baseView = LayoutInflater.from(context).inflate(R.layout.wp_spr_patient_providers_detail_fragment, null);

		// photo
		ProviderImageView picture = (ProviderImageView) _baseView.findViewById(R.id.wp_fragment_pt_providers_photo);
		if (ImageLoader.canLoadImage(context, _provider)) {
			picture.setProviderImage(_provider, _provider.getName());
		} else {
			picture.setVisibility(View.GONE);
		}

		/* Conditionally show the external data badge, and refine the layout based on whether the badge is shown. */
		if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
			// The external data badge.
			ImageView externalDataBadge = (ImageView) _baseView.findViewById(R.id.wp_fragment_provider_external_data_badge);
			// The badge and extra padding appear only when the feature flag is on and the provider
			// is external; otherwise the layout's defaults stay.
			if (_provider.isExternal()) {
				// Add end padding to the photo group when showing the external data badge.
				RelativeLayout photoGroup = (RelativeLayout) _baseView.findViewById(R.id.wp_fragment_pt_providers_detail_photo_group);
				float density = context.getResources().getDisplayMetrics().density;
				// Converts 8 dp to pixels and rounds to nearest, e.g. density 1.33 gives 10.64,
				// plus 0.5 is 11.14, cast to 11 pixels.
				float rightPadding = 8.0f * density;
				photoGroup.setPaddingRelative(0, 0, (int) (rightPadding + 0.5f), 0);
				// Actually show the external data badge.
				externalDataBadge.setVisibility(View.VISIBLE);
			}
		}

		// name
		TextView nameView = (TextView) _baseView.findViewById(R.id.wp_fragment_pt_providers_title);
		nameView.setText(_provider.getName());

		// role
		TextView roleView = (TextView) _baseView.findViewById(R.id.wp_fragment_pt_providers_type);
		GenericUtil.showIfPresent(roleView, _provider.getTypeString(context));

		// specialty
		TextView descView = (TextView) _baseView.findViewById(R.id.wp_fragment_pt_providers_specialty);
		GenericUtil.showIfPresent(descView, _provider.getSpecialtyString());

		//message Button
		Button messageButton = (Button)_baseView.findViewById(R.id.wp_fragment_pt_providers_detail_message);
		// The message button stays visible and clickable only when the provider can be messaged,
		// the caller asked for it, and the provider is not external; every other case hides it.
		if(_provider.canMessage() && showMessageButton){
			if(!_provider.isExternal()){
				messageButton.setOnClickListener(this);
			}
			else {
				messageButton.setVisibility(View.GONE);
			}
		}
		else {
			messageButton.setVisibility(View.GONE);
		}

		if (_provider.isExternal()) {
			LinearLayout externalOrgList = (LinearLayout) _baseView.findViewById(R.id.wp_fragment_pt_providers_external_org_list);
			// Adds one text view per organization, in the order the provider returns them.
			for (OrganizationInfo info : _provider.getOrgInfo()) {
				TextView infoText = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, null);
				infoText.setText(info.getOrganizationName());
				infoText.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
				infoText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

				externalOrgList.addView(infoText);
			}
		}

		//schedule Button
		Button appointmentButton = (Button)_baseView.findViewById(R.id.wp_fragment_pt_providers_detail_schedule);
		// All five conditions must hold for the button to stay visible; any one failing hides it.
		if (showScheduleButton
				&& (_provider.canDirectSchedule() || _provider.canRequestAppointment())
				&& AppointmentService.isWebSchedulingAllowed()
				&& Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING)
				&& _provider.isNewSchedulingEnabled()) {

			// When both direct scheduling and requests are allowed, the schedule label wins; the
			// outer check guarantees at least one applies.
			if (_provider.canDirectSchedule()){
				appointmentButton.setText(R.string.wp_fragment_pt_providers_detail_schedule);
			}
			else if (_provider.canRequestAppointment()){
				appointmentButton.setText(R.string.wp_fragment_pt_providers_detail_request);
			}

			if (!_provider.isExternal()) {
				appointmentButton.setOnClickListener(this);
			}
			else {
				appointmentButton.setVisibility(View.GONE);
			}
		}
		else {
			appointmentButton.setVisibility(View.GONE);
		}
	}

	public View getBaseView() {
		return _baseView;
	}

	@Override
	public void onClick(View view) {
		if(_listener != null) {
			// One listener serves both buttons, so the view id picks the callback.
			if(view.getId() == R.id.wp_fragment_pt_providers_detail_message) {
				_listener.onMessageClicked(_provider);
			}
			else if(view.getId() == R.id.wp_fragment_pt_providers_detail_schedule) {
				_listener.onScheduleClicked(_provider);
			}
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns click callbacks off.
	 */
	public void setListener(IOnProviderClickListener listener){
		_listener = listener;
	}
}
