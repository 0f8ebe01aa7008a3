package com.brivitra.patientengagement.todo.models.service;

/**
 * Response of the putnotificationsettings call. Callers only need to know that the call succeeded, so it has no
 * content.
 */
public class PutNotificationSettingsServiceResponse
{
    public PutNotificationSettingsServiceResponse()
    {
    }
}
