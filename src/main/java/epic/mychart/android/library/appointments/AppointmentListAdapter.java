package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

//Custom adapter that makes populating a list of Appointments possible.
class AppointmentListAdapter extends ListItemAdapter<Appointment> {
    private final boolean _future; //Indicates whether the adapter will be showing a list of future or past Appointments.

    //Constructor for AppointmentListAdapter
    //Parameters:
    //context - The context object. Used for resources.
    //resource - The layout resource file to use to build the views.
    //objects - The list of objects that the list view maps to.
    //future - Indicates whether the list will be showing future or past Appointments.
    AppointmentListAdapter(Context context, int resource, List<Appointment> objects, boolean future) {
        super(context, resource, objects);
        _future = future; //Flag to say whether we're dealing with future or past appointments.
    }

    //Builds a view holder object. Should only be called the very first time a view is inflated.
    @Override
    protected Object getHolder(View v) {
        // Reuses a holder already tagged on the view, so the findViewById lookups run only when no
        // holder is found.
        ViewHolder holder = (ViewHolder)v.getTag();
        //Check to see if a holder has already been set.
        if (holder == null) {
            holder = new ViewHolder();

            //Set each record in the view holder to its counterpart in the view.
            holder._month = v.findViewById(R.id.wp_card_month);
            holder._date = v.findViewById(R.id.wp_card_date);
            holder._year = v.findViewById(R.id.wp_card_year);
            holder._visitTitle = v.findViewById(R.id.wp_appointment_visit_title);
            holder._middleRow = v.findViewById(R.id.wp_appointment_provider_name);
            holder._bottomRow = v.findViewById(R.id.wp_appointment_other_info);
            holder._arriveBy = v.findViewById(R.id.wp_future_appointment_arrive_by);
            holder._icons = v.findViewById(R.id.wp_appt_icon_root);
            holder._dummyRoot = v.findViewById(R.id.wp_ApptListItem_Dummy);
            holder._dummyText = v.findViewById(R.id.wp_ApptListItem_DummyText);
            holder._dummyTextDefaultColors = holder._dummyText.getTextColors();
            holder._progressBar = v.findViewById(R.id.wp_ApptListItem_DummySpinner);
            holder._realRoot = v.findViewById(R.id.wp_appointment_withnot_detail);
            holder._root = v.findViewById(R.id.wp_appointment_simple_root);
            holder._externalDataIcon = v.findViewById(R.id.wp_provider_external_data);
            // The unviewed indicator is bound only for past lists and stays null in future lists.
            // Every use of it is guarded by !_future.
            if (!_future) { // if Past, set up unviewedVisitIndicator
                holder._unviewedVisitIndicator = v.findViewById(R.id.wp_unread_appointment_view);
            }
            holder._outerRoot = v.findViewById(R.id.wp_appointment_future_or_past_cell_root);
      }
        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Appointment item, Object holderObj, Context context) {
        ViewHolder holder = (ViewHolder)holderObj;

        holder._outerRoot.setBackgroundColor(Session.getBackgroundColor()); //Set the background to the proper theme.
        boolean clickable = false; //Represents whether the real (non-dummy) part of the Appointment item is clickable or not.
        // Reset on every bind, because a recycled view may still carry the larger minimum height
        // set by handlePlaceholderCell.
        holder._dummyRoot.setMinimumHeight(1); //Leave size for dummy root unset when not actually used.

        //Handle when the Appointment item is a real appointment.
        if (item != null && !(item instanceof DummyAppointment)) {
            // A null item is not a real appointment. It falls through to makeDummy and becomes the
            // placeholder cell.
            makeReal(context, item, holder);
        }
        else { //Handle when the Appointment item is a "dummy" cell.
            // Load-more cells return the passed-in false. Placeholder, empty and loading cells
            // return true.
            clickable = makeDummy(item, holder, clickable);
        }
        //At this point, we know how the Appointment cell will look, so set the clickable state of the real (non-dummy)
        //portion of the container.
        holder._realRoot.setClickable(clickable);
    }

