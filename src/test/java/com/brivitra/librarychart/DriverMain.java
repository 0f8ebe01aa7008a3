/*
 * Runs an interactive session with the app under Robolectric. main runs the session test through
 * JUnit and exits with its success. session starts a HostDriver, prepares the device and prints
 * the first screen. It then reads one command per line from standard input, hands each to a
 * HostDriver method, and prints the screen after each. A failing command prints its message after
 * "! " and the loop goes on; end of input, "quit", or the app closing its last activity ends the
 * session and stops the driver.
 */
package com.brivitra.librarychart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: runs the stand-in server and the app under Robolectric, and reads the
 * person's commands from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverMain
{
    public static void main(String[] args)
    {
        // JUnitCore runs the session test under this class's Robolectric runner; the exit status
        // is 0 only when it passed, so a failure thrown outside the loop's catch, as in
        // HostDriver.start, gives 1.
        System.exit(JUnitCore.runClasses(DriverMain.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception
    {
        HostDriver app = HostDriver.start();
        // As on a phone: the storage is mounted, and an app hands back a picked file or photo (pick).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An outside app now takes ACTION_GET_CONTENT of any type, so the app's pick intent
        // resolves outside the app and is kept in the driver's external list, which "pick" answers
        // later.
        app.installApp(Intent.ACTION_GET_CONTENT, "*/*");
        System.out.println("stand-in server: " + app.server.phoneBookUrl());
        // Settles the launcher, running the looper and background tasks until quiet, before its
        // first screen is printed.
        app.idle();
        System.out.print(app.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            // Splits off only the command word: "tap Sign in" gives "tap" and "Sign in". A blank
            // line gives a single empty word, which falls to the default case and prints the
            // command list.
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try
            {
                switch (words[0])
                {
                    case "screen":
                        break;
                    case "requests":
                        System.out.println(String.join("\n", app.server.requests));
                        // Nothing ran in the app, so the closed check and the screen print below
                        // are skipped.
                        continue;
                    case "tap":
                        app.tap(rest);
                        break;
                    case "longtap":
                        app.longTap(rest);
                        break;
                    case "tapin":
                        // The row's text, then the view in it (its id name or a one-word text).
                        int last = rest.lastIndexOf(' ');
                        // With no space in rest, last is -1 and substring throws; the catch below
                        // prints that message.
                        app.tapIn(rest.substring(0, last), rest.substring(last + 1));
                        break;
                    case "taplink":
                        String[] link = rest.split("\\s+", 2);
                        app.tapLink(link[0], link[1]);
                        break;
                    case "swipe":
                        String[] row = rest.split("\\s+");
                        app.swipe(row[0], Integer.parseInt(row[1]));
                        break;
                    case "type":
                        // [<row text>] <id> <text>: a row's words go before the first word that names an id.
                        Matcher word = Pattern.compile("\\S+").matcher(rest);
                        int rowEnd = 0;
                        boolean named = false;
                        // Row words gather until a word is a known id name: for "Jane Doe note
                        // hello there", if note is an id, rowEnd ends after "Doe", word stays on
                        // "note", and the text is "hello there".
                        while (!named && word.find())
                        {
                            named = HostDriver.id(word.group()) != 0;
                            rowEnd = named ? rowEnd : word.end();
                        }
                        // If the first word already names an id, rowEnd stays 0. If no word does,
                        // named stays false. Both fall to the two-argument form, whose target may
                        // also be a field's text.
                        if (named && rowEnd > 0)
                        {
                            app.type(rest.substring(0, rowEnd), word.group(), rest.substring(word.end()).trim());
                            break;
                        }
                        String[] field = rest.split("\\s+", 2);
                        app.type(field[0], field.length > 1 ? field[1] : "");
                        break;
                    case "menu":
                        app.menu(rest);
                        break;
                    case "back":
                        app.back();
                        break;
                    case "time":
                        String[] clock = rest.split("\\s+");
                        app.time(Integer.parseInt(clock[0]), Integer.parseInt(clock[1]));
                        break;
                    case "date":
                        String[] day = rest.split("\\s+");
                        app.date(Integer.parseInt(day[0]), Integer.parseInt(day[1]), Integer.parseInt(day[2]));
                        break;
                    case "pick":
                        app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                        break;
                    case "wait":
                        // Seconds may be fractional: "1.5" becomes 1500 ms.
                        app.waitFor((long) (Double.parseDouble(rest) * 1000));
                        break;
                    case "web":
                        String[] page = rest.split("\\s+", 2);
                        // No fields means a followed link; with fields, the rest is posted as the
                        // url-encoded form.
                        app.web(page[0], page.length > 1 ? page[1] : null);
                        break;
                    case "home":
                        app.home();
                        break;
                    case "select":
                        // [<row text>] <id> <position>
                        String[] item = rest.split("\\s+");
                        int position = Integer.parseInt(item[item.length - 1]);
                        if (item.length > 2)
                        {
                            // For "select Jane Doe spinner 2", the id is the second-to-last word,
                            // and the row text is everything before its last occurrence: "Jane
                            // Doe".
                            app.select(rest.substring(0, rest.lastIndexOf(item[item.length - 2])).trim(), item[item.length - 2], position);
                            break;
                        }
                        app.select(item[0], position);
                        break;
                    case "scroll":
                        // An empty target becomes null, which scrolls every list and scroll view
                        // to its end.
                        app.scroll(rest.isEmpty() ? null : rest);
                        break;
                    case "link":
                        app.webLink(rest);
                        break;
                    case "allow":
                        app.allow();
                        break;
                    case "location":
                        String[] place = rest.split("\\s+");
                        app.location(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
                        break;
                    case "push":
                        // key=value pairs; a value runs up to the next " key=".
                        Map<String, String> data = new HashMap<>();
                        // Splits only before a space followed by key=, so "title=Hi there id=5"
                        // gives "title=Hi there" and "id=5". Keys may hold dots, and a pair
                        // without "=" maps to "".
                        for (String pair : rest.split("\\s+(?=[\\w.]+=)"))
                        {
                            String[] parts = pair.split("=", 2);
                            data.put(parts[0], parts.length > 1 ? parts[1] : "");
                        }
                        app.push(data);
                        break;
                    case "notification":
                        app.notification(rest);
                        break;
                    case "shot":
                        app.shot(rest);
                        break;
                    case "quit":
                        app.stop();
                        // Returns without the app.stop() at the end, so the driver is stopped
                        // here.
                        return;
                    default:
                        System.out.println("commands: screen, tap <id|text>, longtap <id|text>, tapin <row text> <id>, taplink <id> <text>, swipe <list> <position>, type [<row text>] <id> <text>, menu <title>, back, home, select [<row text>] <id> <position>, time <hour> <minute>, date <year> <month> <day>, pick <file>, scroll [text], link <text>, wait <seconds>, web <url> [fields], allow, location <lat> <lng>, push <key=value ...>, notification <title>, shot <file.png>, requests, quit");
                        continue;
                }
            }
            catch (AssertionError | RuntimeException | IOException e)
            {
                // The driver's AssertionErrors carry the screen in their message, so a failed tap
                // or type shows what was there; the session goes on.
                System.out.println("! " + e.getMessage());
            }
            // screen() reads the top activity of the driver's stack, so it is printed only while
            // one is left; "back" on the last screen empties the stack.
            if (app.closed())
            {
                System.out.println("The app closed: the session ends.");
                break;
            }
            System.out.print(app.screen());
        }
        // Reached on end of input or when the app closed. It stops the server and the driver's
        // background threads.
        app.stop();
    }
}
