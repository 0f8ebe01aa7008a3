package epic.mychart.android.library.api.general;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A class representing an error which occurs in the MyChart Library.
 */
@SuppressWarnings("unused")
public class WPError {
    /**
     * These fields are only assigned in the constructor and have no setters, so an error never
     * changes after creation.
     */
    private String _message;
    private WPErrorType _errorType;
    private Exception _exception;

    public WPError(@NonNull String message, @NonNull WPErrorType errorType) {
        // The two-argument form leaves the exception null, so getException() callers must handle
        // null.
        this(message, errorType, null);
    }

    public WPError(@NonNull String message, @NonNull WPErrorType errorType, @Nullable Exception exception) {
        _message = message;
        _errorType = errorType;
        _exception = exception;
    }

    /**
     * These mirror the non-allowed WPAccessResult values, so access results map one to one onto
     * error types, as WPAPICampaigns does.
     */
    public enum WPErrorType {
        /* Generic failure */
        GENERIC_FAILURE,

        /* The user was not logged in, so the operation could not be performed. */
        NOT_AUTHENTICATED,

        /* The server has not been updated to the point where this feature is supported. */
        MISSING_SERVER_UPDATE,

        /* The user does not have security enabled that gives them access to this feature. */
        MISSING_SECURITY
    }

    /**
     * Returns a human-readable representation of this error.
     * Suitable for logging.
     */
    public @Nullable String getMessage() {
        return _message;
    }

    /**
     * Returns the type of error this represents.
     */
    public WPErrorType getErrorType() {
        return _errorType;
    }

    /**
     * Returns a native exception representing this error. Note that exceptions do not occur in all
     * error types. This value may be null. Check it first.
     */
    public @Nullable Exception getException() {
        return _exception;
    }
}