    /**
     * Visibility is reset first because a recycled view may last have shown a dummy cell.
     */
    private void makeReal(Context context, Appointment item, ViewHolder holder){
        makeRealVisible(holder);
        setDateLayout(item, holder);
        setTitleAndUnreadLayout(item, holder);
        setMiddleLayout(item, holder);
        setBottomLayout(item, holder);
        setH2GLayout(item, holder);
        handleTitleIcons(context, item, holder._icons);
    }

    /**
     * Admissions and UpcomingLD show the location name and other visits show the provider name. An
     * empty string is passed when the needed object is null.
     */
    private void setMiddleLayout(Appointment item, ViewHolder holder){
        String middleLabelText = "";
        if (item.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission || item.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) {
            if (item.getLocation() != null) middleLabelText = item.getLocation().getName();
        } else if (item.getProvider() != null) middleLabelText = item.getProvider().getName();
        GenericUtil.showIfPresent(holder._middleRow, middleLabelText);
    }

    /**
     * Icon visibility is changed only when the H2G feature is available. Otherwise it is left as
     * the layout or an earlier bind set it.
     */
    private void setH2GLayout(Appointment item, ViewHolder holder){
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            if (item.getOrganizationInfo().isExternal()) {
                holder._externalDataIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder._externalDataIcon.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleAndUnreadLayout(Appointment item, ViewHolder holder){
        String visitTypeName = item.getVisitTypeName(getContext());
        holder._visitTitle.setText(visitTypeName);
        // The body style is applied first on every bind, so a recycled title does not keep the
        // headline style of an unviewed item.
        AndroidApi.setTextAppearance(context, holder._visitTitle, R.style.WP_Text_Body);
        // Only past appointments show the unviewed indicator
        if (!_future) {
            if (shouldDisplayUnviewedVisitIndicator(item)) {
                AndroidApi.setTextAppearance(context, holder._visitTitle, R.style.WP_Text_Headline);
                holder._unviewedVisitIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the indicator keeps its space in the layout.
                holder._unviewedVisitIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * All conditions must hold, including the "VISITSUMMARY" feature, so canceled, no-show and
     * left-without-seen visits never show as unviewed.
     */
    private boolean shouldDisplayUnviewedVisitIndicator(Appointment item) {
        return item.isNotViewed() &&
                item.isClinicalInformationAvailable() &&
                !item.isCanceled() &&
                !item.isNoShow() &&
                !item.isLeftWithoutSeen() &&
                Session.isFeatureEnabled("VISITSUMMARY");
    }

    private void setDateLayout(Appointment item, ViewHolder holder) {
        Date appointmentTime = item.getDate();
        // The date parts follow the same timezone rule as the time text: the phone's zone for
        // video visits and the appointment's zone otherwise.
        TimeZone tz = item.isTelemedicine() ? TimeZone.getDefault() : item.getTimeZone();

        holder._month.setText(DateUtil.monthInYearMediumToString(appointmentTime, tz));
        // The content description uses the full month name, while the visible text uses the medium
        // form.
        holder._month.setContentDescription(DateUtil.monthInYearFullToString(appointmentTime, tz));
        holder._month.setTextColor(Session.getTintColor());

        holder._date.setText(DateUtil.dayInMonthToString(appointmentTime, tz));
        holder._date.setTextColor(Session.getTintColor());

        holder._year.setText(DateUtil.fullYearToString(appointmentTime, tz));
        holder._year.setTextColor(Session.getTintColor());
    }

    private void setBottomLayout(Appointment item, ViewHolder holder) {
        Date appointmentTime = item.getDate();
        Context context = getContext();
        String bottomLabelText =  "";
        holder._arriveBy.setVisibility(View.GONE);

        // Admission and UpcomingLD rows get time text only for future, non-TBD visits. Past ones
        // leave the bottom row empty.
        if (item.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission || item.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) {
            if (!item.isTimeTbd() && _future) {
                bottomLabelText = AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(getContext(), item);
                holder._bottomRow.setTextDirection(View.TEXT_DIRECTION_LOCALE); // Lay out the time in the locale's text direction
            }
        } else {
            if (_future) {
                if (AppointmentDisplayManager.shouldDisplayArrivalTime(item)) {
                    // Arrive-by text is set only when shouldDisplayArrivalTime allows it. Past
                    // appointments never set it.
                    GenericUtil.showIfPresent(holder._arriveBy, AppointmentDisplayManager.getArrivalByString(getContext(), item));
                }
                bottomLabelText = AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(getContext(), item);
            }
            else {
              if(item.getProvider()!=null) bottomLabelText = item.getProvider().getDepartmentName();    
              // Only hide the background if VisitSummary isnt enabled, otherwise the red background for unread will appear the same as the main bg color.
              if (!Session.isFeatureEnabled("VISITSUMMARY")) {
                  holder._root.setBackgroundResource(R.color.wp_Transparent);
              }
            }
        }
        GenericUtil.showIfPresent(holder._bottomRow, bottomLabelText);

        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            if (item.getOrganizationInfo().isExternal()) {
                holder._externalDataIcon.setVisibility(View.VISIBLE);
            }
            else {
            holder._externalDataIcon.setVisibility(View.GONE);
            }
        }
    }

    void handleTitleIcons(Context context, Appointment appointment, LinearLayout icons){
        // Views are recycled, so old icons are removed before adding. Icons are added in order:
        // video, barcode, then geofence.
        icons.removeAllViews();

        if (_future && appointment.isTelemedicine()) {
            if (appointment.canJoinVideoVisit()) {
                addTitleIcon(context, icons, R.drawable.wp_video_visit_list, false);
            }
            else {
                addTitleIcon(context, icons, R.drawable.wp_video_visit_list_disabled, false);
            }
        }

        if(appointment.isECheckedInWithBarcode()){
            addTitleIcon(context, icons, R.drawable.wp_icon_2d_barcode, false);
        }

        if (AppointmentLocationManager.isCurrentlyMonitored(appointment, context)) {
            // Only the geofence icon is tinted, and it is the animated one.
            addTitleIcon(context, icons, R.drawable.wp_icon_geo_monitored_active_animated, true);
        }
    }

    // Creates and adds a title icon to list view
    private void addTitleIcon(Context context, LinearLayout icons, int iconResourceId, boolean colorifyDrawable) {
        ImageView icon = new ImageView(context);
        // A weight of 0 keeps each icon at its own width instead of sharing the row's spare space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0);
        // The dimension is rounded to whole pixels because setPadding takes ints.
        int padding = Math.round(context.getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setLayoutParams(params);
        icon.setImageResource(iconResourceId);

        icon.setPadding(padding, padding, padding, padding);
        icons.addView(icon);

        // The tint is applied before the animation is started.
        if (colorifyDrawable) UiUtil.colorifyDrawable(icon.getDrawable());
        // if possible start animated drawable
        Drawable drawable = icon.getDrawable();
        if(drawable instanceof Animatable) {
            Animatable locationIconAnimated = (Animatable) icon.getDrawable();
            // Skips start when the animation is already running, so rebinding does not restart it.
            if (!locationIconAnimated.isRunning())
                locationIconAnimated.start();
        }
    }

    /**
     * Only the dummy text and spinner are hidden here. The dummy root stays as it is, with its
     * minimum height reset in setViewFromHolder.
     */
    private void makeRealVisible(ViewHolder holder) {
        holder._realRoot.setVisibility(View.VISIBLE);
        holder._dummyText.setVisibility(View.GONE);
        holder._progressBar.setVisibility(View.GONE);
    }

    //Makes the dummy part of the Appointment item visible.
    //Parameters:
    //item - The dummy Appointment item.
    //holder - The view holder that tracks subviews.
    //clickable - A boolean that represents whether the dummy cell should be clickable. Using a parameter
    //because this method is accruing lots of returns in the current method it is called in.
    //Returns: Whether the dummy cell should be clickable or not.
    private boolean makeDummy(Appointment item, ViewHolder holder, boolean clickable){
        makeDummyVisible(holder);
        //Handle when the Appointment item is a dummy cell of some sort (placeholder, load more, or empty).
        if (item == null) {
            // A null item is the placeholder cell that leaves room for the floating bottom button.
            clickable = handlePlaceholderCell(holder);
           } else {
            //Check the subtype of the dummy Appointment so we know how to display it.
            DummyAppointment dummy = (DummyAppointment) item;
            // A dummy type not matched below returns the passed-in clickable value unchanged.
            if (dummy.getType() == DummyAppointment.DummyType.LoadMore) {
                handleLoadMoreCell(holder);
                }
                else if (dummy.getType() == DummyAppointment.DummyType.Empty) {
                clickable = handleEmptyCell(holder);
                }
                else if (dummy.getType() == DummyAppointment.DummyType.Loading) {
                clickable = handleLoadingCell(holder);
            }
        }
        return clickable;
    }

    private boolean handleLoadingCell(ViewHolder holder){
        //Make the cell clickable.
        boolean clickable = true;
        holder._dummyText.setVisibility(View.VISIBLE);
        holder._dummyText.setText(R.string.wp_loadingdialog_general);
        holder._dummyText.setTextColor(holder._dummyTextDefaultColors);
        holder._progressBar.setVisibility(View.VISIBLE);
        return clickable;
    }

    private boolean handleEmptyCell(ViewHolder holder){
        boolean clickable;
        clickable = true;
        holder._dummyText.setVisibility(View.VISIBLE);
        //Set the text of the empty cell based on the type of list it is in.
            if (_future) {
                holder._dummyText.setText(R.string.wp_appointments_emptyfuture);
            }
            else {
                holder._dummyText.setText(R.string.wp_appointments_emptypast);
        }
        holder._dummyText.setTextColor(holder._dummyTextDefaultColors);
        holder._progressBar.setVisibility(View.GONE); //Make sure the loading indicator is hidden.
        return clickable;
    }

    private boolean handlePlaceholderCell(ViewHolder holder) {
         boolean clickable = true; // Placeholder is always clickable
         holder._dummyText.setVisibility(View.GONE);
         holder._progressBar.setVisibility(View.GONE);
         holder._dummyRoot.setMinimumHeight(UiUtil.getHeightForBottomButton(context)); // Leave enough space for the button to float above view.
         return clickable;
    }

    private void handleLoadMoreCell(ViewHolder holder){
        holder._dummyText.setVisibility(View.VISIBLE);
        String loadMoreText = context.getString(R.string.wp_general_loadmore);
        // toUpperCase() uses the default locale.
        holder._dummyText.setText(loadMoreText.toUpperCase());
        holder._dummyText.setTextColor(Session.getTintColor());
        holder._progressBar.setVisibility(View.GONE);
    }

    /**
     * Only the real part is hidden. Each handle*Cell method then sets the dummy text and spinner
     * for its own cell type.
     */
    private void makeDummyVisible(ViewHolder holder){
        holder._realRoot.setVisibility(View.GONE);
    }

    
    //Private class used for keeping track of subviews.
    private class ViewHolder {
        /**
         * Filled once per view in getHolder. _unviewedVisitIndicator is left null for future
         * lists.
         */
        TextView _month;
        TextView _date;
        TextView _year;
        TextView _visitTitle;
        TextView _middleRow;
        TextView _bottomRow;
        LinearLayout _icons;
        TextView _arriveBy;
        View _unviewedVisitIndicator;
        View _dummyRoot;
        TextView _dummyText;
        ColorStateList _dummyTextDefaultColors;
        ProgressBar _progressBar;
        View _realRoot;
        View _root;
        ImageView _externalDataIcon;
        View _outerRoot;
    }
}
