package com.brivitra.librarychart;

import java.lang.reflect.Field;
import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIProvider;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.utilities.Session;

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
        ((Map<?, ?>) get(ComponentAPIProvider.getComponentAPIProvider(), "_components")).clear();
        ((Map<?, ?>) get(null, Session.class, "DICTIONARY")).clear();
        // Local broadcasts go to the receivers of this run only, not to the screens of earlier ones.
        set(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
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
