package com.elvator.dmaudioeditor.module.aiaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.SonoAiCallback;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.module.aiaudio.ui.AIAudioMainFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaChatFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaChatHistoryFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaSceneFavoriteListFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.generate.GenerateAudioFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.phoneapp.SpeakServiceForApp;
import com.elvator.push.DataResponse;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import rx.Subscriber;

/**
 * AI audio jobs from the app's start, against the stand-in backend. Screens behind the evaluation
 * gate are entered as AIAudioMainFragment.onCmdItemClicked does once past it.
 */
@RunWith(RobolectricTestRunner.class)
public class AIAudioTest {
    private static int accounts;
    private MainActivity act;

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Before
    public void start() throws Exception {
        // The screen reader's speak service (the stand-in) is bound as the list activity asks.
        Intent speak = new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                speak, new ComponentName("com.elvator.phoneapp", SpeakServiceForApp.class.getName()),
                new SpeakServiceForApp().onBind(speak));
        // The playback device: Robolectric's media player plays any source for 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void evaluationGateBlocksEveryCommand() {
        AIAudioMainFragment main = new AIAudioMainFragment(act);
        act.enter(main);
        main.onCmdItemClicked(cmd(R.string.ai_audio_generate));
        idle();
        assertSame(main, act.getCurrentFragment());
    }

    @Test
    public void generateAudioWithOfficialSpeakerAndTemplateShowsInTaskList() throws Exception {
        login(100);
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_work_title);
        input("雨夜来客");
        click(R.string.ai_audio_mode);
        pick("参考音频");
        click(R.string.ai_audio_reference_select);
        pick("从官方音色库中选择");
        waitFor(() -> find("晓晓") != null);
        click(R.string.ai_music_search);
        input("广播剧");
        waitFor(() -> find("老陈") != null && find("晓晓") == null);
        pick("老陈");
        pick("选择");
        click(R.string.confirm);
        click(R.string.ai_audio_text);
        click(R.string.ai_audio_template);
        waitFor(() -> find("新闻播报") != null);
        pick("新闻播报");
        pick("选择");
        click(R.string.confirm);
        click(R.string.confirm);
        confirm();
        waitFor(AIAudioTest::confirmShown);
        confirm();
        assertTrue(act.getCurrentFragment() instanceof AIMusicTaskListFragment);
        waitFor(() -> find("雨夜来客") != null);
        SonoAiCallback task = (SonoAiCallback) ((BaseListItem<?>) find("雨夜来客")).getEntity();
        assertTrue(task.getRequestBody().contains("\"speaker\""));
        assertTrue(task.getRequestBody().contains("各位听众朋友大家好"));
    }

    @Test
    public void generatingWithoutPromptIsRefused() throws Exception {
        login(100);
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_work_title);
        input("无提示词");
        click(R.string.confirm);
        assertFalse(confirmShown());
        assertTrue(act.getCurrentFragment() instanceof GenerateAudioFragment);
    }

    @Test
    public void chatStreamsSpokenSentencesAndAddsSceneToFavourites() throws Exception {
        login(10);
        act.getSharedPreferences("ai_audio_chat", Context.MODE_PRIVATE).edit().clear().commit();
        act.enter(new BroadcastDramaChatHistoryFragment(act));
        waitFor(AIAudioTest::confirmShown);
        confirm();
        settle();  // the (empty) conversation list arrives
        click(R.string.ai_audio_new_chat);
        click(R.string.ai_audio_chat_idea);
        input("雨夜里侦探敲开旧宅的门，管家神色慌张");
        ByteArrayOutputStream spoken = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(spoken, true, "UTF-8"));
        try {
            click(R.string.confirm);
            waitFor(() -> find("AI说") != null && "AI说".equals(title(find("AI说"))));
            idle();
        } finally {
            System.setOut(out);
        }
        String said = spoken.toString("UTF-8");
        // Clause by clause, as the reply arrives sentence by sentence
        assertTrue(said, said.contains("[speak tts0 q1] 好的，"));
        assertTrue(said, said.contains("[speak tts0 q1] 雨夜里侦探敲开旧宅的门。"));
        pick("AI说");
        pick("场景收藏");
        waitFor(() -> favourites() > 0);
    }

    @Test
    public void sceneFavouritesListCopyAndDelete() throws Exception {
        login(0);
        CompletableFuture<Object> added = new CompletableFuture<>();
        AIMusicHttpMethods.getInstance().addDramaSceneFavorite(subscriber(added::complete), "广播剧", "角色设定：老船长\n背景音：海浪");
        waitFor(added::isDone);
        act.enter(new BroadcastDramaSceneFavoriteListFragment(act));
        waitFor(() -> find("角色设定：老船长") != null);
        pick("角色设定：老船长");
        pick("复制");
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("角色设定：老船长\n背景音：海浪", cm.getPrimaryClip().getItemAt(0).getText().toString());
        pick("角色设定：老船长");
        pick("删除");
        confirm();
        waitFor(() -> favourites() == 0);
    }

    // ------------------------------------------------------------------ helpers

    /** An account with coins (the admin call), logged in as MineMainFragment does. */
    private void login(int coins) throws Exception {
        String name = "aiaudio" + (++accounts);
        BackendServer.admin("account", "loginname", name, "password", "pw");
        BackendServer.admin("credit", "loginname", name, "coin", String.valueOf(coins));
        CompletableFuture<Object> login = new CompletableFuture<>();
        HttpMethods.getInstance().login(subscriber(login::complete), name, "pw");
        waitFor(login::isDone);
        LoginResponse r = (LoginResponse) login.get();
        CompletableFuture<Object> user = new CompletableFuture<>();
        AIMusicHttpMethods.getInstance().queryMyDmlifeBalance(subscriber(user::complete),
                r.getUser().getId(), r.getUser().getLastToken());
        waitFor(user::isDone);
        AEApplication.getInstance().setUser(((DataResponse<User>) user.get()).getObject());
    }

    private int favourites() {
        CompletableFuture<Object> list = new CompletableFuture<>();
        AIMusicHttpMethods.getInstance().listDramaSceneFavorites(subscriber(list::complete), 1);
        waitFor(list::isDone);
        return ((com.elvator.dmaudioeditor.request.QueryResponse<?>) list.join()).getItems().size();
    }

    private static <T> Subscriber<T> subscriber(Consumer<Object> done) {
        return new Subscriber<T>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { done.accept(e); }
            @Override public void onNext(T t) { done.accept(t); }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static CmdListItem cmd(int id) {
        return new CmdListItem(id, "");
    }

    private static String title(ListItem item) {
        return item instanceof CmdListItem ? ((CmdListItem) item).cmdStr
                : item instanceof BaseListItem ? ((BaseListItem<?>) item).getItem() : null;
    }

    private ListItem find(String startOfTitle) {
        for (ListItem item : act.getListItems()) {
            String title = title(item);
            if (title != null && title.startsWith(startOfTitle)) return item;
        }
        return null;
    }

    private static boolean confirmShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ConfirmDialog && d.isShowing();
    }

    /** Selects a command row of the page in front, as the list does. */
    private void click(int id) {
        CommonListFragment page = act.getCurrentFragment();
        for (ListItem item : act.getListItems()) {
            if (item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == id) {
                page.onCmdItemClicked((CmdListItem) item);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + act.getResources().getResourceEntryName(id) + " on " + page.getPromptText());
    }

    /** Selects a data row of the page in front. */
    private void pick(String startOfTitle) {
        ListItem item = find(startOfTitle);
        assertNotNull(startOfTitle, item);
        act.getCurrentFragment().onDataItemClicked(item);
        idle();
    }

    private static void input(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(com.elvator.support.R.id.name)).setText(text);
        d.findViewById(com.elvator.support.R.id.btn_right).performClick();
        idle();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(com.elvator.support.R.id.btn_right).performClick();
        idle();
    }
}
