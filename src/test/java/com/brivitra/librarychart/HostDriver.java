package com.brivitra.librarychart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
    private final ThreadPoolExecutor _background = new ThreadPoolExecutor(4, 16, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private Toast _lastToast;

    private HostDriver(StandInServer server)
    {
        this.server = server;
    }

    /** Starts the stand-in server and the app at its launcher. */
    public static HostDriver start() throws IOException
    {
        HostDriver driver = new HostDriver(StandInServer.start(0));
        ShadowPausedAsyncTask.overrideExecutor(driver._background);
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
        View view = find(target);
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

    public HostDriver menu(String title)
    {
        Activity activity = activity();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle())))
            {
                activity.onOptionsItemSelected(item);
                idle();
                return this;
            }
        }
        throw new AssertionError("No menu item: " + title);
    }

    public HostDriver back()
    {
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

    /** Turns the device: the shown activity is made anew, with what it keeps across the change. */
    public HostDriver rotate()
    {
        _stack.get(_stack.size() - 1).recreate();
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

    //region Running the app

    /** Runs the main looper and the background tasks until nothing is left to do. */
    public void idle()
    {
        for (int quiet = 0; quiet < 3; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = _background.getActiveCount() > 0 || !_background.getQueue().isEmpty();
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

    /** Opens the activities the app started and closes the finished ones; true if any did. */
    private boolean follow()
    {
        boolean moved = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity()).getNextStartedActivityForResult()) != null)
        {
            shadowOf(activity()).getNextStartedActivity();
            open(started.intent, started.requestCode);
            moved = true;
        }
        for (int i = _stack.size() - 1; i >= 0; i--)
        {
            Activity activity = _stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed())
            {
                close(i);
                moved = true;
            }
        }
        return moved;
    }

    private void open(Intent intent, int requestCode)
    {
        if (intent.getComponent() == null)
        {
            ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (app == null)
            {
                // Another app's screen: the browser, the dialer, the settings. Nothing opens here.
                external.add(intent);
                return;
            }
            intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
        {
            while (!_stack.isEmpty())
            {
                destroy(_stack.remove(_stack.size() - 1));
                _requestCodes.remove(_requestCodes.size() - 1);
            }
        }
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(intent.getComponent().getClassName()) >= 0)
        {
            // The screens above the started one close, and it opens anew.
            int bottom = indexOf(intent.getComponent().getClassName());
            for (int i = _stack.size() - 1; i >= bottom; i--)
            {
                destroy(_stack.remove(i));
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
        destroy(controller);
        // The result goes to the opener, the one below, also when the finished one was not on top.
        if (index > 0 && requestCode >= 0)
        {
            shadowOf(_stack.get(index - 1).get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (wasTop && !_stack.isEmpty())
        {
            _stack.get(_stack.size() - 1).restart().resume();
        }
    }

    private static void destroy(ActivityController<? extends Activity> controller)
    {
        if (!controller.get().isDestroyed())
        {
            controller.pause().stop().destroy();
        }
    }

    //endregion

    //region Reading the screen

    /** The showing dialog, or null. */
    public Dialog showingDialog()
    {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View root()
    {
        Dialog dialog = showingDialog();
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

    /** A view by its id name, or the first shown one whose text is the given text. */
    public View find(String target)
    {
        View root = root();
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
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
