package epic.mychart.android.library.springboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * A fragment to show provider details in an alert dialog
 */

public class ProviderDetailFragment extends DialogFragment
		implements ProviderDetailViewHolder.IOnProviderClickListener {

	/**
	 * Argument key for the provider that is requested to be displayed
	 */
	private static final String ARG_PROVIDER = ".springboard.WPProviderDetailFragment#ARG_PROVIDER";
	/**
	 * Set in onCreate, which the lifecycle runs before onCreateDialog reads it.
	 */
	private Provider _provider;

	/**
	 * Factory method used to create the current fragment
	 *
	 * @param provider The provider for the clicked item
	 * @return A new instance of the provider detail fragment
	 */
	public static ProviderDetailFragment newInstance(Provider provider) {

		ProviderDetailFragment fragment = new ProviderDetailFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_PROVIDER, provider);
		fragment.setArguments(arguments);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both buttons are allowed here; the view holder still hides each one depending on the
		// provider and the enabled features.
		ProviderDetailViewHolder viewHolder = new ProviderDetailViewHolder(getContext(), _provider,true, true);
		// Routes button clicks to onMessageClicked and onScheduleClicked below.
		viewHolder.setListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(viewHolder.getBaseView());
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			_provider = (Provider)args.getParcelable(ARG_PROVIDER);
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
	public void onMessageClicked(Provider provider) {
		startActivity(ComposeActivity.makeIntent(getContext(), provider));
		// The dialog closes once the compose screen is launched; scheduling below does the same.
		this.dismiss();
	}

	@Override
	public void onScheduleClicked(Provider provider) {
		startActivity(WebSchedulingActivity.makeCareTeamSchedulingIntent(getContext(), provider));
		this.dismiss();
	}
}
