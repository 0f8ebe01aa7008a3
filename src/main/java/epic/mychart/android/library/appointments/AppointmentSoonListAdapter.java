/*
 * Fills each row of the upcoming-appointment list from an Appointment by finding the row's
 * subviews once into a ViewHolder and rewriting them on every bind. setViewFromHolder first moves
 * the department view back if an earlier item moved it. It then sets the views every row shares
 * (background, title, date, time, provider, check-in and cancel actions, icons) and finally
 * applies either the inpatient or the outpatient variant, which may override some shared choices.
 * Because rows are recycled, most views get an explicit visibility on each bind so nothing from an
 * earlier appointment shows through. Taps on the action buttons start the web check-in or cancel
 * screens for a result, or show a call-to-cancel or cannot-cancel dialog.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for the list items of upcoming appointments
 */
class AppointmentSoonListAdapter extends AppointmentListAdapter
{
    /**
     * Result of eCheckInStatus; setECheckInLayout shows the e-check-in button only for ALLOWED.
     */
    private enum ECheckInStatus
    {
        ALLOWED,
        ADDL_STEP,
        UNALLOWED
    }

    AppointmentSoonListAdapter(Context context, List<Appointment> appointmentList, boolean isVisitTypeOrphaned)
    {

        // Every row uses the wp_apt_item_details layout; the orphaned visit type flag goes
        // straight to the base adapter.
        super(context, R.layout.wp_apt_item_details, appointmentList, isVisitTypeOrphaned);
    }

