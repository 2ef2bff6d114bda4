package com.elvator.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.phoneapp.SpeakServiceForApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the text-tool tests share: speech goes to the screen-reader stand-in, whose printed lines
 * are kept; keys, menus and dialogs are driven the way the screens receive them.
 */
public final class EditorTestSupport {
    /**
     * Shared by every test in the JVM and cleared only by speakThroughStandIn; access is locked
     * because output can come from threads other than the test's.
     */
    private static final ByteArrayOutputStream SPOKEN = new ByteArrayOutputStream();
    /**
     * Base URL of the running text-services script; it is null until the first startTextServices
     * call and reused after that.
     */
    private static String textServices;

    static {
        final PrintStream console = System.out;
        // Each byte goes both to the real console and to SPOKEN, so output stays visible. spoken()
        // decodes the whole buffer at once, so multi-byte UTF-8 characters written byte by byte
        // come out whole.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                console.write(b);
                synchronized (SPOKEN) { SPOKEN.write(b); }
            }
        }, true));
    }

    /**
     * The screen reader is installed (package com.elvator.phoneapp), and the session speaks through
     * its service stand-in; what was spoken before is forgotten.
     */
    public static Application speakThroughStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo reader = new android.content.pm.PackageInfo();
        reader.packageName = "com.elvator.phoneapp";
        reader.versionCode = 5000;
        // Registers the reader's package with the shadow package manager, so package lookups for
        // it succeed.
        shadowOf(app.getPackageManager()).installPackage(reader);
        SessionManager.getInstance().initialize(app);
        SpeakServiceForApp service = Robolectric.setupService(SpeakServiceForApp.class);
        android.os.IBinder binder = service.onBind(new Intent());
        // Screens that bind the speak service themselves (CommonListActivity) get the same stand-in.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SessionManager.getIntentOfSpeakService(),
                new android.content.ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"), binder);
        // asInterface on an in-process binder returns the stub itself, so each speak call runs in
        // the caller's thread and is printed before the call returns.
        SessionManager.getInstance().setSpeakService(ISpeakService.Stub.asInterface(binder), app, null);
        // Cleared after the wiring, so anything printed during setup does not count as spoken.
        synchronized (SPOKEN) { SPOKEN.reset(); }
        return app;
    }

    public static String spoken() {
        // Returns all output since the last reset, including other console output, so tests search
        // it with contains.
        synchronized (SPOKEN) { return new String(SPOKEN.toByteArray(), StandardCharsets.UTF_8); }
    }

    /** Starts stubs/server/textservices.py and points the editor's two service settings at it. */
    public static synchronized String startTextServices() throws Exception {
        // The method is synchronized and checks for null, so the script starts once per JVM
        // however many tests ask for it.
        if (textServices == null) {
            // Resolved against the basedir property, or against the working directory when that
            // property is not set.
            File script = new File(System.getProperty("basedir", "."), "stubs/server/textservices.py");
            Process p = new ProcessBuilder("python3", script.getPath(), "--port", "0").redirectErrorStream(true).start();
            // The server is destroyed when the JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            textServices = line.substring(line.indexOf("http://"));
            System.setProperty("dmae.translate", textServices + "/translate?&doctype=json&type=AUTO&i=");
            System.setProperty("dmae.cloudclip", textServices + "/dmcloud/api/cloud/addorupdateclip.do");
        }
        return textServices;
    }

    public static String get(String url) throws Exception {
        // Reads the whole body as UTF-8 whatever charset the server names; with HttpURLConnection,
        // an error status makes openStream throw.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed tasks wait until a
        // test advances the clock, as idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock limit of 20 seconds. When it runs out, the method returns normally, so the
        // caller's own assertion must report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        // One last pass runs whatever was posted just as the condition became true.
        idle();
    }

    /** The latest startActivityForResult of the screen. */
    public static Intent lastStartedForResult(Activity activity) {
        // Null when nothing was started for result, which makes .intent throw a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public static void tap(Activity activity, int keyCode) {
        // A short press: the down event at time 0 and the up event 10 ms later, both with repeat
        // count 0.
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.onKeyUp(keyCode, new KeyEvent(0, 10, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    public static void longPress(Activity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0));
        // A second down 2000 ms after the first, with repeat count 1, as Android reports a key
        // that is still held; the release follows 10 ms later.
        activity.onKeyDown(keyCode, new KeyEvent(0, 2000, KeyEvent.ACTION_DOWN, keyCode, 1));
        activity.onKeyUp(keyCode, new KeyEvent(0, 2010, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T latestDialog() {
        // The cast is unchecked, so a dialog of another type fails with ClassCastException where
        // the caller assigns it.
        return (T) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    public static List<ListItem> items(MenuDialog menu) throws Exception {
        // Reads MenuDialog's private field by name; renaming that field breaks every menu helper.
        return (List<ListItem>) field(menu, "mItemList");
    }

    public static CmdListItem item(MenuDialog menu, int cmdStrId) throws Exception {
        for (ListItem item : items(menu)) {
            // The first CmdListItem with that id wins, and rows of other ListItem types are
            // skipped.
            if (item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == cmdStrId) {
                return (CmdListItem) item;
            }
        }
        throw new AssertionError("no menu item " + cmdStrId);
    }

    public static void click(MenuDialog menu, int cmdStrId) throws Exception {
        // Clicks by the item's position in the full list, passing null views and id 0, so only the
        // position carries information.
        menu.onItemClick(null, null, items(menu).indexOf(item(menu, cmdStrId)), 0);
        idle();
    }

    public static MenuDialog.MenuFragment currentFragment(MenuDialog menu) throws Exception {
        return (MenuDialog.MenuFragment) field(menu, "mFragment");
    }

    /** Clicks the row of the current list page whose CmdListItem id is cmdStrId. */
    public static void clickCmd(com.elvator.support.ui.CommonListActivity activity, int cmdStrId) {
        // Only the current fragment's rows are searched. A page opened by an earlier click must be
        // left with back before rows of the list beneath it can be found.
        List<ListItem> model = activity.getCurrentFragment().getListModel();
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i) instanceof CmdListItem && ((CmdListItem) model.get(i)).cmdStrId == cmdStrId) {
                // Null views and id 0, as in click. The looper then runs so that pages or
                // activities started by the click are in place.
                activity.getCurrentFragment().onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no list item " + cmdStrId);
    }

    /** Clicks the row of the current list page shown with this title. */
    public static void clickTitled(com.elvator.support.ui.CommonListActivity activity, String title) {
        List<ListItem> model = activity.getCurrentFragment().getListModel();
        for (int i = 0; i < model.size(); i++) {
            // Rows are compared by getCommonTitle, and the first equal title is clicked.
            if (title.equals(model.get(i).getCommonTitle())) {
                activity.getCurrentFragment().onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no list item " + title);
    }

    /** Opens the editor from a host screen, as the app's fragments do from their activity. */
    public static ContentDetailEditor openEditor(String content) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The bare host only records the started intent, and the editor is built from that intent
        // so it receives what start put in it.
        ContentDetailEditor.start(host, content, "测试编辑器界面");
        return Robolectric.buildActivity(ContentDetailEditor.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Calls a private method of the screen, the way its own code does once past a gate. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only, among the runtime class's own methods. With
            // overloads of equal count, whichever one getDeclaredMethods lists first is called. An
            // exception thrown by the method arrives wrapped in InvocationTargetException.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * No instances; every member is static.
     */
    private EditorTestSupport() {
    }
}
