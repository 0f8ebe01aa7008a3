package com.brivitra.librarychart;

import android.support.v4.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIProvider;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.geofence.LocationManager;
import epic.mychart.android.library.geofence.LocationService;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.NotificationActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * Robolectric's stand-in for the app's Application in tests: each test runs in the same class
 * loader, so the process-wide state the library keeps from the last test is cleared before the
 * app starts again.
 */
public class TestLibraryChartApplication extends LibraryChartApplication
{
    @Override
    public void onCreate()
    {
        set(MyChartManager.class, "sMyChartManager", null);
        set(IdleTimer.class, "sInitialized", false);
        // The idle and ticket timers of the last test's process, with a renewal it left running.
        set(IdleTimer.class, "sCountDownTimer", null);
        set(IdleTimer.class, "sTimerStopped", true);
        set(IdleTimer.class, "sLogout", false);
        ((List<?>) get(null, IdleTimer.class, "EXTRA_LISTENERS")).clear();
        set(TicketTimer.class, "sCountDownTimer", null);
        set(TicketTimer.class, "sTimeOfLastTimerStart", 0L);
        ((AtomicBoolean) get(null, TicketTimer.class, "REFRESHING_TICKET")).set(false);
        ((Map<?, ?>) get(ComponentAPIProvider.getComponentAPIProvider(), "_components")).clear();
        ((Map<?, ?>) get(null, Session.class, "DICTIONARY")).clear();
        // The geofences: the library's store (with the last test's preference files), location
        // singletons and flags, and the fences and place of the stand-in device.
        AppointmentLocationManager.resetAppointmentFenceState();
        set(AppointmentLocationManager.class, "sGeolocationAppointmentUpdateCallback", call(AppointmentLocationManager.class, "getDefaultGeolocationUpdateListener"));
        set(LocationManager.class, "sInstance", null);
        set(LocationService.class, "sInstance", null);
        for (String name : new String[] {"_sharedPrefs", "_legacyPrefs"})
        {
            set(GeofenceStore.getInstance(), name, null);
        }
        for (String name : new String[] {"_currentGeofencesList", "_geofencesToBuildList", "_geofencesToRemoveList"})
        {
            ((List<?>) get(GeofenceStore.getInstance(), name)).clear();
        }
        ((Map<?, ?>) get(null, GeofencingClient.class, "sFences")).clear();
        set(LocationServices.class, "sDeviceLocation", null);
        // Local broadcasts go to the receivers of this run only, not to the screens of earlier ones.
        set(LocalBroadcastManager.class, "mInstance", null);
        // A push notification the last test tapped.
        LoginActivity.sCacheOrgIdForPushNotification = null;
        PostLoginMyChartActivity.sPushNotificationWrongOrg = false;
        PostLoginMyChartActivity.sPnArriveBeforeLogin = false;
        NotificationActivity.setUpdateBadgeNumber(false);
        // Work queues that still hold the last test's job scheduler.
        ((Map<?, ?>) get(null, JobIntentService.class, "sClassWorkEnqueuer")).clear();
        super.onCreate();
        // The library keeps its model of this device for the process; the device's id stays the same from one test to the next.
        Storage.setApplicationString("epic.mychart.android.library.utilities.ThisDevice#id", ThisDevice.getInstance().getId());
        // Its push token, sender and status are the last test's.
        ThisDevice.getInstance().copy(new Device(ThisDevice.id(), ThisDevice.name(), ThisDevice.model()));
    }

    private static Object get(Object target, String name)
    {
        return get(target, target.getClass(), name);
    }

    private static Object get(Object target, Class<?> type, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value)
    {
        try
        {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Class<?> type, String name)
    {
        try
        {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
