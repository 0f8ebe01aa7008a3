package epic.mychart.android.library.api.general;

/**
 * The result of checking whether the current user can access a feature of the MyChart Library.
 */
public enum WPAccessResult {
    /* The feature can be accessed. */
    ACCESS_ALLOWED,

    /* The user is not logged in. */
    NOT_AUTHENTICATED,

    /* The server has not been updated to the point where this feature is supported. */
    MISSING_SERVER_UPDATE,

    /* The user does not have security enabled that gives them access to this feature. */
    MISSING_SECURITY,

    /* The client component that provides this feature is not part of the application. */
    MISSING_CLIENT_COMPONENT,

    /* The application has not been granted a permission that this feature needs. */
    MISSING_APP_PERMISSION,

    /* The user has turned off the setting this feature needs. */
    FEATURE_SETTING_DISABLED,

    /* The feature has been replaced by a newer one. */
    FEATURE_DEPRECATED,

    /* The device's OS version does not support this feature. */
    DEVICE_VERSION_NOT_SUPPORTED,

    /* An unexpected error occurred while checking access. */
    UNKNOWN_ERROR
}