    @Override
    protected Object getHolder(View view)
    {
        // Reuses a holder found in the view's tag; when there is none, it looks up every subview
        // by ID and fills a new holder.
        ViewHolder holder = (ViewHolder)view.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();

            holder._month = (TextView)view.findViewById(R.id.wp_card_month);
            holder._date = (TextView)view.findViewById(R.id.wp_card_date);
            holder._year = (TextView)view.findViewById(R.id.wp_card_year);
            holder._providerImageView = (ProviderImageView)view.findViewById(R.id.wp_provider_image);
            holder._externalDataBadge = (ImageView)view.findViewById(R.id.wp_provider_external_data_badge);
            holder._externalDataIcon = (ImageView)view.findViewById(R.id.wp_provider_external_data);
            holder._visitTitle = (TextView)view.findViewById(R.id.wp_appointment_visit_title);
            holder._fullDate = (TextView)view.findViewById(R.id.wp_appointment_full_date);
            holder._time = (TextView)view.findViewById(R.id.wp_appointment_time);
            holder._arriveBy = (TextView)view.findViewById(R.id.wp_appointment_soon_arrive_by);
            holder._numSurgeries = (TextView)view.findViewById(R.id.wp_appointment_number_upcoming_surgeries);
            holder._providerName = (TextView)view.findViewById(R.id.wp_appointment_provider_name);
            holder._providerDept = (TextView)view.findViewById(R.id.wp_appointment_provider_dept);
            holder._providerDeptArrivalLocation = (TextView)view.findViewById(R.id.wp_appointment_provider_dept_arrival_location);
            holder._icons = (LinearLayout)view.findViewById(R.id.wp_appt_icon_root);
            holder._externalDataLayout = (LinearLayout)view.findViewById(R.id.wp__external_data_linear_layout);
            holder._appointmentDataLayout = (LinearLayout)view.findViewById(R.id.wp_appointment_data_linear_layout);

            holder._separator = view.findViewById(R.id.wp_cancel_echeckin_separator);
            holder._cancelECheckInRoot = view.findViewById(R.id.wp_cancel_echeckin_root);
            holder._eCheckInRoot = view.findViewById(R.id.wp_appointment_echeckin);
            holder._eCheckInIcon = (ImageView)view.findViewById(R.id.wp_appointment_echeckin_icon);
            holder._eCheckInButton = (TextView)view.findViewById(R.id.wp_appointment_echeckin_button);
            holder._cancelRoot = view.findViewById(R.id.wp_appointment_cancel);
            holder._cancelIcon = (ImageView)view.findViewById(R.id.wp_appointment_cancel_icon);
            holder._cancelButton = (TextView)view.findViewById(R.id.wp_appointment_cancel_button);
            holder._root = view.findViewById(R.id.wp_appointment_with_detail);
            holder._placeholder = view.findViewById(R.id.wp_placeholder_middle);
        }
        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Appointment appointment, Object viewHolder, Context context)
    {
        ViewHolder holder = (ViewHolder)viewHolder;

        // The reset must run before the other steps: the inpatient path can move the department
        // view into the external data layout, and the later steps expect to find it in the
        // appointment data layout.
        resetViewHolderLayout(appointment, context, holder);
        setSharedViewsLayout(appointment, context, holder);
        // UpcomingAdmission and UpcomingLD visits take the inpatient layout, and every other
        // category takes the outpatient one; both run after the shared layout, so their visibility
        // choices win.
        if (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission || appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD)
        {
            setInpatientSpecificLayout(appointment, context, holder);
        }
        else
        {
            setOutpatientSpecificLayout(appointment, holder);
        }
    }

    /**
     * Perform these actions if the visitTypeTitle is not null and not equal to the appointment's visitTypeTitle,
     * or if the provider department view is not in the appointment data layout
     * -Moves the provider department view back into the appointment data layout.
     * @param appointment current Appointment
     * @param context current Context
     * @param holder holder with views
     */
    private void resetViewHolderLayout(Appointment appointment, Context context, ViewHolder holder)
    {
        // This runs when the title already shows text that differs from this item's visit
        // type name, or when the department view is outside the appointment data layout.
        if ((!StringUtils.isNullOrWhiteSpace(holder._visitTitle.getText()) && !holder._visitTitle.getText().equals(appointment.getVisitTypeName(context)))
                || holder._providerDept.getParent() != holder._appointmentDataLayout)
        {
            //Move the department view back if it was moved for a previous item.
            ViewGroup parent = (ViewGroup)holder._providerDept.getParent();

            // Only a moved view is reinserted; if just the title differs but the view is already
            // in place, nothing changes.
            if (parent != holder._appointmentDataLayout)
            {
                parent.removeView(holder._providerDept);
                // Reinserts at one less than the arrival location view's index; for example, with
                // the arrival location at index 4 the department view goes in at index 3.
                holder._appointmentDataLayout.addView(holder._providerDept,
                        holder._appointmentDataLayout.indexOfChild(holder._providerDeptArrivalLocation) - 1);
            }
        }
    }

    /**
     * Sets the views whose layout depends on non-inpatient appointments.
     * @param appointment
     * @param holder
     */
    private void setOutpatientSpecificLayout(Appointment appointment, ViewHolder holder)
    {
        // The provider may be null, and then both department lines are hidden below.
        Provider provider = appointment.getProvider();
        //Set surgery view.
        holder._numSurgeries.setVisibility(View.GONE);

        // Telemedicine visits, and visits with no provider, show neither the department nor the
        // arrival location.
        if (!appointment.isTelemedicine() && provider != null)
        {
            //Set provider's dept.
            holder._providerDept.setText(provider.getDepartmentName());
            holder._providerDept.setVisibility(View.VISIBLE);
            // Clears the top padding and title style that the inpatient path may have set on this
            // recycled view.
            holder._providerDept.setPadding(0, 0, 0, 0);
            // The single-argument setTextAppearance exists from API 23; older versions need the
            // overload that takes a Context.
            if(Build.VERSION.SDK_INT >= 23) {
                holder._providerDept.setTextAppearance(R.style.WP_Text_Subhead_Secondary);
            } else {
                holder._providerDept.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
            }

            // Stays empty when the provider has no department, and that hides the arrival line
            // below.
            String arrivalLocation = "";
            if (provider.getDepartment() != null)
            {
                arrivalLocation = provider.getDepartment().getArrivalLocation();
            }

            // In-home visits never show an arrival location, even when the department has one.
            if (!appointment.isInHomeVisit() && !StringUtils.isNullOrWhiteSpace(arrivalLocation))
            {
                holder._providerDeptArrivalLocation.setText(arrivalLocation);
                holder._providerDeptArrivalLocation.setVisibility(View.VISIBLE);
            }
            else
            {
                holder._providerDeptArrivalLocation.setVisibility(View.GONE);
            }
        }
        else
        {
            holder._providerDept.setVisibility(View.GONE);
            holder._providerDeptArrivalLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the views whose layout depends on inpatient appointments
     * @param appointment
     * @param context
     * @param holder
     */
    private void setInpatientSpecificLayout(Appointment appointment, Context context, ViewHolder holder)
    {
        //Hide provider name.
        holder._providerName.setVisibility(View.GONE);
        //Remove provider's image.
        holder._providerImageView.setVisibility(View.GONE);
        //Remove arrive-by time
        holder._arriveBy.setVisibility(View.GONE);
        //Remove time for if it's TBD
        if(appointment.isTimeTbd())
        {
            // Hidden only when the time is TBD; otherwise setTimeLayout has already set the time
            // line.
            holder._time.setVisibility(View.GONE);
        }
        //Set surgeries view.
        int numSurg = appointment.getSurgeryCount();
        // With a count of 2, for example, getQuantityString picks the plural form and fills in 2;
        // a count of zero hides the line instead of formatting text.
        if (numSurg > 0)
        {
            String numUpcomingSurgStr = context.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_surgeries, numSurg, numSurg);
            GenericUtil.showIfPresent(holder._numSurgeries, numUpcomingSurgStr);
        }
        else
        {
            holder._numSurgeries.setVisibility(View.GONE);
        }

        //Converts provider dept to hospital location
        convertProviderDeptToHospitalLocation(appointment, context, holder);
    }

    /**
     * Converts provider dept to hospital location
     * @param appointment the appointment object of the array list
     * @param context the application context
     * @param holder the view holder which contains the item's views
     */
    private void convertProviderDeptToHospitalLocation(Appointment appointment, Context context, ViewHolder holder) {
        // getLocation is used without a null check, so this path relies on inpatient appointments
        // returning a location object.
        AppointmentLocation locationObject = appointment.getLocation();

        // With a location name, the department view is reused to show the hospital location in
        // title style; without one, both location lines are hidden.
        if (!StringUtils.isNullOrWhiteSpace(locationObject.getName())) {
            holder._providerDept.setText(locationObject.getName());
            holder._providerDept.setVisibility(View.VISIBLE);
            // The outpatient path sets this padding back to zero.
            holder._providerDept.setPadding(0, (int) context.getResources().getDimension(R.dimen.wp_general_padding), 0, 0);  // apply padding for T3 copy.

            if (Build.VERSION.SDK_INT >= 23) {
                holder._providerDept.setTextAppearance(R.style.WP_Text_Title3);
            } else {
                holder._providerDept.setTextAppearance(context, R.style.WP_Text_Title3);
            }

            // For external appointments the standalone external icon replaces the badge that
            // setProviderLayout may have shown, and the department view moves into the external
            // data layout beside it; resetViewHolderLayout moves it back on the next bind.
            if (appointment.isExternal()) {
                holder._externalDataBadge.setVisibility(View.GONE);
                holder._externalDataIcon.setVisibility(View.VISIBLE);
                ViewGroup parent = (ViewGroup)holder._providerDept.getParent();
                parent.removeView(holder._providerDept);
                holder._externalDataLayout.addView(holder._providerDept);
            }
            // The arrival location line is reused to show the location's display address.
            GenericUtil.showIfPresent(holder._providerDeptArrivalLocation, locationObject.getAddressForDisplay());
        } else {
            holder._providerDept.setVisibility(View.GONE);
            holder._providerDeptArrivalLocation.setVisibility(View.GONE);

        }
    }

    /**
     * Sets the views whose layout does not depend on above information.
     * @param appointment
     * @param context
     * @param holder
     */
    private void setSharedViewsLayout(Appointment appointment, final Context context, ViewHolder holder)
    {
        holder._root.setBackgroundColor(Session.getBackgroundColor());

        //Set visit type title.
        holder._visitTitle.setText(appointment.getVisitTypeName(getContext()));
        //Set date.
        setDateLayout(appointment, holder);
        //Set time.
        setTimeLayout(appointment, context, holder);
        //Set provider name, image.
        setProviderLayout(appointment, holder);
        //Set e-check in.
        setECheckInLayout(appointment, context, holder);

        /// Handle icons
        handleTitleIcons(context, appointment, holder._icons);
    }

    /**
     * Sets the time label depending on whether or not time is TBD
     * @param appointment
     * @param context
     * @param holder
     */
    private void setTimeLayout(Appointment appointment, Context context, ViewHolder holder)
    {
        // Stays empty when no arrive-by time is shown, and that choice sets the style of the time
        // line below.
        String arriveByText = "";
        if (AppointmentDisplayManager.shouldDisplayArrivalTime(appointment))
        {
            arriveByText = AppointmentDisplayManager.getArrivalByString(context, appointment);
            holder._arriveBy.setText(arriveByText);
            holder._arriveBy.setVisibility(View.VISIBLE);
        }
        else
        {
            holder._arriveBy.setVisibility(View.GONE);
        }

        String appointmentTime = AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(context, appointment);

        if (!StringUtil.isNullOrEmpty(appointmentTime))
        {
            holder._time.setText(appointmentTime);
            holder._time.setVisibility(View.VISIBLE);

            // With no arrive-by line, the time is the main text in Title3 with the primary color;
            // with one, it drops to secondary callout text.
            if (StringUtil.isNullOrEmpty(arriveByText))
            {
                holder._time.setTextAppearance(context, R.style.WP_Text_Title3);
                holder._time.setTextColor(UiUtil.getColorFromAttribute(context, android.R.attr.textColorPrimary));
            }
            else
            {
                holder._time.setTextAppearance(getContext(), R.style.WP_Text_Callout_Secondary);
                holder._time.setTextColor(UiUtil.getColorFromAttribute(getContext(), android.R.attr.textColorSecondary));
            }
        }
        else
        {
            holder._time.setVisibility(View.GONE);  //no time string indicates that this should not be displayed
        }
    }

    /**
     * Sets the month, date, year, and full (day of the week, month, date, and year) dates of the appointment.
     * @param appointmentList
     * @param holder
     */
    private void setDateLayout(Appointment appointmentList, ViewHolder holder)
    {
        Date date = appointmentList.getDate();
        TimeZone timeZone;
        // Telemedicine dates use the device's default zone; other visits use the appointment's own
        // zone for month, day, year and full date alike.
        if (appointmentList.isTelemedicine())
        {
            timeZone = TimeZone.getDefault();
        }
        else
        {
            timeZone = appointmentList.getTimeZone();
        }

        holder._month.setText(DateUtil.monthInYearMediumToString(date, timeZone));
        holder._month.setContentDescription(DateUtil.monthInYearFullToString(date, timeZone));
        holder._month.setTextColor(Session.getTintColor());
        holder._date.setText(DateUtil.dayInMonthToString(date, timeZone));
        holder._date.setTextColor(Session.getTintColor());
        holder._year.setText(DateUtil.fullYearToString(date, timeZone));
        holder._year.setTextColor(Session.getTintColor());

        String dateStr = DateUtil.dateToString(context, date, DateUtil.DateFormatType.FULL, timeZone);
        holder._fullDate.setText(dateStr);

        // On-demand video visits hide the month, day, and year
        if (appointmentList.isOnDemandVideoVisit()) {
            // The month becomes INVISIBLE rather than GONE, so it still takes up its space while
            // the day, year and full date collapse.
            holder._month.setVisibility(View.INVISIBLE);
            holder._date.setVisibility(View.GONE);
            holder._year.setVisibility(View.GONE);
            holder._fullDate.setVisibility(View.GONE);
        } else {
            holder._month.setVisibility(View.VISIBLE);
            holder._date.setVisibility(View.VISIBLE);
            holder._year.setVisibility(View.VISIBLE);
            holder._fullDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the e-check in button and cancel button of an appointment
     * @param appointment
     * @param context
     * @param holder
     */
    private void setECheckInLayout(Appointment appointment, Context context, ViewHolder holder)
    {
        //Get e-check in status.
        ECheckInStatus eCheckInStatus = eCheckInStatus(appointment);
        appointment.isExternal();
        // E-check-in needs both service availability and an ALLOWED status; the feature flag is
        // checked inside eCheckInStatus.
        boolean canECheckIn = AppointmentService.isECheckInAvailable(appointment)
                && eCheckInStatus == ECheckInStatus.ALLOWED;
        // The cancel button needs the redesign feature set as well as a cancelable appointment.
        boolean canCancel = Session.hasUiRedesignFeaturesAvailable() && AppointmentService.isAppointmentCancelable(appointment);
        final Provider provider = appointment.getProvider();


        // With neither action, the separator and the whole action row are hidden and no listeners
        // are set.
        if (!canECheckIn && !canCancel)
        {
            holder._separator.setVisibility(View.GONE);
            holder._cancelECheckInRoot.setVisibility(View.GONE);
            //this appointment needs neither an e-check in nor a cancel button, so return
            return;
        }
        holder._separator.setVisibility(View.VISIBLE);
        holder._cancelECheckInRoot.setVisibility(View.VISIBLE);

        // The placeholder ends up visible only when both buttons show: createECheckInButton makes
        // it visible, and either missing action hides it again below.
        if(canECheckIn) {
            createECheckInButton(appointment, context, holder, canCancel);
        } else {
            holder._placeholder.setVisibility(View.GONE);
            holder._eCheckInRoot.setVisibility(View.GONE);
        }

        //create cancel button
        if(canCancel) {
            createCancelButton(appointment, context, holder, provider, canECheckIn);
        } else {
            holder._placeholder.setVisibility(View.GONE);
            holder._cancelRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Create the e-checkin button if the current appointment is e-checkable
     * @param item
     * @param context
     * @param holder
     * @param hasCancel
     */
    private void createECheckInButton(final Appointment item, final Context context, ViewHolder holder, boolean hasCancel) {
        holder._placeholder.setVisibility(View.VISIBLE);
        holder._eCheckInRoot.setVisibility(View.VISIBLE);

        holder._eCheckInButton.setTextColor(Session.getTintColor());
        holder._eCheckInButton.setText(CustomStrings.get(context, CustomStrings.StringType.ECheckIn));
        UiUtil.colorifyDrawable(holder._eCheckInIcon.getDrawable());
        //Set on click listeners
        View.OnClickListener eCheckInOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show e-check in webview
                Intent webCheckInOnline = WebCheckInOnlineActivity.makeCheckInOnlineIntent(context, item.getCsn(), item.getOrganizationInfo());
                if (webCheckInOnline != null) {
                    // The context is cast to MyChartActivity so the screen starts for a result
                    // with request code 3.
                    MyChartActivity myChartActivity = (MyChartActivity)context;
                    myChartActivity.startActivityForResult(webCheckInOnline, 3);
                }
            }
        };
        holder._eCheckInRoot.setOnClickListener(eCheckInOnClickListener);

        // With no cancel button, the whole action row acts as the check-in button; otherwise the
        // row's listener is cleared so taps reach only the separate buttons.
        if( !hasCancel ) {
            holder._cancelECheckInRoot.setOnClickListener(eCheckInOnClickListener);
        } else {
            holder._cancelECheckInRoot.setOnClickListener(null);
        }
    }

    /**
     * Create cancel button if the current appointment is cancelable
     * @param item
     * @param context
     * @param holder
     * @param provider
     * @param hasECheckIn
     */
    private void createCancelButton(final Appointment item, final Context context, ViewHolder holder, final Provider provider, boolean hasECheckIn) {
        holder._cancelRoot.setVisibility(View.VISIBLE);
        holder._cancelButton.setTextColor(Session.getTintColor());
        UiUtil.colorifyDrawable(holder._cancelIcon.getDrawable());

        //Set on click listener
        View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online cancel, direct or by request, comes first; otherwise a provider with a
                // cancel phone number gets the call dialog, and with neither a cannot-cancel
                // message appears.
                if (item.isCancelDirectAllowed() || item.isCancelRequestAllowed()) {
                    startCancelActivity(context, item);
                } else if (provider != null && provider.getCancelPhone().length() > 0) {
                    displayCallToCancelDialog(context, provider);
                } else {
                    DialogUtil.showOkDialog(context, R.string.wp_futureappointment_cannotcancel);
                }
            }
        };

        holder._cancelRoot.setOnClickListener(cancelOnClickListener);
        // Only without e-check-in does the row forward taps to cancel; when both show,
        // createECheckInButton has already cleared the row's listener, since it runs first.
        if( !hasECheckIn ) {
            holder._cancelECheckInRoot.setOnClickListener(cancelOnClickListener);
        }
    }

    private void startCancelActivity(final Context context, final Appointment item)
    {
        // Launch the CancelAppointmentActivity screen
        Intent cancelIntent = new Intent(context, CancelAppointmentActivity.class);
        // The whole appointment goes to the cancel screen, and isDirCancel tells it whether direct
        // cancel is allowed or only a request.
        cancelIntent.putExtra("appointment", item);
        if(item.isCancelDirectAllowed()) {
            cancelIntent.putExtra("isDirCancel", true);
        } else {
            cancelIntent.putExtra("isDirCancel", false);
        }
        MyChartActivity myChartActivity = (MyChartActivity)context;
        // Starts for a result with request code 4; the check-in screen uses 3.
        myChartActivity.startActivityForResult(cancelIntent, 4);
    }

    /**
     * Displays a dialog that prompts the user to call the provider to cancel an appointment when the appointment
     * is not cancel-able online
     * @param context
     * @param provider
     */
    private void displayCallToCancelDialog(final Context context, final Provider provider)
    {
        // The dialog has no title; the message carries the provider's cancel phone number.
        String dialogTitle = null;
        String dialogMessage = context.getString(R.string.wp_futureappointment_calltocancel, provider.getCancelPhone());
        String acceptString = context.getString(R.string.wp_futureappointment_makecall);
        String cancelString = context.getString(R.string.wp_futureappointment_donotmakecall);


        DialogUtil.IOnTwoButtonClickListener dialogListener = new DialogUtil.IOnTwoButtonClickListener()
        {
            @Override
            public void onYesClick(DialogInterface dialog, int which)
            {
                // Yes places a call to the same cancel phone through the hosting MyChartActivity;
                // No and dismissal do nothing.
                MyChartActivity myChartActivity = (MyChartActivity)context;
                GenericUtil.makeCall(myChartActivity, provider.getCancelPhone());
            }

            @Override
            public void onNoClick(DialogInterface dialog, int which)
            {
                // Do nothing
            }

            @SuppressWarnings("EmptyMethod")
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Do nothing
            }
        };

        DialogUtil.showYesNoDialog(context, dialogTitle, dialogMessage, acceptString, cancelString, dialogListener);
    }

    /**
     * Sets the provider name, image views
     * @param appointmentList
     * @param holder
     */
    private void setProviderLayout(Appointment appointmentList, ViewHolder holder)
    {
        final Provider provider = appointmentList.getProvider();
        boolean appointmentIsExternal = appointmentList.isExternal();

        // With no provider, the name line is hidden; the inpatient path hides it in any case.
        if (provider != null)
        {
            holder._providerName.setVisibility(View.VISIBLE);
            holder._providerName.setText(provider.getName());
        }
        else
        {
            holder._providerName.setVisibility(View.GONE);
        }

        // An external appointment with a loadable image shows the badge on the image and hides the
        // standalone icon; without a loadable image it hides the badge and shows the icon.
        // Non-external appointments show neither.
        if (holder._providerImageView.canLoadProviderImage(provider))
        {
            holder._providerImageView.setVisibility(View.VISIBLE);
            holder._providerImageView.setProviderImage(provider, provider.getName());
            if (appointmentIsExternal)
            {
                holder._externalDataBadge.setVisibility(View.VISIBLE);
                holder._externalDataIcon.setVisibility(View.GONE);
            }
            else
            {
                holder._externalDataBadge.setVisibility(View.GONE);
                holder._externalDataIcon.setVisibility(View.GONE);
            }
        }
        else
        {
            holder._providerImageView.setVisibility(View.GONE);
            if (appointmentIsExternal)
            {
                holder._externalDataBadge.setVisibility(View.GONE);
                holder._externalDataIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder._externalDataBadge.setVisibility(View.GONE);
                holder._externalDataIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the row's subviews found in getHolder; _providerDept is the one view whose parent
     * changes, between _appointmentDataLayout and _externalDataLayout.
     */
    private class ViewHolder
    {
        TextView _month;
        TextView _date;
        TextView _year;
        TextView _fullDate;
        ProviderImageView _providerImageView;
        ImageView _externalDataIcon;
        ImageView _externalDataBadge;
        TextView _visitTitle;
        TextView _time;
        TextView _arriveBy;
        TextView _numSurgeries;
        TextView _providerDept;
        TextView _providerDeptArrivalLocation;
        TextView _providerName;
        LinearLayout _icons;
        LinearLayout _externalDataLayout;
        LinearLayout _appointmentDataLayout;
        View _separator;
        View _cancelECheckInRoot;
        View _eCheckInRoot;
        ImageView _eCheckInIcon;
        TextView _eCheckInButton;
        View _cancelRoot;
        ImageView _cancelIcon;
        TextView _cancelButton;
        View _root;
        View _placeholder;
    }

    /**
     * With the ECHECKIN feature off, every appointment is UNALLOWED; otherwise NotStarted and
     * InProgress are ALLOWED and every other state is UNALLOWED.
     */
    private ECheckInStatus eCheckInStatus(Appointment appointment)
    {
        if (!Session.isFeatureEnabled("ECHECKIN"))
        {
            return ECheckInStatus.UNALLOWED;
        }

        switch (appointment.getECheckInStatus())
        {
            case NotStarted:
            case InProgress:
                return ECheckInStatus.ALLOWED;
            default:
                return ECheckInStatus.UNALLOWED;
        }
    }
}
