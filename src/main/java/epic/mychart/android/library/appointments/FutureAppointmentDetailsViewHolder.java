package epic.mychart.android.library.appointments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * The views of one preparation step cell on the appointment details screen (layout
 * wp_apt_future_appointment_preparation_step): an icon with a caption, a topic and details.
 */
class FutureAppointmentDetailsViewHolder
{
    /**
     * The root view of the cell.
     */
    final View root;
    /**
     * The part of the cell that reacts to taps.
     */
    final View action;
    final ImageView imgIcon;
    /**
     * The caption under the icon. Its parent is the LinearLayout that holds the icon and caption.
     */
    final TextView txtIcon;
    final TextView txtTopic;
    final TextView txtDetails;

    FutureAppointmentDetailsViewHolder(View view)
    {
        root = view;
        action = view.findViewById(R.id.wp_futureappointmentpreparationstep_action);
        imgIcon = (ImageView) view.findViewById(R.id.wp_futureappointmentpreparationstep_icon);
        txtIcon = (TextView) view.findViewById(R.id.wp_futureappointmentpreparationstep_icontext);
        txtTopic = (TextView) view.findViewById(R.id.wp_futureappointmentpreparationstep_topic);
        txtDetails = (TextView) view.findViewById(R.id.wp_futureappointmentpreparationstep_details);
    }
}
