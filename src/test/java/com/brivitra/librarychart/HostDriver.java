package com.brivitra.librarychart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.AdapterView;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    private HostDriver(StandInServer server)
    {
        this.server = server;
    }

    /** Starts the stand-in server and the app at its launcher. */
    public static HostDriver start() throws IOException
    {
        HostDriver driver = new HostDriver(StandInServer.start(0));
        DeviceKeyStore.install();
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
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wp_key_preferences_custom_server), driver.server.phoneBookUrl())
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
        touched();
        View view = find(target);
        if (view == null)
        {
            throw new AssertionError("Nothing to tap: " + target + "\n" + screen());
        }
        // The view, or the nearest holder of it, that takes taps gets it; a list row that does
        // not is an item click.
        View taker = view;
        while (!taker.isClickable() && taker.getParent() instanceof View && !(taker.getParent() instanceof ListView))
        {
            taker = (View) taker.getParent();
        }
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

    public HostDriver type(String target, String text)
    {
        touched();
        View view = find(target);
        // A field without an id name of its own, by the text it holds.
        for (EditText field : views(root(), EditText.class))
        {
            if (!(view instanceof EditText) && field.isShown() && target.equalsIgnoreCase(field.getText().toString().trim()))
            {
                view = field;
            }
        }
        if (!(view instanceof EditText))
        {
            throw new AssertionError("No field: " + target + "\n" + screen());
        }
        ((EditText) view).setText(text);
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
        View view = find(target);
        if (!(view instanceof AdapterView))
        {
            throw new AssertionError("No choice: " + target + "\n" + screen());
        }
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
        if (view.getVisibility() != View.VISIBLE)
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
        while (view != null && !view.isLongClickable() && view.getParent() instanceof View)
        {
            view = (View) view.getParent();
        }
        if (view == null || !view.performLongClick())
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

    /**
     * The page in the shown web view goes to the url, as a tapped link (form null) or a submitted
     * form (the url-encoded fields, posted) would: the web view's client may take the link over,
     * otherwise the page is fetched and redirects are followed the same way.
     */
    public HostDriver web(String url, String form) throws IOException
    {
        WebView view = (WebView) shown(root(), WebView.class);
        if (view == null)
        {
            throw new AssertionError("No web view shown\n" + screen());
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int hop = 0; hop < 10; hop++)
        {
            if (form == null && client != null && client.shouldOverrideUrlLoading(view, url))
            {
                break;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (form != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status / 100 == 3 && location != null)
            {
                url = new URL(new URL(url), location).toString();
                form = null;
                continue;
            }
            view.loadUrl(url);
            shadowOf(view).pushEntryToHistory(url);
            if (client != null)
            {
                client.onPageStarted(view, url, null);
                client.doUpdateVisitedHistory(view, url, false);
                client.onPageFinished(view, url);
            }
            break;
        }
        idle();
        return this;
    }

    /** Swipes the row at this position of the list with this id name to the left, across the list, and lets it settle. */
    public HostDriver swipe(String list, int position)
    {
        RecyclerView view = (RecyclerView) find(list);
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

    /** The page in the shown web view goes to a link: the app may take it, else the page loads it. */
    public HostDriver link(String url)
    {
        WebView web = views(root(), WebView.class).get(0);
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
        {
            web.loadUrl(url);
        }
        idle();
        return this;
    }

    /** The address the shown web view loaded last, or null when none is shown. */
    public String webUrl()
    {
        List<WebView> webs = views(root(), WebView.class);
        return webs.isEmpty() ? null : shadowOf(webs.get(0)).getLastLoadedUrl();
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

    /**
     * Follows a link of the page in the web view, as the person would: loads the page from its
     * server, takes the first link whose text holds the given text, loads where it goes (following
     * redirects) and hands the address it lands on to the web view, which the app may take over.
     * The pages run no script here.
     */
    public HostDriver webLink(String text) throws IOException
    {
        WebView web = findWebView(activity().getWindow().getDecorView());
        if (web == null)
        {
            throw new AssertionError("No web page on the screen\n" + screen());
        }
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        String html;
        try (InputStream in = connection.getInputStream())
        {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (link.find())
        {
            if (Html.fromHtml(link.group(2), Html.FROM_HTML_MODE_LEGACY).toString().contains(text))
            {
                connection = (HttpURLConnection) new URL(page, Html.fromHtml(link.group(1), Html.FROM_HTML_MODE_LEGACY).toString()).openConnection();
                connection.getResponseCode();
                String landed = connection.getURL().toString();
                connection.disconnect();
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landed))
                {
                    web.loadUrl(landed);
                }
                idle();
                return this;
            }
        }
        throw new AssertionError("No link: " + text + "\n" + html);
    }

    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
        {
            return (WebView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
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
            boolean moved = follow();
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
        _stack.add(Robolectric.buildActivity(type, intent).setup());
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

    /** The first shown view of the given type, or null. */
    public static View shown(View view, Class<? extends View> type)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (type.isInstance(view))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = shown(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing dialog, or null. */
    public Dialog showingDialog()
    {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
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

    private static <T extends View> List<T> views(View view, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
        {
            found.add(type.cast(view));
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** A view by its id name, or the first shown one whose text (or an empty field's hint) is the given text. */
    public View find(String target)
    {
        View root = root();
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0)
        {
            // The platform's own ids, as a dialog's button1.
            id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", "android");
        }
        if (id != 0 && root.findViewById(id) != null)
        {
            return root.findViewById(id);
        }
        View found = findText(root, target);
        return found != null ? found : scrollToText(root, target);
    }

    /** Scrolls the shown lists row by row until a view with the text shows; null if none does. */
    private static View scrollToText(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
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

    private static View findText(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
        {
            return view;
        }
        // An empty field by the hint it shows, as the person sees it.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null
                && text.equalsIgnoreCase(((EditText) view).getHint().toString().trim()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity, its title, the shown texts with their view id names, a showing dialog and a new toast. */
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
        return out.toString();
    }

    /** The shown texts of the screen, without the id names, for assertions. */
    public String texts()
    {
        return screen().replaceAll("(?m)^\\s*[\\w.]*: ", "");
    }

    private static void texts(View view, StringBuilder out, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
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
                out.append(indent).append(idName(view)).append(": ").append(text.toString().replace('\n', ' ')).append('\n');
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
