package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class used to populate various information for auto-waitlist offers and display them.
 *
 */
final class OfferDisplayManager {

    /**
     * Default constructor for the {@link OfferDisplayManager}.
     */
    private OfferDisplayManager() {
        super();
    }

    /**
     * Creates a view to represent an auto-waitlist appointment.
     * @param context The context.
     * @param inflater The layout inflater for inflating the view.
     * @param llContent The root linear layout to attach this view to.
     * @param appt The appointment for which to create a view.
     * @param isOfferedAppt Whether or not the appointment is an offered appointment.
     * @param hasLinkedAppt Whether or not the parent has a linked appointment.
     * @return The view that represents the provided appointment.
     */
    private static View makeAutoWaitListApptView(Context context, LayoutInflater inflater, LinearLayout llContent, AutoWaitListAppointment appt, boolean isOfferedAppt, boolean hasLinkedAppt) {
        // Pass false so the cell is not attached during inflation. The cell is added at the end of
        // this method instead. Inflating with true would return llContent itself, and the
        // findViewById lookups below would then hit the first matching cell in llContent rather
        // than this one.
        final View vAppt = inflater.inflate(R.layout.wp_apt_offer_cell_info, llContent, false);
        TextView txtHeader = (TextView) vAppt.findViewById(R.id.wp_offercell_info_header);
        TextView txtVisitType = (TextView) vAppt.findViewById(R.id.wp_offercell_info_visittype);
        TextView txtProvider = (TextView) vAppt.findViewById(R.id.wp_offercell_info_provider);
        TextView txtDateTime = (TextView) vAppt.findViewById(R.id.wp_offercell_info_day_in_week);
        TextView txtTime = (TextView) vAppt.findViewById(R.id.wp_offercell_info_time);
        TextView txtMonth = (TextView) vAppt.findViewById(R.id.wp_card_month);
        TextView txtDay = (TextView) vAppt.findViewById(R.id.wp_card_date);
        TextView txtYear = (TextView) vAppt.findViewById(R.id.wp_card_year);
        TextView txtAction1 = (TextView) vAppt.findViewById(R.id.wp_offercell_info_action1);
        TextView txtAction2 = (TextView) vAppt.findViewById(R.id.wp_offercell_info_action2);

        fillInApptInfo(context, appt,
                       txtVisitType, txtProvider, txtTime, txtDateTime,
                       (TextView) vAppt.findViewById(R.id.wp_offercell_info_department),
                       txtMonth, txtDay, txtYear);

        String header;
        // Without a linked appointment, the offered cell shows both actions at equal weight (1 and
        // 1). With a linked appointment, each cell shows one action spanning weight 2, and action2
        // is removed from layout.
        if (!hasLinkedAppt) {
            header = context.getString(R.string.wp_offercell_info_header_offer);

            txtAction1.setText(R.string.wp_offercell_info_action_offer);
            UiUtil.setWeight(txtAction1, 1);
            UiUtil.setWeight(txtAction2, 1);
            // Each button gets a margin of 2 on a different side, leaving a gap between the pair.
            // Sides passed as -1 are not being set here.
            UiUtil.setMargins(context, txtAction1, -1, 2, -1, -1);
            UiUtil.setMargins(context, txtAction2, -1, -1, -1, 2);

            txtAction2.setVisibility(View.VISIBLE);
        } else {
            // The offered cell keeps the offer wording, while the linked cell gets the keep
            // wording and styling. Each cell is freshly inflated, so the background and padding
            // set in the keep branch never carry over to another cell.
            if (isOfferedAppt) {
                header = context.getString(R.string.wp_offercell_info_header_offer);

                txtAction1.setText(R.string.wp_offercell_info_action_offer);
                UiUtil.setWeight(txtAction1, 2);
                UiUtil.setWeight(txtAction2, 0);

                txtAction2.setVisibility(View.GONE);
            } else {
                header = context.getString(R.string.wp_offercell_info_header_keep);

                txtAction1.setText(R.string.wp_offercell_info_action_keep);
                txtAction1.setBackgroundResource(R.drawable.wp_button_flat_blue_selector);
                // getDimension returns pixels as a float, and setPadding needs whole pixels, so
                // the value is rounded.
                int textPadding = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding));
                txtAction1.setPadding(0, textPadding, 0, textPadding);
                UiUtil.setWeight(txtAction1, 2);
                UiUtil.setWeight(txtAction2, 0);

                txtAction2.setVisibility(View.GONE);
            }
        }

        // toUpperCase() uses the device's default locale.
        txtHeader.setText(header.toUpperCase());
        txtHeader.setTextColor(Session.getTintColor());

        // The cell is attached here, so callers must not add the returned view again. Cells appear
        // in call order, so the linked appointment comes before the offered one.
        llContent.addView(vAppt);
        return vAppt;
    }

    /**
     * Fill in the provided views with data from the provided appointment.
     * @param context The context.
     * @param appt The appointment containing the data.
     * @param txtVisitType The textview to contain the visit type name.
     * @param txtProvider The textview containing the provider name.
     * @param txtTime The textview to contain the time of the appointment.
     * @param txtDateTime The textview containing the day of the appointment in the week.
     * @param txtDepartment The textview to contain the department name.
     * @param txtMonth The textview containing the month of the appointment.
     * @param txtDay The textview containing the day of the appointment.
     * @param txtYear The textview to contain the year of the appointment.
     */
    private static void fillInApptInfo(Context context, AutoWaitListAppointment appt,
                                       TextView txtVisitType, TextView txtProvider,
                                      TextView txtTime, TextView txtDateTime,
                                      TextView txtDepartment,
                                      TextView txtMonth, TextView txtDay, TextView txtYear) {
        String apptProvider, apptDepartment;
        String apptVisitTypeName = appt.getVisitTypeName();

        Date date = appt.getDateTime();
        TimeZone timeZone = appt.getTimeZone();
        Provider provider = appt.getProvider();
        // Without a provider, both fields are set to empty text. When a provider is present, its
        // department is read without a null check.
        if (provider != null) {
            apptProvider = provider.getName();
            apptDepartment = provider.getDepartment().getName();
        } else {
            apptProvider = "";
            apptDepartment = "";
        }

        txtVisitType.setText(apptVisitTypeName);
        txtProvider.setText(apptProvider);
        txtDepartment.setText(apptDepartment);
        // Both date and time use the appointment's own time zone, so they show the appointment's
        // local time, not the device's.
        txtDateTime.setText(DateUtil.dayOfWeekRelativeOrFullToString(context, date, appt.getTimeZone()));
        txtTime.setText(DateUtil.dateToString(context, date, DateUtil.DateFormatType.TIME, appt.getTimeZone()));

        txtMonth.setTextColor(Session.getTintColor());
        txtMonth.setText(DateUtil.monthInYearMediumToString(date, timeZone));
        txtMonth.setContentDescription(DateUtil.monthInYearFullToString(date, timeZone));

        txtDay.setTextColor(Session.getTintColor());
        txtDay.setText(DateUtil.dayInMonthToString(date, timeZone));

        txtYear.setTextColor(Session.getTintColor());
        txtYear.setText(DateUtil.fullYearToString(date, timeZone));
    }

    /**
     * Handles the status of the provided offer, including showing an indeterminate checking-status spinner if the request
     * is pending, or updating the status text and showing the offer information.
     * @param context The context.
     * @param holder The view holder containing the views that will display offer status.
     * @param myOffer The offer that has a status that should be handled.
     * @param position The position of the offer in the list.
     * @param listener The IEntryClickListener for handling button-clicks.
     */
    static void handleStatus(Context context, OffersViewHolder holder, Offer myOffer,
                             int position, IEntryClickListener listener) {
        // While a request is pending, only the spinner shows. llContent is left as the adapter
        // emptied it.
        if (myOffer.isRequestPending()) {
            holder.vgInfo.setVisibility(View.GONE);
            holder.pending.setVisibility(View.VISIBLE);
        } else {
            holder.vgInfo.setVisibility(View.VISIBLE);
            holder.pending.setVisibility(View.GONE);

            RespondingMyChartUser chartuser = myOffer.getRespondingUser();
            // name stays null when there is no responding user. Null or whitespace-only names
            // select the "nouser" strings.
            String name = null;
            if (chartuser != null) {
                name = chartuser.getName();
            }

            // getStatus() must not return null, because switching on a null enum throws
            // NullPointerException. Only Active makes llContent visible; every other case hides
            // it.
            switch (myOffer.getStatus()) {
                case Active:
                    showExpirationTime(context, holder.txtStatus, myOffer);
                    showActiveOfferInfo(context, holder, myOffer, position, listener);
                    break;
                case Declined:
                    if (!StringUtils.isNullOrWhiteSpace(name)) {
                        holder.txtStatus.setText(context.getString(R.string.wp_offercell_status_declined, name));
                    } else {
                        holder.txtStatus.setText(context.getString(R.string.wp_offercell_status_declined_nouser));
                    }
                    holder.llContent.setVisibility(View.GONE);
                    break;
                case Accepted:
                    // An accepted offer reports the parent's current appointment, not the offered
                    // one.
                    final AutoWaitListAppointment offeredAppt = myOffer.getParent().getCurrentAppointment();
                    String apptDate = DateUtil.relativeDateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.FULL, offeredAppt.getTimeZone());
                    String apptTime = DateUtil.dateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.TIME, offeredAppt.getTimeZone());
                    if (!StringUtils.isNullOrWhiteSpace(name)) {
                        holder.txtStatus.setText(context.getString(R.string.wp_offercell_status_accepted, name, apptDate, apptTime));
                    } else {
                        holder.txtStatus.setText(context.getString(R.string.wp_offercell_status_accepted_nouser, apptDate, apptTime));
                    }
                    holder.llContent.setVisibility(View.GONE);
                    break;
                // These three statuses share one message.
                case Expired:
                case Deleted:
                case Unavailable:
                    holder.txtStatus.setText(context.getString(R.string.wp_offercell_status_unavailable));
                    holder.llContent.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Show the information for the provided offer.  Populate the cell's views with the
     * information from the offer, or the current linked appointment, if applicable.
     * @param context The context.
     * @param holder The collection of views that will contain information.
     * @param myOffer The offer to show the information for.
     * @param position The position of the offer in the list.
     * @param listener The listener contains events for the Action buttons.
     */
    private static void showActiveOfferInfo(Context context, OffersViewHolder holder, final Offer myOffer, final int position, final IEntryClickListener listener) {
        // This row may be recycled from a non-active offer whose content was hidden, so it is
        // shown again here.
        holder.llContent.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final boolean hasLinkedAppt = myOffer.getParent().getLinkedAppointment() != null;
        View vCurrAppt = null, vOfferedAppt;

        // The linked cell is built first so it sits before the offered cell in llContent.
        if (hasLinkedAppt) {
            //Include the linked appointment.
            vCurrAppt = makeAutoWaitListApptView(context,
                                                 inflater,
                                                 holder.llContent,
                                                 myOffer.getParent().getLinkedAppointment(),
                                                 false,
                                                 true);

            // On the linked cell this action means keeping the current appointment, which is sent
            // as declining the offer.
            vCurrAppt.findViewById(R.id.wp_offercell_info_action1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pending is checked when the tap happens, not when the row was bound, so taps
                    // after a response has started are ignored. position is the value captured at
                    // bind time.
                    if (listener != null && !myOffer.isRequestPending()) {
                        listener.declineOfferClicked(position, myOffer);
                    }
                }
            });
        }

        vOfferedAppt = makeAutoWaitListApptView(context,
                                                inflater,
                                                holder.llContent,
                                                myOffer.getOfferedAppointment(),
                                                true,
                                                hasLinkedAppt);

        vOfferedAppt.findViewById(R.id.wp_offercell_info_action1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !myOffer.isRequestPending()) {
                    listener.interestedInOfferClicked(position, myOffer);
                }
            }
        });

        View vAction2 = vOfferedAppt.findViewById(R.id.wp_offercell_info_action2);

        if (!hasLinkedAppt) {
            vAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && !myOffer.isRequestPending()) {
                        listener.declineOfferClicked(position, myOffer);
                    }
                }
            });
        } else {
            // With a linked appointment, action2 is GONE. Any listener left from earlier is still
            // cleared.
            vAction2.setOnClickListener(null);
        }

        if (hasLinkedAppt) {
            //There are two appointments.  Set accordingly.
            UiUtil.setWeight(vOfferedAppt, 1);
            UiUtil.setWeight(vCurrAppt, 1);

            // Each cell gets half the content margin on its inner side, so the gap between them
            // equals one full margin. For example, a 16px margin gives 8px per cell.
            float margin = context.getResources().getDimension(R.dimen.wp_offercell_contentmargin) / 2.0f;
            UiUtil.setMargins(context, vOfferedAppt, -1, margin, -1, -1);
            UiUtil.setMargins(context, vCurrAppt, -1, -1, -1, margin);
        } else {
            //There is only the single offered appointment.  Set accordingly.
            UiUtil.setWeight(vOfferedAppt, 2);
        }
    }

    /**
     * Shows the expiration time of an offer in a textview.  If no expiration time is provided, it defaults
     * to the current time.
     * @param context The context used for creating the string
     * @param txtView The textview that will be updated.
     * @param myOffer The offer containing the expiration date.
     */
    private static void showExpirationTime(Context context, TextView txtView, Offer myOffer) {
        Date expirationInstantUTC = myOffer.getExpirationInstantUTC();
        // A missing expiration falls back to the current instant, so it shows as today at the
        // current time.
        if (expirationInstantUTC == null) {
            expirationInstantUTC = new Date();
        }
        boolean hasLinkedAppt = myOffer.getParent().getLinkedAppointment() != null;
        txtView.setText(formatActiveStatusText(context, expirationInstantUTC, hasLinkedAppt));
    }

    /**
     * Creates the status text shown for an active offer.  Brings in logic for special date formatting.
     * @param context The context.
     * @param date The expiration date being represented.
     * @param hasLinkedAppt Whether or not the parent of this offer has a linked appointment.
     * @return A formatted string containing the expiration information.
     */
    private static CharSequence formatActiveStatusText(Context context, Date date, boolean hasLinkedAppt) {
        // No time zone is passed here, unlike the appointment times.
        String timeString = DateUtil.dateToString(context, date, DateUtil.DateFormatType.TIME);
        // 0 is used as the "neither today nor tomorrow" marker. Android never assigns 0 as a
        // resource ID.
        int resourceId = 0;
        //Determine special strings for today and tomorrow.
        if (DateUtil.isToday(date)) {
            resourceId = hasLinkedAppt ? R.string.wp_offercell_status_active_today : R.string.wp_offercell_status_active_today_nonlink;
        } else if (DateUtil.isTomorrow(date)) {
            resourceId = hasLinkedAppt ? R.string.wp_offercell_status_active_tomorrow : R.string.wp_offercell_status_active_tomorrow_nonlink;
        }

        StyleSpan normTypeface = new StyleSpan(Typeface.NORMAL);
        ForegroundColorSpan textColor = new ForegroundColorSpan(AndroidApi.getColor(context, R.color.wp_Red));
        CharacterStyle[] normalizedStyle = new CharacterStyle[]{normTypeface, textColor};
        // A span object can be attached only once per text; setting it again moves it.
        // CharacterStyle.wrap creates separate wrapper objects, so the same look can be applied at
        // a second place. The two arrays must keep distinct objects.
        CharacterStyle[] wrappedStyle = new CharacterStyle[]{CharacterStyle.wrap(normTypeface), CharacterStyle.wrap(textColor)};

        CharSequence styledString;
        //If it's a special date, add that special string and style the time.
        if (resourceId != 0) {
            // The time gets the wrapped spans. The '^'-marked part of the resource string then
            // gets the original spans, so neither application moves the other's spans.
            styledString = UiUtil.formatStrings(context, new String[]{timeString},
                                                resourceId,
                                                new CharacterStyle[][] {wrappedStyle});

            styledString = UiUtil.formatStringsWithControlChars(new char[]{'^'}, styledString,
                                                                new CharacterStyle[][] {normalizedStyle});
            return styledString;
        }

        //If it's not a special day, include a day string and time.  Style both.
        String dayString = DateUtil.dateToString(context, date, DateUtil.DateFormatType.FULL);
        // The day gets the original spans and the time the wrapped ones, for the same reason as
        // above.
        int fullResourceId = hasLinkedAppt ? R.string.wp_offercell_status_active : R.string.wp_offercell_status_active_nonlink;
        return UiUtil.formatStrings(context, new String[]{dayString, timeString},
                                    fullResourceId,
                                    new CharacterStyle[][] {normalizedStyle, wrappedStyle} );
    }

    /**
     * Posts to the server that an offer was accepted or declined.
     * @param myOffer The offer to be responded to.
     * @param offerIsAccepted Whether or not the offer has been accepted.
     * @param responseListener The listener containing event information for when this post completes or fails.
     */
    private static void postRespondToOffer(final Offer myOffer, final boolean offerIsAccepted, final IAsyncListener<String> responseListener) {
        CustomAsyncTask ServiceTask = new CustomAsyncTask<>(responseListener);
        // A progress dialog is shown while the response is posted.
        ServiceTask.setShowDialog(true);
        ServiceTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String xml = respondToOfferXML(offerIsAccepted, myOffer);
        // An empty string means serialization failed, and then no request is sent.
        if (!StringUtil.isNullOrEmpty(xml)) {
            ServiceTask.post("Visits/RespondToOffer", xml, Session.getPatientIndex());
        }
    }

    /**
     * Constructs in xml the request to respond to an offer, indicating that it is either accepted or declined
     * @param offerIsAccepted Whether or not the offer has been accepted.
     * @param myOffer The offer to be responded to.
     * @return The xml, represented as a string, required to reply to the server about an offer's status.
     */
    private static String respondToOfferXML(boolean offerIsAccepted, Offer myOffer) {
        CustomXmlSerializer serializer;
        try {
            serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2014_Service);
            serializer.startDocument();
            serializer.startTag("RespondToOfferRequest");

            // Boolean.toString writes "true" or "false".
            serializer.writeTag("IsAccept", Boolean.toString(offerIsAccepted));

            serializer.startTag("Offer");
            serializer.writeTag("ID", myOffer.getId());
            serializer.writeTag("WaitListCSN", myOffer.getParent().getCSN());
            serializer.endTag("Offer");

            // The same ID and CSN pair is repeated under ViewedOffers, so the request also lists
            // this offer as viewed.
            serializer.startTag("ViewedOffers");
            serializer.startTag("OfferKey");
            serializer.writeTag("ID", myOffer.getId());
            serializer.writeTag("WaitListCSN", myOffer.getParent().getCSN());
            serializer.endTag("OfferKey");
            serializer.endTag("ViewedOffers");

            serializer.endTag("RespondToOfferRequest");
            serializer.endDocument();
        } catch (Exception e) {
            return "";
        }
        return serializer.toString();
    }

    /**
     * Shows a confirmation dialog before sending a post to the server that the provided offer
     * has been accepted.
     * @param context The context
     * @param myOffer The offer to be accepted.
     * @param confirmClickedListener The listener listening for the event that confirm has been clicked.
     * @param responseListener The listener listening for when the response request completes or fails.
     */
    static void showConfirmationForOffer(Context context, final Offer myOffer, final IConfirmClickedListener confirmClickedListener, final IAsyncListener<String> responseListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AutoWaitListAppointment offeredAppt = myOffer.getOfferedAppointment();
        String offeredApptDate = DateUtil.relativeDateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.FULL, offeredAppt.getTimeZone());
        String offeredApptTime = DateUtil.dateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.TIME, offeredAppt.getTimeZone());
        AutoWaitListAppointment linkedAppt = myOffer.getParent().getLinkedAppointment();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button calls confirmClicked and posts. The negative button
                // only dismisses. Cancelling with back or an outside tap does not call this
                // listener at all.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (confirmClickedListener != null) {
                            // confirmClicked runs before the post is started.
                            confirmClickedListener.confirmClicked();
                        }
                        postRespondToOffer(myOffer, true, responseListener);
                        break;
                }
                dialog.dismiss();
            }
        };

        String dialogMessage;
        // With a linked appointment, the message names both the offered and the linked date and
        // time.
        if (linkedAppt == null) {
            dialogMessage = context.getString(R.string.wp_appointments_alert_acceptoffer_unlinked_message, offeredApptDate, offeredApptTime);
        } else {
            String linkedApptDate = DateUtil.relativeDateToString(context, linkedAppt.getDateTime(), DateUtil.DateFormatType.FULL, linkedAppt.getTimeZone());
            String linkedApptTime = DateUtil.dateToString(context, linkedAppt.getDateTime(), DateUtil.DateFormatType.TIME, linkedAppt.getTimeZone());
            dialogMessage = context.getString(R.string.wp_appointments_alert_acceptoffer_linked_message, offeredApptDate, offeredApptTime, linkedApptDate, linkedApptTime);
        }

        builder.setTitle(R.string.wp_appointments_alert_acceptoffer_title)
               .setMessage(dialogMessage)
               .setPositiveButton(R.string.wp_appointments_alert_acceptoffer_positive, dialogClickListener)
               .setNegativeButton(R.string.wp_appointments_alert_acceptoffer_negative, dialogClickListener)
               .setCancelable(true);

        AlertDialog decisionAlert = builder.create();
        decisionAlert.show();
    }

    /**
     * Shows the confirmation dialog for when an offer's offered appointment is declined, or, if there is
     * a linked appointment, for keeping that appointment instead.
     * @param context The context
     * @param myOffer The offer to be declined.
     * @param confirmClickedListener The listener listening for confirm to be clicked.
     * @param responseListener The listener listening for the response post completing/failing.
     */
    static void showConfirmationForDecline(Context context, final Offer myOffer, final IConfirmClickedListener confirmClickedListener, final IAsyncListener<String> responseListener) {
        String dialogMessage, dialogTitle, dialogPositive, dialogNegative;
        AutoWaitListAppointment linkedAppt = myOffer.getParent().getLinkedAppointment();
        // Without a linked appointment, the dialog is about declining the offered appointment.
        // With one, it is worded as keeping the linked appointment. Both paths post IsAccept
        // false.
        if (linkedAppt == null) {
            AutoWaitListAppointment offeredAppt = myOffer.getOfferedAppointment();
            String offeredApptDate = DateUtil.relativeDateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.FULL, offeredAppt.getTimeZone());
            String offeredApptTime = DateUtil.dateToString(context, offeredAppt.getDateTime(), DateUtil.DateFormatType.TIME, offeredAppt.getTimeZone());

            dialogMessage = context.getString(R.string.wp_appointments_alert_declineoffer_message, offeredApptDate, offeredApptTime);
            dialogTitle = context.getString(R.string.wp_appointments_alert_declineoffer_title);
            dialogPositive = context.getString(R.string.wp_appointments_alert_declineoffer_positive);
            dialogNegative = context.getString(R.string.wp_appointments_alert_declineoffer_negative);
        } else {
            String linkedApptDate = DateUtil.relativeDateToString(context, linkedAppt.getDateTime(), DateUtil.DateFormatType.FULL, linkedAppt.getTimeZone());
            String linkedApptTime = DateUtil.dateToString(context, linkedAppt.getDateTime(), DateUtil.DateFormatType.TIME, linkedAppt.getTimeZone());

            dialogMessage = context.getString(R.string.wp_appointments_alert_keepappt_message, linkedApptDate, linkedApptTime);
            dialogTitle = context.getString(R.string.wp_appointments_alert_keepappt_title);
            dialogPositive = context.getString(R.string.wp_appointments_alert_keepappt_positive);
            dialogNegative = context.getString(R.string.wp_appointments_alert_keepappt_negative);
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (confirmClickedListener != null) {
                            confirmClickedListener.confirmClicked();
                        }
                        // Declining and keeping both send the same request with IsAccept false.
                        postRespondToOffer(myOffer, false, responseListener);
                        break;
                }
                dialog.dismiss();
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle)
               .setMessage(dialogMessage)
               .setPositiveButton(dialogPositive, dialogClickListener)
               .setNegativeButton(dialogNegative, dialogClickListener)
               .setCancelable(true);

        AlertDialog decisionAlert = builder.create();
        decisionAlert.show();
    }

    /**
     * Posts to the server that the provided offers have been viewed.
     * @param offers The offers viewed on screen.
     */
    static void postOffersViewed(Offer... offers) {
        // The listener does nothing, so completion and failure of this post are ignored.
        CustomAsyncTask ServiceTask = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override public void onTaskCompleted(String value) { }
            @Override public void onTaskFailed(CallInformation value) { }
        });
        // No dialog is shown, so this post runs without blocking the screen.
        ServiceTask.setShowDialog(false);
        ServiceTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String xml = offerViewedXML(offers);
        if (!StringUtil.isNullOrEmpty(xml)) {
            ServiceTask.post("Visits/MarkOffersAsViewed", xml, Session.getPatientIndex());
        }
    }

    /**
     * Creates the xml to post to the server indicating that the provided offers were shown on screen.
     * @param offers The offers viewed on-screen.
     * @return The xml string required for posting.
     */
    private static String offerViewedXML(Offer... offers) {
        CustomXmlSerializer serializer;
        try {
            serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2014_Service);
            serializer.startDocument();
            serializer.startTag("MarkOffersAsViewedRequest");

            serializer.startTag("Offers");
            // An empty offers array still posts an empty Offers element. A null array or a null
            // element throws inside the try block and yields "", so nothing is posted.
            for (Offer myOffer : offers) {
                serializer.startTag("OfferKey");
                serializer.writeTag("ID", myOffer.getId());
                serializer.writeTag("WaitListCSN", myOffer.getParent().getCSN());
                serializer.endTag("OfferKey");
            }
            serializer.endTag("Offers");

            serializer.endTag("MarkOffersAsViewedRequest");
            serializer.endDocument();
        } catch (Exception e) {
            return "";
        }
        return serializer.toString();
    }
}
