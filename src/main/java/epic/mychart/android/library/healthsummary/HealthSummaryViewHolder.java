package epic.mychart.android.library.healthsummary;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Represents a RecyclerView ViewHolder for health data items like allergies, immunizations or health issues.
 */
public class HealthSummaryViewHolder extends RecyclerView.ViewHolder
{
    private TextView _titleView;
    private TextView _subtitleView;
    private ImageView _icon;
    private ImageView _externalDataIcon;
    private TextView _externalOrganizationName;

    public HealthSummaryViewHolder(final View itemView)
    {
        super(itemView);
        // These IDs come from the wp_hsu_cell layout that the list adapter inflates.
        _titleView = (TextView) itemView.findViewById(R.id.wp_title_view);
        _subtitleView = (TextView) itemView.findViewById(R.id.wp_subtitle_view);
        _icon = (ImageView) itemView.findViewById(R.id.wp_health_summary_icon);
        _externalDataIcon = (ImageView) itemView.findViewById(R.id.wp_external_data_icon);
        _externalOrganizationName = (TextView) itemView.findViewById(R.id.wp_external_data_text);
    }

    /*
     * Set up this HealthSummaryViewHolder with the following information.
     *
     * @param title     First text view.
     * @param subtitle  Second text view.
     */
    public void setup(final String title, final String subtitle)
    {
        _titleView.setText(title);
        _subtitleView.setText(subtitle);

        // Only show the second TextView when there is a subtitle.
        if (!StringUtil.isNullOrEmpty(subtitle))
        {
            _subtitleView.setVisibility(View.VISIBLE);
        }
        else
        {
            _subtitleView.setVisibility(View.GONE);
        }
    }

    /*
     * Sets the icon for this item.
     * @param iconID - the id of the icon we will display next to the item
     * */
    public void setupIcon(int iconID)
    {
        // The icon is changed only when the redesign features are on and the layout has an icon
        // view. Otherwise it keeps its layout state.
        if(Session.hasUiRedesignFeaturesAvailable() && _icon != null)
        {
            // Zero is the adapter's default and means no icon.
            if(iconID != 0)
            {
                _icon.setImageResource(iconID);
                _icon.setVisibility(View.VISIBLE);
            }
            else
            {
                _icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the externalData icon for the view holder, based off if the data was external or not
     * @param name - The name of the Organization that the data was fetched from
     * @param isExternal - True if the data was external, false otherwise
     * @param orgInfo - Information about the organizations the data came from
     * @param title - Title of the data
     * @param context - Context of the inflation of the viewholder
     */
    public void setupExternalData(final String name, final boolean isExternal, final List<OrganizationInfo> orgInfo, final String title, final Context context )
    {
        if(isExternal)
        {
            // The organization name fills the placeholder of wp_community_datasource_from.
            String fromOrganization = String.format(context.getString(R.string.wp_community_datasource_from), name);

            _externalOrganizationName.setText(fromOrganization);
            _externalOrganizationName.setVisibility(View.VISIBLE);
            _externalDataIcon.setImageResource(R.drawable.wp_external_data);
            _externalDataIcon.setVisibility(View.VISIBLE);
            // The icon and the organization text open the same popup with this item's
            // organizations and title. Casts the context to Activity.
            _externalDataIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    CommunityDataSourceFragment.newInstance(orgInfo, title, true).show(((Activity) context).getFragmentManager(), "OrganizationInfoPopup");
                }
            });
            _externalOrganizationName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    CommunityDataSourceFragment.newInstance(orgInfo, title, true).show(((Activity) context).getFragmentManager(), "OrganizationInfoPopup");
                }
            });
        }
        else
        {
            // Holders are recycled, so these views must be hidden explicitly for local items, or
            // they would keep showing a previous external item's source.
            _externalOrganizationName.setVisibility(View.GONE);
            _externalDataIcon.setVisibility(View.GONE);
        }
    }
}
