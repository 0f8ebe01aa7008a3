package com.brivitra.librarychart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.Html;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.JobIntentService;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.AdapterView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.R;
import standin.StandInServer;

/**
 * Plays the device and the person for the app under Robolectric: starts the stand-in server,
 * points the app's custom server setting at it, launches the manifest's launcher, and then taps,
 * types and goes back as told. After each step it runs the app until it is idle and follows the
 * activities it starts.
 */
public class HostDriver
{
    public final StandInServer server;
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    private final List<Integer> _requestCodes = new ArrayList<>();
    /** The intents the app sent to other apps, oldest first. */
    public final List<Intent> external = new ArrayList<>();
    private final ExecutorService _background = Executors.newCachedThreadPool();
    /** The background tasks handed to the app's executor that have not ended yet. */
    private final AtomicInteger _running = new AtomicInteger();
    private Toast _lastToast;
    /** The address of the page each web view shows: the last it loaded that is not a script. */
    private final Map<WebView, String> _pages = new WeakHashMap<>();
    /** The page each web view read: fetched once when it loaded, as a web view does. */
    private final Map<WebView, Page> _read = new WeakHashMap<>();
    /** How many of the intents sent to other apps the screen has told. */
    private int _told;

    /** A web page as fetched: its address and its HTML. */
    private record Page(String url, String html)
    {
    }

    private HostDriver(StandInServer server)
    {
        this.server = server;
    }

