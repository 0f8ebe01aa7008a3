package epic.mychart.android.library.api.general;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.Locale;

/**
 * API layer class for the MyChart for Android library, used to establish the MyChart library parameters.
 */
@SuppressWarnings("unused")
public class WPAPIMyChartLibrary extends MyChartManager {
    /**
     * A null field means "use the MyChartManager default"; each getter below falls back to super
     * in that case.
     */
    private Class<? extends Activity> _mainActivityClass = null;
    private Class<? extends Activity> _timeoutActivityClass = null;
    private WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback _appointmentArrivalCallback;

    private WPAPIMyChartLibrary() {
        // instances are created only through initializeMyChartLibrary
    }

    /**
     * Returns the {@link WPAPIMyChartLibrary} instance.
     * @return returns the instance of {@link WPAPIMyChartLibrary} if the MyChart Library
     * has been started.  Returns <tt>null</tt> if the MyChart Library has not been started.
     */
    public static @Nullable WPAPIMyChartLibrary getMyChartLibrary() {
        // instanceof is already false for null. This also returns null when sMyChartManager holds
        // some other MyChartManager subclass.
        if (sMyChartManager != null && sMyChartManager instanceof WPAPIMyChartLibrary) {
            return (WPAPIMyChartLibrary) sMyChartManager;
        } else {
            return null;
        }
    }

    /**
     * Initializes the MyChart library. <tt>sMyChartManager</tt> will now be set.
     * @param context A context to give access to system resources.
     */
    public static void initializeMyChartLibrary(Application context) throws Exception {
        // A second call throws rather than replacing the existing manager.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }
        // Initialize the private singular instance.
        sMyChartManager = new WPAPIMyChartLibrary();
        sMyChartManager.init(context);
    }

    /**
     * Returns true if screenshots are enabled. For security reasons, screenshots are disabled for certain areas of the Mychart app.  If the developer has
     * enabled screenshots in their app, the {@link WPAPIMyChartLibrary#setScreenshotEnabled(Activity, boolean)} method will have been called.  This method will
     * check and see if that method has been called and what value sMyChartManager#getScreenshotEnabled has been set to.  If the
     * {@link WPAPIMyChartLibrary#setScreenshotEnabled(Activity, boolean)} has not been used, it will return false.
     * @return Whether screenshot taking is enabled in MyChart.
     * @throws Exception Throws an exception if the managers have not been set.
     */
    public static boolean isScreenshotEnabled() throws Exception {
        // Reads through the static manager rather than a WPAPIMyChartLibrary instance, so this
        // works with whatever manager is set.
        return MyChartManager.getMyChartManager().isScreenshotEnabledInternal();
    }

    /**
     * Sets whether screenshots are enabled. For security reasons, screenshots are disabled for certain areas of the Mychart app.  The developer using
     * this API can decide if they want to disable it or enable it. If they enable it, it will enable it in all areas, if they disable it, it will disable
     * it in all areas.  If this method hasn't been called, it will be disabled in all areas by default.
     * @param app The main activity that will have screenshots disabled or enabled.
     * @param setScreenshotEnabled If true it will set sMyChartManager#getScreenshotEnabled() to true, if false it set it to false.
     * @throws Exception Throws an exception if the managers have not been set.
     */
    public static void setScreenshotEnabled(@NonNull Activity app, boolean setScreenshotEnabled) throws Exception {
        MyChartManager.getMyChartManager().setScreenshotEnabledInternal(app, setScreenshotEnabled);
    }

    /**
     * Sets the class that represents the app's main activity.
     */
    public void setMainActivityClass(@Nullable Class<? extends Activity> mainActivityClass) {
        // Passing null restores the superclass default returned by getMainActivityClass().
        _mainActivityClass = mainActivityClass;
    }

    @Override
    protected Class<? extends Activity> getMainActivityClass() {
        if (_mainActivityClass != null) {
            return _mainActivityClass;
        } else {
            return super.getMainActivityClass();
        }
    }

    /**
     * Sets the idle timeout activity class. When an activity timeout occurs, the Library will
     * start an activity of this type.
     */
    public void setIdleTimeoutActivityClass(@Nullable Class<? extends Activity> idleTimeoutActivityClass) {
        // Passing null restores the superclass default idle timeout activity.
        _timeoutActivityClass = idleTimeoutActivityClass;
    }

    @Override
    protected Class<? extends Activity> getIdleTimeoutActivityClass() {
        if (_timeoutActivityClass != null) {
            return _timeoutActivityClass;
        } else {
            return super.getIdleTimeoutActivityClass();
        }
    }

    /**
     * Sets the appointment arrival callback to be trigger upon a successful arrival. The object that
     * implements the callback interface will be cached so that when it is triggered, it knows how to handle
     * the response object.
     */
    public void setAppointmentArrivalCallback(@Nullable WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback callback) {
        // The callback is held by this instance until replaced. Passing null reverts to the
        // superclass callback.
        _appointmentArrivalCallback = callback;
    }

    @Override
    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        if (_appointmentArrivalCallback != null) {
            return _appointmentArrivalCallback;
        } else {
            return super.getAppointmentArrivalCallback();
        }
    }


    /**
     * Sets the language locale override. When non-null, the MyChart Library will be presented to the
     * user in the set locale. When null, it will use the language locale of the device.
     * @param context An instance of the Application Context.
     * @param locale The locale that the MyChart Library will use when displayed in the Language read by the application user.
     */
    public void setLanguageLocaleOverride(@NonNull Context context, @Nullable Locale locale) {
        // Null clears the override, and the library uses the device language locale.
        setLanguageLocaleOverrideInternal(context, locale);
    }

    /**
     * Sets the formatter locale override. When non-null, the MyChart Library will use the correct
     * formatting for the locale when displaying the contents. When null, it will use the formatted locale of the device.
     * @param context An instance of the Application Context.
     * @param locale The locale that will be used when formatting.
     */
    public void setFormatterLocaleOverride(@NonNull Context context, @Nullable Locale locale) {
        // Null clears the override, and formatting follows the device locale.
        setFormatterLocaleOverrideInternal(context, locale);
    }

    /**
     * Returns the user-supplied language locale that is used to present the MyChart Library to the user.
     */
    public @Nullable Locale getLanguageLocaleOverride() {
        return getLanguageLocaleOverrideInternal();
    }

    /**
     * Returns the user-supplied formatter locale that is used to present dates, numbers, etc. in the MyChart Library.
     */
    public @Nullable Locale getFormatterLocaleOverride() {
        return getFormatterLocaleOverrideInternal();
    }

    /**
     * Returns the Locale the MyChart library is currently using as the app's language locale.
     */
    public @Nullable Locale getMyChartLanguageLocale() {
        // This is the locale in effect, which can be the device locale when no override is set,
        // unlike getLanguageLocaleOverride().
        return getMyChartLanguageLocaleInternal();
    }

    /**
     * Returns the Locale the MyChart library is currently using as the app's formatter locale.
     */
    public @Nullable Locale getMyChartFormatterLocale() {
        return getMyChartFormatterLocaleInternal();
    }
}
