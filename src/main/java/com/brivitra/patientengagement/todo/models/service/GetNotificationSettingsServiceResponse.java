package com.brivitra.patientengagement.todo.models.service;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the notification settings read from the service. Gson fills each field from the key named
 * in its SerializedName.
 */
public class GetNotificationSettingsServiceResponse
{
    /**
     * Flag to indicate we are currently opted in or out of receiving task reminders
     */
    @SerializedName("ReceiveTaskReminders")
    private boolean receiveTaskReminders;


    /**
     * Flag to indicate that the current settings use the daily digest
     */
    @SerializedName("UseDailyDigest")
    private boolean useDailyDigest;

    /**
     * The time selected by the user for their daily digest, in seconds after midnight UTC
     */
    @SerializedName("DailyDigestTimeUTC")
    private String dailyDigestTimeUTC;

    public GetNotificationSettingsServiceResponse()
    {
    }

    public boolean isReceiveTaskReminders()
    {
        return receiveTaskReminders;
    }

    public boolean isUseDailyDigest()
    {
        return useDailyDigest;
    }

    /**
     * Builds today's date at the stored number of seconds. Calendar is lenient, so 3600 becomes
     * 01:00:00. A null or non-numeric value makes parseInt throw NumberFormatException.
     */
    public Date getDailyDigestTimeUTC()
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, Integer.parseInt(dailyDigestTimeUTC));
        c.setTimeZone( TimeZone.getTimeZone( "GMT" ));

        return c.getTime();
    }
}