    /** Starts the stand-in server and the app at its launcher. */
    public static HostDriver start() throws IOException
    {
        HostDriver driver = new HostDriver(StandInServer.start(0));
        DeviceKeyStore.install();
        // The file provider keeps the folders of the first test's device for good; each test's device has its own.
        try
        {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        // The device's clock reads today's date, as the app's own code does (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            driver._running.incrementAndGet();
            driver._background.execute(() ->
            {
                try
                {
                    task.run();
                }
                finally
                {
                    driver._running.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        // A second device (README) uses the server of a driver already running: -Dphonebook=<its phone book>.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_server), System.getProperty("phonebook", driver.server.phoneBookUrl()))
                .commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        driver.open(launch, -1);
        return driver;
    }

    public void stop()
    {
        server.stop();
        _background.shutdownNow();
    }

    public Activity activity()
    {
        return _stack.get(_stack.size() - 1).get();
    }

    /** Whether the app has no screen left: its last one went back or finished. */
    public boolean closed()
    {
        return _stack.isEmpty();
    }

    //region Commands

    /** Logs in at the launcher with a user name and password. */
    public HostDriver login(String username, String password)
    {
        type("prelogin_username", username);
        type("prelogin_password", password);
        return tap("prelogin_login_button");
    }

    public HostDriver tap(String target)
    {
        return tap(find(target), target);
    }

    /** Taps a view (by id name or text) in the row that shows the given text, as tap() does. */
    public HostDriver tapIn(String rowText, String target)
    {
        return tap(findIn(rowText, target), target + " in " + rowText);
    }

    private HostDriver tap(View view, String target)
    {
        touched();
        // The view, or the nearest holder of it, that takes taps gets it; a list row that does
        // not is an item click.
        View taker = view;
        while (taker != null && !taker.isClickable() && taker.getParent() instanceof View && !(taker.getParent() instanceof ListView))
        {
            taker = (View) taker.getParent();
        }
        tappable(view, taker, target);
        if (taker.isClickable())
        {
            taker.performClick();
        }
        else if (taker.getParent() instanceof ListView)
        {
            ListView list = (ListView) taker.getParent();
            int position = list.getPositionForView(taker);
            list.performItemClick(taker, position, list.getItemIdAtPosition(position));
        }
        idle();
        return this;
    }

    /** A person can tap only what is there, shown and enabled: the view, and the holder that takes the tap. */
    private void tappable(View view, View taker, String target)
    {
        if (view == null)
        {
            throw new AssertionError("Nothing to tap: " + target + "\n" + screen());
        }
        if (!seen(view) || !taker.isEnabled())
        {
            throw new AssertionError("Not tappable (hidden or disabled): " + target + "\n" + screen());
        }
    }

    /** Types the text into the field (by id name, or by the text it holds) in place of its text. */
    public HostDriver type(String target, String text)
    {
        View view = find(target);
        // A field without an id name of its own, by the text it holds.
        for (List<View> views = new ArrayList<>(Collections.singletonList(root())); !(view instanceof EditText) && !views.isEmpty(); )
        {
            View field = views.remove(0);
            if (field instanceof EditText && field.isShown() && target.equalsIgnoreCase(((EditText) field).getText().toString().trim()))
            {
                view = field;
            }
            for (int i = 0; field instanceof ViewGroup && i < ((ViewGroup) field).getChildCount(); i++)
            {
                views.add(((ViewGroup) field).getChildAt(i));
            }
        }
        return type(view, target, text);
    }

    /** Types the text into the field (by id name) in the row that shows the given text. */
    public HostDriver type(String rowText, String target, String text)
    {
        return type(findIn(rowText, target), target + " in " + rowText, text);
    }

    /**
     * Types over the field's text as a person does, its input filters seeing each change: all of it
     * is selected and deleted, save what the filters keep (a reply's quoted original), and the text
     * goes in at the caret, where the app put it.
     */
    private HostDriver type(View view, String target, String text)
    {
        touched();
        if (!(view instanceof EditText))
        {
            throw new AssertionError("No field: " + target + "\n" + screen());
        }
        EditText field = (EditText) view;
        tappable(field, field, target);
        int caret = Math.max(Math.min(field.getSelectionStart(), field.getSelectionEnd()), 0);
        field.getText().replace(0, field.length(), "");
        caret = Math.min(caret, field.length());
        field.getText().replace(caret, caret, text);
        idle();
        return this;
    }

    /** Sets the time picker of the showing dialog, as the person turns its wheels. */
    public HostDriver time(int hour, int minute)
    {
        TimePicker picker = shown(TimePicker.class);
        if (picker == null)
        {
            throw new AssertionError("No time picker\n" + screen());
        }
        picker.setHour(hour);
        picker.setMinute(minute);
        idle();
        return this;
    }

    /** Sets the shown date picker (a dialog's or the screen's) to this day; month 1 is January. */
    public HostDriver date(int year, int month, int day)
    {
        DatePicker picker = shown(DatePicker.class);
        if (picker == null)
        {
            throw new AssertionError("No date picker\n" + screen());
        }
        // The picker offers only the days between its limits.
        LocalDate chosen = LocalDate.of(year, month, day);
        LocalDate first = Instant.ofEpochMilli(picker.getMinDate()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate last = Instant.ofEpochMilli(picker.getMaxDate()).atZone(ZoneId.systemDefault()).toLocalDate();
        if (chosen.isBefore(first) || chosen.isAfter(last))
        {
            throw new AssertionError("The picker offers only " + first + " to " + last + ": not " + chosen + "\n" + screen());
        }
        picker.updateDate(year, month - 1, day);
        idle();
        return this;
    }

    /** Hands a push message with these data entries to the app's messaging service, as Firebase does. */
    public HostDriver push(Map<String, String> data)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, service.serviceInfo.name);
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        try
        {
            Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        idle();
        return this;
    }

    /** Picks the item shown as the given text (or whose row shows it) in a spinner or other adapter view. */
    public HostDriver choose(String target, String text)
    {
        View view = find(target);
        if (!(view instanceof AdapterView))
        {
            throw new AssertionError("No choice: " + target + "\n" + screen());
        }
        AdapterView<?> choices = (AdapterView<?>) view;
        for (int i = 0; i < choices.getCount(); i++)
        {
            if (text.equalsIgnoreCase(String.valueOf(choices.getItemAtPosition(i)))
                    || findText(choices.getAdapter().getView(i, null, choices), text) != null)
            {
                choices.setSelection(i);
                idle();
                return this;
            }
        }
        throw new AssertionError("No choice " + text + " in " + target);
    }

    /** Picks the item at this position of a spinner or other adapter view, for items that show no text. */
    public HostDriver select(String target, int position)
    {
        return select(find(target), target, position);
    }

    /** Picks the item at this position of the spinner (by id name) in the row that shows the given text. */
    public HostDriver select(String rowText, String target, int position)
    {
        return select(findIn(rowText, target), target + " in " + rowText, position);
    }

    private HostDriver select(View view, String target, int position)
    {
        if (!(view instanceof AdapterView))
        {
            throw new AssertionError("No choice: " + target + "\n" + screen());
        }
        tappable(view, view, target);
        ((AdapterView<?>) view).setSelection(position);
        idle();
        return this;
    }

    /** Scrolls the lists and scroll views of the screen down until the target shows; to their end for null. */
    public HostDriver scroll(String target)
    {
        while ((target == null || find(target) == null) && scrollDown(root()))
        {
            idle();
        }
        if (target != null && find(target) == null)
        {
            throw new AssertionError("Not on the screen: " + target + "\n" + screen());
        }
        return this;
    }

    private static boolean scrollDown(View view)
    {
        if (!visible(view))
        {
            return false;
        }
        if (view instanceof AbsListView)
        {
            AbsListView list = (AbsListView) view;
            if (list.canScrollList(1))
            {
                list.scrollListBy(list.getHeight() / 2);
                return true;
            }
        }
        else if (view.canScrollVertically(1))
        {
            view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (scrollDown(((ViewGroup) view).getChildAt(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public HostDriver menu(String title)
    {
        touched();
        Activity activity = activity();
        Menu menu = new RoboMenu(activity);
        // The panel calls, as the action bar makes them, so the fragments' items are in the menu too.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle())))
            {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return this;
            }
        }
        throw new AssertionError("No menu item: " + title);
    }

    /** Taps the action bar's home button (the drawer's or the up arrow) and lets a drawer slide to its end. */
    public HostDriver home()
    {
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        // A drawer slides as the screen is drawn: a second of frames.
        View root = root();
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++)
        {
            root.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
        return this;
    }

    public HostDriver back()
    {
        touched();
        Dialog dialog = showingDialog();
        if (dialog != null)
        {
            dialog.onBackPressed();
        }
        else if (showingPopup() != null)
        {
            showingPopup().dismiss();
        }
        else
        {
            Activity activity = activity();
            activity.onBackPressed();
            // Robolectric's Activity.onBackPressed marks the activity finished without calling its
            // finish(), which a device calls (and which may set a result).
            if (activity.isFinishing() && !overridesBack(activity.getClass()))
            {
                shadowOf(activity).resetIsFinishing();
                activity.finish();
            }
        }
        idle();
        return this;
    }

    private static boolean overridesBack(Class<?> type)
    {
        for (; !type.getName().startsWith("android."); type = type.getSuperclass())
        {
            for (java.lang.reflect.Method method : type.getDeclaredMethods())
            {
                if (method.getName().equals("onBackPressed") && method.getParameterCount() == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the device: the shown activity handles the change itself where its manifest entry
     * says so, and is made anew otherwise, with what it keeps across the change.
     */
    public HostDriver rotate()
    {
        ActivityController<? extends Activity> top = _stack.get(_stack.size() - 1);
        Configuration turned = new Configuration(activity().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        try
        {
            if ((activity().getPackageManager().getActivityInfo(activity().getComponentName(), 0).configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0)
            {
                top.configurationChange(turned);
            }
            else
            {
                top.recreate();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        idle();
        return this;
    }

    /** Presses and holds a view by its id name or text, or the nearest parent that takes a long press. */
    public HostDriver longTap(String target)
    {
        View view = find(target);
        View taker = view;
        while (taker != null && !taker.isLongClickable() && taker.getParent() instanceof View)
        {
            taker = (View) taker.getParent();
        }
        tappable(view, taker, target);
        if (!taker.performLongClick())
        {
            throw new AssertionError("Nothing to long-tap: " + target + "\n" + screen());
        }
        idle();
        return this;
    }

    /** Swipes the list or scroll view with this id name up to its end, as a finger would. */
    public HostDriver scrollToEnd(String target)
    {
        View view = find(target);
        if (view == null)
        {
            throw new AssertionError("Nothing to scroll: " + target + "\n" + screen());
        }
        view.scrollBy(0, 1000000);
        idle();
        return this;
    }

    /** Swipes the row at this position of the list with this id name to the left, across the list, and lets it settle. */
    public HostDriver swipe(String list, int position)
    {
        RecyclerView view = (RecyclerView) find(list);
        tappable(view, view, list);
        View row = view.getLayoutManager().findViewByPosition(position);
        if (row == null)
        {
            throw new AssertionError("No row " + position + " in " + list + "\n" + screen());
        }
        float y = row.getTop() + row.getHeight() / 2f;
        float width = view.getWidth();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int step = 1; step <= 10; step++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.09f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        return this;
    }

    /** Gives the device a fingerprint reader with a finger enrolled (its permission is granted on install). */
    public HostDriver enrollFingerprint()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        reader.setIsHardwareDetected(true);
        reader.setHasEnrolledFingerprints(true);
        return this;
    }

    /** Puts a finger on the fingerprint reader: one enrolled on the device, or another. */
    public HostDriver fingerprint(boolean enrolled)
    {
        ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        if (enrolled)
        {
            reader.authenticationSucceeds();
        }
        else
        {
            reader.authenticationFails();
        }
        idle();
        return this;
    }

    /** Taps the link that shows this text in the text view found by target. */
    public HostDriver tapLink(String target, String text)
    {
        View view = find(target);
        tappable(view, view, target);
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : "";
        int start = shown.toString().indexOf(text);
        ClickableSpan[] links = start < 0 || !(shown instanceof Spanned) ? new ClickableSpan[0]
                : ((Spanned) shown).getSpans(start, start + text.length(), ClickableSpan.class);
        if (links.length == 0)
        {
            throw new AssertionError("No link: " + text + "\n" + screen());
        }
        links[0].onClick(view);
        idle();
        return this;
    }

    /** Installs another app whose screen takes intents of this action and MIME type (a gallery, a camera). */
    public HostDriver installApp(String action, String type) throws IntentFilter.MalformedMimeTypeException
    {
        ComponentName other = new ComponentName("org.example." + action.replaceAll("\\W", ""), "org.example.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (type != null)
        {
            filter.addDataType(type);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
        return this;
    }

    /** Answers the last intent sent to another app, as that app would (a camera, a picker). */
    public HostDriver answer(int resultCode, Intent data)
    {
        shadowOf(activity()).receiveResult(external.get(external.size() - 1), resultCode, data);
        idle();
        return this;
    }

    /** Lets the given time pass on the device's clock, running what falls due (delays, timers). */
    public HostDriver waitFor(long millis)
    {
        // A second at a time, so what a timer starts (a call to the server) ends before the next one is due.
        for (long left = millis; left > 0; left -= 1000)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(left, 1000), TimeUnit.MILLISECONDS);
            idle();
        }
        return this;
    }

    /**
     * The device sleeps (screen off) for a while: the clock moves on, but nothing the app
     * scheduled runs until the screen is on again and the shown activity comes back.
     */
    public HostDriver sleep(long millis)
    {
        ActivityController<? extends Activity> shown = _stack.get(_stack.size() - 1);
        shown.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shown.restart().resume();
        idle();
        return this;
    }

    /** Taps the shown notification with this title. */
    public HostDriver notification(String title)
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications())
        {
            Notification notification = shown.getNotification();
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE))))
            {
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                try
                {
                    notification.contentIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    throw new AssertionError("The notification's intent is cancelled: " + title);
                }
                idle();
                return this;
            }
        }
        throw new AssertionError("No notification: " + title);
    }

    public void shot(String file) throws IOException
    {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    //endregion

    //region The device and the web

    /** Puts another app on the device that takes the intents of the filter: a dialer, a map, a calendar. */
    public HostDriver otherApp(IntentFilter filter)
    {
        ComponentName app = new ComponentName("other.app", "other.app.Activity" + System.identityHashCode(filter));
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        packages.addIntentFilterForActivity(app, filter);
        return this;
    }

    /** Gives the device a hardware feature, e.g. PackageManager.FEATURE_CAMERA_FRONT. */
    public HostDriver feature(String name)
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
        return this;
    }

    /** The person allows the app these permissions. */
    public HostDriver grant(String... permissions)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return this;
    }

    /** The person answers the app's last permission request (the system's dialog) with Allow. */
    public HostDriver allow()
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null)
        {
            throw new AssertionError("No permission request\n" + screen());
        }
        grant(request.requestedPermissions);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        return this;
    }

    /** The device is now at this place: the location services hear of it, and the app's fences that hold it fire. */
    public HostDriver location(double latitude, double longitude)
    {
        LocationServices.setDeviceLocation(latitude, longitude);
        idle();
        return this;
    }

    /**
     * The shown web page goes to the url (absolute, or relative to the page) as a tapped link
     * (form null) or a submitted form (its url-encoded fields, posted) would: the web view's
     * client may take each address over, a redirect's too; otherwise the page is fetched with the
     * cookies the device keeps for it and loaded (webLoaded() tells the app it finished). A
     * javascript: address makes only its calls of the page's bridges with plain string
     * arguments, as Android.closeWindow('Sent'): no other script runs here.
     */
    public HostDriver web(String url, String form) throws IOException
    {
        WebView view = shown(WebView.class);
        if (view == null)
        {
            throw new AssertionError("No web view shown\n" + screen());
        }
        if (url.startsWith("javascript:"))
        {
            Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\(\\s*((?:'[^']*'\\s*,?\\s*)*)\\)").matcher(Uri.decode(url));
            while (call.find())
            {
                Object bridge = shadowOf(view).getJavascriptInterface(call.group(1));
                List<String> args = new ArrayList<>();
                for (Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(3)); arg.find(); )
                {
                    args.add(arg.group(1));
                }
                for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods())
                {
                    if (method.getName().equals(call.group(2)) && method.getParameterCount() == args.size() && method.isAnnotationPresent(JavascriptInterface.class))
                    {
                        try
                        {
                            method.invoke(bridge, args.toArray());
                        }
                        catch (ReflectiveOperationException e)
                        {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            idle();
            return this;
        }
        String page = webUrl();
        load(view, page == null ? url : new URL(new URL(page), url).toString(), form, false);
        idle();
        return this;
    }

    /**
     * The shown web page finishes loading, as on a device: the address the web view was last told
     * to load is fetched (a redirect goes through the web view's client, which may take it over),
     * and the page's start, progress and finish reach the app. web() and webLink() leave this out,
     * since a screen may then ask the page through scripts, which run nowhere here: a test plays
     * the page's part with web("javascript:Android.findElement('0')").
     */
    public HostDriver webLoaded() throws IOException
    {
        WebView view = shown(WebView.class);
        if (view == null || webUrl() == null)
        {
            throw new AssertionError("No web page on the screen\n" + screen());
        }
        load(view, webUrl(), null, true);
        idle();
        return this;
    }

    /**
     * The web view goes to the url: the client may take it over (not the page the app itself
     * loaded, which finishes loading), else it is fetched, redirects going the same way, and the
     * page it lands on is loaded, and told to the app as finished when asked.
     */
    private void load(WebView view, String url, String form, boolean finish) throws IOException
    {
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int hop = 0; hop < 10; hop++)
        {
            if ((hop > 0 || !finish) && form == null && client != null && client.shouldOverrideUrlLoading(view, url))
            {
                return;
            }
            HttpURLConnection connection = fetch(view, url, form);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            String html = html(connection);
            if (status / 100 == 3 && location != null)
            {
                url = new URL(new URL(url), location).toString();
                form = null;
                continue;
            }
            if (hop > 0 || !finish)
            {
                view.loadUrl(url);
                _pages.put(view, url);
                shadowOf(view).pushEntryToHistory(url);
            }
            _read.put(view, new Page(url, html));
            if (finish && client != null)
            {
                client.onPageStarted(view, url, null);
                if (shadowOf(view).getWebChromeClient() != null)
                {
                    shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
                }
                client.doUpdateVisitedHistory(view, url, false);
                client.onPageFinished(view, url);
            }
            return;
        }
    }

    /** Follows the first link of the shown web page whose text holds the given text, as web() goes to an address. */
    public HostDriver webLink(String text) throws IOException
    {
        Page page = read();
        if (page == null)
        {
            throw new AssertionError("No web page on the screen\n" + screen());
        }
        String html = page.html;
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (link.find())
        {
            if (Html.fromHtml(link.group(2), Html.FROM_HTML_MODE_LEGACY).toString().contains(text))
            {
                return web(Html.fromHtml(link.group(1), Html.FROM_HTML_MODE_LEGACY).toString(), null);
            }
        }
        throw new AssertionError("No link: " + text + "\n" + html);
    }

    /**
     * Asks the page's server for the url as the web view would: with the cookies the device keeps
     * for it, which keeps those the server sets, and with the header fields the app gave when it
     * loaded this address itself.
     */
    private HttpURLConnection fetch(WebView view, String url, String form) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        CookieManager cookies = CookieManager.getInstance();
        if (cookies.getCookie(url) != null)
        {
            connection.setRequestProperty("Cookie", cookies.getCookie(url));
        }
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        if (url.equals(shadowOf(view).getLastLoadedUrl()) && headers != null)
        {
            headers.forEach(connection::setRequestProperty);
        }
        if (form != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
        {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
            {
                header.getValue().forEach(cookie -> cookies.setCookie(url, cookie));
            }
        }
        return connection;
    }

    /** The page's HTML (an error page's too), after which the connection is closed. */
    private static String html(HttpURLConnection connection) throws IOException
    {
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream())
        {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The page the shown web view shows, read once when the app loads it, as a web view does (the
     * stand-in's pages: no other server can be reached here); null when none is shown.
     */
    private Page read()
    {
        WebView view = shown(WebView.class);
        String url = webUrl();
        if (url != null && (_read.get(view) == null || !url.equals(_read.get(view).url)) && url.matches("https?://(127\\.0\\.0\\.1|localhost)[:/].*"))
        {
            try
            {
                _read.put(view, new Page(url, html(fetch(view, url, null))));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return view != null && _read.get(view) != null && _read.get(view).url.equals(url) ? _read.get(view) : null;
    }

    /** The address of the page the shown web view shows (the last it loaded, scripts aside), or null when none is shown. */
    public String webUrl()
    {
        WebView view = shown(WebView.class);
        if (view == null)
        {
            return null;
        }
        String last = shadowOf(view).getLastLoadedUrl();
        if (last != null && !last.startsWith("javascript:"))
        {
            _pages.put(view, last);
        }
        return _pages.get(view);
    }

    //endregion

    //region Running the app

    /** A touch or key press reaches the shown activity first, as on the device (it restarts the idle timer). */
    private void touched()
    {
        activity().onUserInteraction();
    }

    /** Runs the main looper and the background tasks until nothing is left to do. */
    public void idle()
    {
        for (int quiet = 0; quiet < 3; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = _running.get() > 0;
            boolean moved = follow() | runJobs() | runService();
            if (!_stack.isEmpty())
            {
                // Notes the page a web view loaded before a script it runs next hides its address,
                // and reads the page.
                read();
            }
            if (busy)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            quiet = busy || moved || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /**
     * Runs the work the app queued with JobIntentService.enqueueWork, as the system does at once;
     * true if any ran. The test scheduler keeps the job but not its work, so the service handles
     * one empty work intent.
     */
    private boolean runJobs()
    {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs())
        {
            Class<? extends Service> type = type(job.getService().getClassName(), Service.class);
            if (JobIntentService.class.isAssignableFrom(type))
            {
                scheduler.cancel(job.getId());
                ServiceController<? extends Service> service = Robolectric.buildService(type).create();
                try
                {
                    Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service.get(), new Intent().setComponent(job.getService()));
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
                service.destroy();
                ran = true;
            }
        }
        return ran;
    }

    private static <T> Class<? extends T> type(String name, Class<T> base)
    {
        try
        {
            return Class.forName(name).asSubclass(base);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a service the app started, as the device would, until it has handled its intent (an
     * IntentService on its own thread); true if there was one.
     */
    private boolean runService()
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null)
        {
            return false;
        }
        ServiceController<? extends Service> service = Robolectric.buildService(type(intent.getComponent().getClassName(), Service.class), intent);
        // A device hands a receiver the context that registered it (an activity); Robolectric hands
        // an ordered broadcast's receivers the sender's. While the service runs, the activities'
        // receivers are reached through ones that hand on the activity.
        List<Runnable> restore = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            // Activities here share a base context: the one in front registered it.
            for (int i = _stack.size() - 1; i >= 0; i--)
            {
                BroadcastReceiver original = receiver.broadcastReceiver;
                Activity activity = _stack.get(i).get();
                if (receiver.context == activity.getBaseContext())
                {
                    receiver.broadcastReceiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            original.onReceive(activity, intent);
                        }
                    };
                    restore.add(() -> receiver.broadcastReceiver = original);
                    break;
                }
            }
        }
        service.create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        restore.forEach(Runnable::run);
        service.destroy();
        return true;
    }

    /**
     * Opens an activity the app started or closes a finished one; true if it did. Any activity
     * may have started one, also one below the top that got a result and moved on.
     */
    private boolean follow()
    {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(_stack))
        {
            ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
            if (started != null)
            {
                shadowOf(controller.get()).getNextStartedActivity();
                open(started.intent, started.requestCode);
                return true;
            }
        }
        for (int i = _stack.size() - 1; i >= 0; i--)
        {
            Activity activity = _stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed())
            {
                close(i);
                return true;
            }
        }
        return false;
    }

    private void open(Intent intent, int requestCode)
    {
        if (intent.getComponent() == null)
        {
            ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (app == null || !app.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName()))
            {
                // Another app's screen: the browser, the dialer, the settings. Nothing opens here.
                external.add(intent);
                return;
            }
            intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
        {
            for (boolean top = true; !_stack.isEmpty(); top = false)
            {
                destroy(_stack.remove(_stack.size() - 1), top);
                _requestCodes.remove(_requestCodes.size() - 1);
            }
        }
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(intent.getComponent().getClassName()) >= 0)
        {
            // The screens above the started one close, and it opens anew.
            int bottom = indexOf(intent.getComponent().getClassName());
            for (int i = _stack.size() - 1; i >= bottom; i--)
            {
                destroy(_stack.remove(i), i == _stack.size());
                _requestCodes.remove(i);
            }
        }
        else if (!_stack.isEmpty())
        {
            _stack.get(_stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type;
        try
        {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && !_stack.isEmpty())
        {
            // The new screen answers whoever asked the one that started it.
            requestCode = _requestCodes.set(_requestCodes.size() - 1, -1);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Only the first activity of the stack is its task's root.
        shadowOf(controller.get()).setIsTaskRoot(_stack.isEmpty());
        _stack.add(controller.setup());
        _requestCodes.add(requestCode);
    }

    /** The position in the stack of the newest activity of this class, or -1. */
    private int indexOf(String className)
    {
        for (int i = _stack.size() - 1; i >= 0; i--)
        {
            if (_stack.get(i).get().getClass().getName().equals(className))
            {
                return i;
            }
        }
        return -1;
    }

    private void close(int index)
    {
        ActivityController<? extends Activity> controller = _stack.remove(index);
        int requestCode = _requestCodes.remove(index);
        Activity finished = controller.get();
        boolean wasTop = index == _stack.size();
        destroy(controller, wasTop);
        // The result goes to the opener, the one below, also when the finished one was not on top.
        if (index > 0 && requestCode >= 0)
        {
            shadowOf(_stack.get(index - 1).get()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (wasTop && !_stack.isEmpty())
        {
            _stack.get(_stack.size() - 1).restart().resume();
        }
    }

    /** Destroys an activity; only the top one is shown, the others were paused and stopped already. */
    private static void destroy(ActivityController<? extends Activity> controller, boolean top)
    {
        if (!controller.get().isDestroyed())
        {
            if (top)
            {
                controller.pause().stop();
            }
            controller.destroy();
        }
    }

    //endregion

    //region Reading the screen

    /** The first shown view of this type on the screen (a showing dialog's or popup's, else the activity's), or null. */
    public <T extends View> T shown(Class<T> type)
    {
        return type.cast(findView(root(), type::isInstance));
    }

    /** The showing dialog of the shown activity, or null: a dialog of an activity beneath it is covered too. */
    public Dialog showingDialog()
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
        {
            // A dialog belongs to its owner, or to the activity its context wraps (a builder's themed context).
            Context owner = dialogs.get(i).getOwnerActivity() != null ? dialogs.get(i).getOwnerActivity() : dialogs.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper)
            {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == activity())
            {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The showing popup window (a drop-down list, a popup menu), or null. */
    public PopupWindow showingPopup()
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private View root()
    {
        Dialog dialog = showingDialog();
        PopupWindow popup = showingPopup();
        if (popup != null)
        {
            return popup.getContentView();
        }
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** A view by its id name, or the first shown one whose text (or an empty field's hint) is the given text. */
    public View find(String target)
    {
        View root = root();
        View found = findId(root, target);
        found = found != null ? found : findText(root, target);
        return found != null ? found : scrollToText(root, target);
    }

    /**
     * The view (by id name or text) in the row that shows the row text: the nearest holder of that text that holds one,
     * up to the list's row that shows it (a list's other rows are not this row); or null.
     */
    private View findIn(String rowText, String target)
    {
        for (View row = find(rowText); row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null)
        {
            View found = findId(row, target);
            found = found != null ? found : findText(row, target);
            if (found != null || row.getParent() instanceof RecyclerView || row.getParent() instanceof AdapterView)
            {
                return found;
            }
        }
        return null;
    }

    /** Of the views with this id name (a list's rows share theirs), the first shown one, else the first one; or null. */
    private static View findId(View root, String name)
    {
        int id = id(name);
        View shown = id == 0 ? null : findView(root, view -> view.getId() == id);
        return shown != null || id == 0 ? shown : root.findViewById(id);
    }

    /** The view id with this name, the app's or the platform's (as a dialog's button1); 0 for none. */
    public static int id(String name)
    {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** Scrolls the shown lists row by row until a view with the text shows; null if none does. */
    private static View scrollToText(View view, String text)
    {
        if (!visible(view))
        {
            return null;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
        {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                View found = findText(list, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = scrollToText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view whose text is the given text as screen() prints it, or an empty field's hint; or null. */
    private static View findText(View view, String text)
    {
        return findView(view, shown -> shown instanceof TextView && text.equalsIgnoreCase(printed(((TextView) shown).getText()).trim())
                // An empty field by the hint it shows, as the person sees it.
                || shown instanceof EditText && ((EditText) shown).getText().length() == 0 && ((EditText) shown).getHint() != null
                && text.equalsIgnoreCase(printed(((EditText) shown).getHint()).trim()));
    }

    /** The first shown view that matches, depth first, or null. */
    private static View findView(View view, Predicate<View> match)
    {
        if (!visible(view))
        {
            return null;
        }
        if (match.test(view))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = findView(((ViewGroup) view).getChildAt(upper(view, i)), match);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Whether the view is visible and no screen lies over it: not whether its holders are. */
    private static boolean visible(View view)
    {
        return view.getVisibility() == View.VISIBLE && !covered(view);
    }

    /** Whether a person sees the view: it and its holders are visible, and no screen lies over any of them. */
    private static boolean seen(View view)
    {
        for (View holder = view; holder.getParent() instanceof View; holder = (View) holder.getParent())
        {
            if (covered(holder))
            {
                return false;
            }
        }
        return view.isShown();
    }

    /**
     * Whether a screen lies over the view: a later child of its FrameLayout that fills the layout
     * and shows a text (a fragment added over another; a loading spinner over a page is not one).
     */
    private static boolean covered(View view)
    {
        if (!(view.getParent() instanceof FrameLayout))
        {
            return false;
        }
        FrameLayout frame = (FrameLayout) view.getParent();
        for (int i = frame.indexOfChild(view) + 1; i < frame.getChildCount(); i++)
        {
            View over = frame.getChildAt(i);
            if (over.getVisibility() == View.VISIBLE && frame.getWidth() > 0 && frame.getHeight() > 0 && over.getX() <= 0 && over.getY() <= 0
                    && over.getX() + over.getWidth() >= frame.getWidth() && over.getY() + over.getHeight() >= frame.getHeight()
                    && findView(over, text -> text instanceof TextView && ((TextView) text).length() > 0) != null)
            {
                return true;
            }
        }
        return false;
    }

    /** The i-th child to search: a FrameLayout's later children lie on top (e.g. a fragment added over another), so they come first. */
    private static int upper(View group, int i)
    {
        return group instanceof FrameLayout ? ((ViewGroup) group).getChildCount() - 1 - i : i;
    }

    /**
     * The activity, its title, the shown texts with their view id names (a web page's text too), a
     * showing dialog, a new toast and the intents other apps got since.
     */
    public String screen()
    {
        Activity activity = activity();
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(activity.getClass().getSimpleName()).append("  title: ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = showingDialog();
        if (dialog != null)
        {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out, "  ");
        }
        if (showingPopup() != null)
        {
            out.append("popup:\n");
            texts(showingPopup().getContentView(), out, "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != _lastToast)
        {
            _lastToast = toast;
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // What another app was handed (the browser's address, the dialer's number) since the last screen.
        for (; _told < external.size(); _told++)
        {
            out.append("other app: ").append(external.get(_told).toUri(0)).append('\n');
        }
        return out.toString();
    }

    /** The shown texts of the screen, without the id names, for assertions. */
    public String texts()
    {
        return screen().replaceAll("(?m)^\\s*[\\w.]*: ", "");
    }

    private void texts(View view, StringBuilder out, String indent)
    {
        if (!visible(view))
        {
            return;
        }
        Page page = _read.get(view);
        if (page != null && page.url.equals(_pages.get(view)))
        {
            // The text the web page shows, line by line.
            String html = page.html.replaceAll("(?is)<head>.*?</head>|<script.*?</script>", "");
            for (String line : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().split("\n"))
            {
                if (!line.isBlank())
                {
                    out.append(indent).append(idName(view)).append(": ").append(line.trim()).append('\n');
                }
            }
        }
        if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null)
            {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0 || view instanceof EditText)
            {
                out.append(indent).append(idName(view)).append(": ").append(printed(text)).append('\n');
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** A text as the screen prints it: on one line. */
    private static String printed(CharSequence text)
    {
        return text.toString().replace('\n', ' ');
    }

    private static String idName(View view)
    {
        if (view.getId() == View.NO_ID)
        {
            return view.getClass().getSimpleName();
        }
        try
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            return view.getClass().getSimpleName();
        }
    }

    //endregion
}
