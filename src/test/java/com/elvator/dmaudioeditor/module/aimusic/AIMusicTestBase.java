package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.push.DataResponse;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import rx.Subscriber;

/**
 * Shared steps of the AI music tests: an account of its own on the stand-in server, logged in as
 * MineMainFragment does (login, then the balance query that sets the user), and list clicks made
 * the way the list makes them (CommonListFragment.onItemClick on the row).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AIMusicTestBase {
    protected CommonListActivity act;
    protected String name;

    @Before
    public void logIn() throws Exception {
        BackendServer.start();
        name = "u" + System.nanoTime();
        BackendServer.admin("account", "loginname", name, "password", "pw");
        LoginResponse login = await(s -> HttpMethods.getInstance().login(s, name, "pw"));
        User user = this.<DataResponse<User>>await(s -> AIMusicHttpMethods.getInstance()
                .queryMyDmlifeBalance(s, login.getUser().getId(), login.getUser().getLastToken())).getObject();
        AEApplication.getInstance().setUser(user);
        // The checker is a process-wide singleton; a beat left from an earlier test is dropped.
        TaskCompletionChecker.getInstance().stopHeartbeat();
        // No playback device here: every sound the app plays (e.g. the completion chime) is 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected void credit(int coin) throws Exception {
        BackendServer.admin("credit", "loginname", name, "coin", String.valueOf(coin));
    }

    protected <A extends Activity> A open(Class<A> cls) {
        A a = Robolectric.buildActivity(cls).setup().get();
        act = (CommonListActivity) a;
        idle();
        return a;
    }

    /**
     * Opens the AI music menu and waits for its prices (the menu redraws the list when they come),
     * then enters a form as the menu does once past the evaluation gate.
     */
    protected void openForm(Function<CommonListActivity, CommonListFragment> form) throws Exception {
        open(AIMusicActivity.class);
        waitUntil(() -> rows().contains("每次消耗20点币"));
        act.enter(form.apply(act));
        idle();
    }

    protected CommonListFragment top() {
        return act.getCurrentFragment();
    }

    /** Clicks the first row whose title contains text. */
    protected void click(String text) {
        List<ListItem> items = act.getListItems();
        int exact = -1;
        for (int i = 0; i < items.size() && exact < 0; i++) {
            if (label(items.get(i)).equals(text)) exact = i;
        }
        for (int i = 0; i < items.size(); i++) {
            if (exact >= 0 ? i == exact : label(items.get(i)).contains(text)) {
                top().onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + top().getPromptText());
    }

    protected static String label(ListItem it) {
        if (it instanceof CmdListItem) return String.valueOf(((CmdListItem) it).cmdStr);
        if (it instanceof BaseListItem) return String.valueOf(((BaseListItem<?>) it).getItem());
        return String.valueOf(it);
    }

    protected String rows() {
        StringBuilder sb = new StringBuilder();
        for (ListItem it : act.getListItems()) {
            sb.append(label(it));
            if (it instanceof BaseListItem) sb.append(':').append(((BaseListItem<?>) it).getDescription());
            if (it instanceof CmdListItem) sb.append(':').append(((CmdListItem) it).cmdDes);
            sb.append('|');
        }
        return sb.toString();
    }

    /** Answers the latest dialog with its right button (confirm), typing text first if given. */
    protected void confirm(String text) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(com.elvator.support.R.id.btn_right) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(com.elvator.support.R.id.name)).setText(text);
        d.findViewById(com.elvator.support.R.id.btn_right).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    protected void waitUntil(Cond done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.ok()) {
            assertTrue("timed out on " + (act == null ? "" : top().getPromptText() + ": " + rows()),
                    System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Lets replies in flight arrive (about a second). */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    public interface Cond {
        boolean ok() throws Exception;
    }

    public interface Call<T> {
        void run(Subscriber<T> s);
    }

    protected <T> T await(Call<T> call) throws Exception {
        CompletableFuture<T> reply = new CompletableFuture<>();
        call.run(new Subscriber<T>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { reply.completeExceptionally(e); }
            @Override public void onNext(T t) { reply.complete(t); }
        });
        waitUntil(reply::isDone);
        return reply.get(0, TimeUnit.SECONDS);
    }

    /** A call to the stand-in server with this account's token: the server's own state. */
    protected JSONObject server(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("token=" + AEApplication.getInstance().getUser_2().getLastToken());
        for (int i = 0; i < kv.length; i += 2) {
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.start() + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Submits a task straight to the stand-in server (setting up state for a test). */
    protected String submit(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.start() + "/sono_music/" + path + "?force=true&token="
                + AEApplication.getInstance().getUser_2().getLastToken()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("object");
    }

    protected int balance() throws Exception {
        return server("ocr/queryUserSimple.do").getJSONObject("object").getIntValue("balance");
    }

    /** Picks the first song of the task named prompt in the task centre, as a form's source row does. */
    protected void pickSong(String prompt) throws Exception {
        click("从任务中心中选择音乐");
        waitUntil(() -> rows().contains(prompt));
        click(prompt);
        click("第1首");
        waitUntil(() -> rows().contains("选择"));
        click("选择");
        // The form takes the pick (SelectEvent) and closes the pages above it.
        waitUntil(() -> rows().contains(prompt) && rows().contains("开始"));
    }

    /** A sox tone of the given length, in a folder of its own under the given file name. */
    protected static File tone(String fileName, int seconds) throws Exception {
        File wav = new File(Files.createTempDirectory("tone").toFile(), fileName);
        Process p = new ProcessBuilder("sox", "-n", "-r", "16000", "-c", "1", wav.getPath(), "synth",
                String.valueOf(seconds), "sine", "440").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return wav;
    }

    /** A file's length in seconds, as ffprobe reads it. */
    public static double seconds(File f) throws Exception {
        return seconds(f.getPath());
    }

    /** The length in seconds of the audio at a path or URL, as ffprobe reads it. */
    public static double seconds(String source) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                source).start();
        return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
    }

    /** An uploaded audio of 6 s: a tone put into the object store, and its NORMAL upload record (2 coins). */
    protected String uploadTone(String title) throws Exception {
        File wav = tone(title, 6);
        String url = BackendServer.start() + "/dmmarket/test/" + name + ".wav";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(Files.readAllBytes(wav.toPath()));
        }
        assertEquals(200, c.getResponseCode());
        server("sono_music/uploaded-audio/save", "type", "NORMAL", "title", title, "url", url,
                "duration", "6", "size", String.valueOf(wav.length()));
        return url;
    }

    /** The newest task of this account on the server. */
    protected JSONObject lastTask() throws Exception {
        return server("sono_music/task-list", "page", "1").getJSONArray("items").getJSONObject(0);
    }

    /** What the newest task made (its rawData's response). */
    protected JSONObject lastResponse() throws Exception {
        return JSON.parseObject(lastTask().getString("rawData")).getJSONObject("data").getJSONObject("response");
    }
}
