/*
 * Drives the app's AI audio screens end to end under Robolectric against a local backend. Each
 * test builds MainActivity, logs in a fresh account with a chosen coin balance, enters a page, and
 * walks it through the same list callbacks and dialog buttons a user would trigger. Results are
 * checked in the rows shown, the dialogs opened and the text spoken, and also by asking the
 * backend directly through the app's HTTP methods, ffprobe and OkHttp. All helpers share the
 * activity field and the main looper. UI steps idle the looper so posted work runs, and waitFor
 * polls for up to 20 s because replies arrive on other threads.
 */
package com.elvator.dmaudioeditor.module.aiaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;


import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aiaudio.request.BroadcastDramaChatSseClient;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MyCollectionsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MySharesFragment;
import com.elvator.dmaudioeditor.module.manager.fragment.ProjectManagerListFragment;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.module.aimusic.AIMusicTestBase;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.UploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.ui.activity.ImageViewerActivity;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
    /**
     * Static so names stay unique across the whole run, since JUnit makes a new instance for every
     * test; accounts on the shared server therefore never collide.
     */
    private static int accounts;
    /**
     * Rebuilt before every test; find, click, pick and desc all read the rows of its current
     * fragment.
     */
    private MainActivity act;

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, not per test, so data from earlier tests stays on the
        // server; each test isolates itself by logging in a new account.
        BackendServer.start();
    }

    @Before
    public void start() throws Exception {
        Screens.listen();
        // The screen reader's speak service (the stand-in) is bound as the list activity asks.
        Intent speak = new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp");
        // Robolectric hands this binder back whenever the app binds with an equal intent, so the
        // action and package must match what the app sends exactly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                speak, new ComponentName("com.elvator.phoneapp", SpeakServiceForApp.class.getName()),
                new SpeakServiceForApp().onBind(speak));
        // The playback device: Robolectric's media player plays any source for 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // setup() drives create, start and resume; the idle that follows runs work posted during
        // startup, so the home list exists before a test enters pages.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Leaves every page, so none stays subscribed to the app's event bus for the next test. */
    @org.junit.After
    public void leave() {
        // Presses back until no fragment is in front or the activity is finishing, capped at 20
        // presses so a page that never leaves cannot hang the teardown.
        for (int i = 0; i < 20 && act.getCurrentFragment() != null && !act.isFinishing(); i++) {
            act.back();
            idle();
        }
    }

    @Test
    public void evaluationGateBlocksEveryCommand() {
        // No login happens here, so the command arrives at the main page with no evaluation
        // passed; the page in front must still be the main one afterwards.
        AIAudioMainFragment main = new AIAudioMainFragment(act);
        act.enter(main);
        // Only the string id matters to the handler, so a row with an empty description stands in
        // for the real command row.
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
        // The official library loads asynchronously; a known entry appearing shows the first page
        // has arrived.
        waitFor(() -> find("晓晓") != null);
        click(R.string.ai_music_search);
        input("广播剧");
        // After the search, the searched voice must be present and the other gone, which proves
        // the list was refilled rather than appended to.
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
        // The first confirm closes the template page and the second submits the form; a dialog
        // then opens, followed by a second confirm dialog before the task list is shown.
        click(R.string.confirm);
        confirm();
        waitFor(AIAudioTest::confirmShown);
        confirm();
        assertTrue(act.getCurrentFragment() instanceof AIMusicTaskListFragment);
        waitFor(() -> find("雨夜来客") != null);
        SonoAiCallback task = (SonoAiCallback) ((BaseListItem<?>) find("雨夜来客")).getEntity();
        assertTrue(task.getRequestBody().contains("\"speaker\""));
        assertTrue(task.getRequestBody().contains("各位听众朋友大家好"));
        // Spoken in 老陈's voice at the 40000 Hz asked for, listed with the length written; 晓晓 sounds otherwise.
        JSONObject body = JSON.parseObject(task.getRequestBody());
        // Swaps the first reference's speaker and submits the edited body through the API, so two
        // tasks differ only in voice; made(0) is this newest one and made(1) the task created
        // through the UI.
        body.getJSONArray("references").getJSONObject(0).put("speaker", "温柔");
        call(r -> AIMusicHttpMethods.getInstance().generateAudio(r, body.toJSONString(), true));
        JSONObject chen = made(1), xiao = made(0);
        assertEquals("40000", probe(chen.getString("audioUrl"), "stream=sample_rate"));
        // The listed duration must match the probed length of the served file within 0.05 s.
        assertEquals(Double.parseDouble(probe(chen.getString("audioUrl"), "format=duration")), chen.getDoubleValue("duration"), 0.05);
        // Byte comparison of the two served files shows the speaker choice actually reached
        // generation.
        assertFalse(Arrays.equals(served(chen.getString("audioUrl")), served(xiao.getString("audioUrl"))));
    }

    @Test
    public void generatingWithoutPromptIsRefused() throws Exception {
        login(100);
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_work_title);
        input("无提示词");
        click(R.string.confirm);
        // With only a title filled in, confirming must open no confirm dialog and leave the form
        // in front.
        assertFalse(confirmShown());
        assertTrue(act.getCurrentFragment() instanceof GenerateAudioFragment);
    }

    @Test
    public void chatStreamsSpokenSentencesAndAddsSceneToFavourites() throws Exception {
        login(10);
        // Clearing the chat preferences removes the billing-notice flag (see the other chat test),
        // so entering the history page shows the notice dialog awaited next.
        act.getSharedPreferences("ai_audio_chat", Context.MODE_PRIVATE).edit().clear().commit();
        act.enter(new BroadcastDramaChatHistoryFragment(act));
        waitFor(AIAudioTest::confirmShown);
        confirm();
        settle();  // the (empty) conversation list arrives
        click(R.string.ai_audio_new_chat);
        click(R.string.ai_audio_chat_idea);
        input("雨夜里侦探敲开旧宅的门，管家神色慌张");
        // Speech from the speak service is printed, so stdout is captured in UTF-8 to read what
        // was spoken.
        ByteArrayOutputStream spoken = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(spoken, true, "UTF-8"));
        try {
            click(R.string.confirm);
            // find matches by prefix, so the equals check also requires the row's full title to be
            // exactly "AI说" before capture ends.
            waitFor(() -> find("AI说") != null && "AI说".equals(title(find("AI说"))));
            // One more idle flushes speech still queued before stdout is restored.
            idle();
        } finally {
            // Restored in finally so that a timeout inside the block still prints to the real
            // console.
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
        // The favourite is created through the API so the list page has a two-line entry to act
        // on.
        AIMusicHttpMethods.getInstance().addDramaSceneFavorite(subscriber(added::complete), "广播剧", "角色设定：老船长\n背景音：海浪");
        waitFor(added::isDone);
        act.enter(new BroadcastDramaSceneFavoriteListFragment(act));
        waitFor(() -> find("角色设定：老船长") != null);
        pick("角色设定：老船长");
        pick("复制");
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The row is found by its first line, yet the clipboard must hold the whole content,
        // second line included.
        assertEquals("角色设定：老船长\n背景音：海浪", cm.getPrimaryClip().getItemAt(0).getText().toString());
        pick("角色设定：老船长");
        pick("删除");
        confirm();
        waitFor(() -> favourites() == 0);
    }

    @Test
    public void referenceImageIsUploadedToTheObjectStoreAndServedBack() throws Exception {
        login(0);
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_mode);
        pick("参考图片");
        click(R.string.ai_audio_reference_select);
        // receiveResult routes the result by this exact intent, so the picker's intent must be
        // taken from the started activities first.
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        // make appends the output path, so ffmpeg writes a single 32x32 red frame straight to
        // cover.png in the cache.
        File png = make("cover.png", "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1");
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload runs in the background; the spoken success message is the signal that it
        // finished.
        waitFor(() -> Screens.spoke("参考图片上传成功"));
        click(R.string.ai_audio_reference_select);
        pick("查看图片");
        // The image viewer receives the URL as an extra; fetching it must return the same bytes as
        // the uploaded file.
        String url = shadowOf(act).getNextStartedActivity().getStringExtra(ImageViewerActivity.EXTRA_IMAGE_URL);
        assertArrayEquals(Files.readAllBytes(png.toPath()), served(url));
    }

    @Test
    public void voiceLibraryUploadPlayAndDelete() throws Exception {
        login(100);
        act.enter(new UploadedAudioListFragment(act, null, UploadedAudioType.VOICE_LIBRARY));
        // Lets the page's initial list load, since there is no row to wait for on an empty
        // library.
        settle();
        File wav = make("旁白.wav", "espeak-ng", "-v", "zh", "你好，我是旁白", "-w");
        // Posting the file-selection event plays the part of the file picker; the page is
        // subscribed to this bus while it is open.
        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(wav.getAbsolutePath(), "旁白.wav"));
        waitFor(AIAudioTest::confirmShown);
        confirm();
        waitFor(() -> find("旁白.wav") != null);
        UploadedAudioData voice = (UploadedAudioData) ((BaseListItem<?>) find("旁白.wav")).getEntity();
        assertArrayEquals(Files.readAllBytes(wav.toPath()), served(voice.getUrl()));
        pick("旁白.wav");
        pick(act.getString(R.string.ai_music_persona_play_audio));
        // Playing must start PlayUiActivity; only the started component is checked, not the
        // playback.
        assertEquals(PlayUiActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        pick("旁白.wav");
        pick(act.getString(R.string.audio_delete));
        confirm();
        // Deletion is checked on the server, not on the page's rows.
        waitFor(() -> voices() == 0);
    }

    @Test
    public void aVoiceLongerThanThirtySecondsIsTrimmedBeforeUpload() throws Exception {
        login(100);
        act.enter(new UploadedAudioListFragment(act, null, UploadedAudioType.VOICE_LIBRARY));
        settle();
        // A 40 s 440 Hz sine, long enough to trigger the 30 s limit.
        File wav = make("长旁白.wav", "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=f=440:d=40");
        // The device's decoder reads the length (Robolectric has none): the file's real 40 s.
        ShadowMediaMetadataRetriever.addMetadata(wav.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(wav.getAbsolutePath(), "长旁白.wav"));
        waitFor(AIAudioTest::confirmShown);
        // Kept so the next wait can tell the trim prompt apart from this upload dialog, as both
        // are confirm dialogs.
        Dialog upload = ShadowDialog.getLatestDialog();
        confirm();
        // "所选音色超过30秒，是否自动截取前30秒后上传？"
        waitFor(() -> ShadowDialog.getLatestDialog() != upload && confirmShown());
        confirm();
        waitFor(() -> find("长旁白.wav") != null);
        UploadedAudioData voice = (UploadedAudioData) ((BaseListItem<?>) find("长旁白.wav")).getEntity();
        File stored = new File(act.getCacheDir(), "stored.mp3");
        Files.write(stored.toPath(), served(voice.getUrl()));
        // The stored file must last 30 s within 0.1 s, so trimming happened before upload.
        assertEquals(30.0, AIMusicTestBase.seconds(stored), 0.1);
        UserUploadedAudio saved = (UserUploadedAudio) ((QueryResponse<?>) call(r -> AIMusicHttpMethods.getInstance()
                .listUploadedAudio(r, UploadedAudioType.VOICE_LIBRARY, 1))).getItems().get(0);
        // The server record must carry the trimmed 30 s and the exact byte size of what it serves.
        assertEquals(30, (int) saved.getDuration());
        assertEquals(stored.length(), (long) saved.getSize());
    }

    @Test
    public void referenceAudioFromTheVoiceLibraryGoesIntoTheRequest() throws Exception {
        login(100);
        // The return value of start() is used as the server's base address; the file path is
        // appended to it.
        String url = BackendServer.start() + "/speaker/1.wav";
        // Stores a library entry that points at that URL, so the voice picker has a row named
        // "我的旁白".
        call(r -> AIMusicHttpMethods.getInstance().saveUploadedAudio(r, UploadedAudioType.VOICE_LIBRARY, "我的旁白", url, null, null, 3, 1000L, true));
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_mode);
        pick("参考音频");
        click(R.string.ai_audio_reference_select);
        pick("从我的音色库中选择");
        waitFor(() -> find("我的旁白") != null);
        pick("我的旁白");
        pick("选择");
        click(R.string.confirm);
        JSONObject body = submit("旁白试音");
        // The chosen entry's URL must pass into the request unchanged as the first reference.
        assertEquals(url, body.getJSONArray("references").getJSONObject(0).getString("audio_url"));
        // With one reference, the prompt must begin with the sentence naming it "@音频1".
        assertTrue(body.getString("text_prompt").startsWith("参考音频按上传顺序为@音频1。"));
    }

    @Test
    public void outputAndWatermarkConfigReachTheRequest() throws Exception {
        login(100);
        act.enter(new GenerateAudioFragment(act));
        click(R.string.ai_audio_output_config);
        click(R.string.export_format);
        pick("mp3");
        click(R.string.change_speed);
        // The value typed here appears in the request below as speech_rate 60.
        input("8");
        click(R.string.confirm);
        click(R.string.ai_audio_watermark);
        // The watermark row is selected twice; the assertions show aigc_watermark ends up true.
        click(R.string.ai_audio_watermark);
        click(R.string.ai_music_content_type_select);
        click(R.string.author);
        input("广播电台");
        click(R.string.confirm);
        JSONObject body = submit("配置试音");
        JSONObject config = body.getJSONObject("audio_config");
        assertEquals("mp3", config.getString("format"));
        assertEquals(44100, config.getIntValue("sample_rate"));
        assertEquals(60, config.getIntValue("speech_rate"));
        assertTrue(body.getJSONObject("watermark").getBooleanValue("aigc_watermark"));
        assertEquals("广播电台", body.getJSONObject("watermark").getJSONObject("aigc_metadata").getString("content_producer"));
        String url = made(0).getString("audioUrl");
        assertTrue(url, url.endsWith(".mp3"));
        // ffprobe prints codec and sample rate joined by a comma, so an mp3 at 44100 Hz reads
        // "mp3,44100".
        assertEquals("mp3,44100", probe(url, "stream=codec_name,sample_rate"));
    }

    @Test
    public void editAgainFromTheTaskCentreRestoresTheDraft() throws Exception {
        login(100);
        // The task is created through the API with an ogg_opus, 48000 Hz configuration, so
        // restoring it can be checked on the form.
        call(r -> AIMusicHttpMethods.getInstance().generateAudio(r, "{\"model\":\"seed-audio-1.0\",\"service_audio_name\":\"海边\","
                + "\"text_prompt\":\"海浪声中老船长讲故事\",\"audio_config\":{\"format\":\"ogg_opus\",\"sample_rate\":48000},"
                + "\"watermark\":{\"aigc_watermark\":true,\"aigc_metadata\":{\"enable\":false}}}", true));
        // Waited out so the task shows as finished in the list when it is opened.
        Thread.sleep(1100);  // the server finishes a task after 1 s
        act.enter(new AIMusicTaskListFragment(act, RecognizerType.SEED_AUDIO_GENERATE, false, null, false, null, 1));
        waitFor(() -> find("海边") != null);
        pick("海边");
        click(R.string.ai_music_task_edit_again);
        assertTrue(act.getCurrentFragment() instanceof GenerateAudioFragment);
        // Edit again must refill the title, the prompt text and the output config description from
        // the task's request.
        assertEquals("海边", desc(R.string.ai_audio_work_title));
        assertEquals("海浪声中老船长讲故事", desc(R.string.ai_audio_text));
        assertTrue(desc(R.string.ai_audio_output_config), desc(R.string.ai_audio_output_config).startsWith("ogg_opus，48000赫兹"));
    }

    @Test
    public void aPastConversationOpensAndIsDeleted() throws Exception {
        login(10);
        // Marks the billing notice as already confirmed, so the history page opens with no dialog.
        act.getSharedPreferences("ai_audio_chat", Context.MODE_PRIVATE).edit().putBoolean("billing_notice_confirmed", true).commit();
        CompletableFuture<Object> done = new CompletableFuture<>();
        // Creates a conversation directly over the streaming client; the future completes on
        // finish or on error, so the wait ends either way, and streamed pieces are ignored.
        new BroadcastDramaChatSseClient().chat(null, "广播剧", null, "灯塔守夜人的一晚", null, new BroadcastDramaChatSseClient.Listener() {
            @Override public void onConversation(int id) { }
            @Override public void onDelta(String text) { }
            @Override public void onFinish(BroadcastDramaChatConversation c) { done.complete(c); }
            @Override public void onError(String msg) { done.complete(msg); }
        });
        waitFor(done::isDone);
        act.enter(new BroadcastDramaChatHistoryFragment(act));
        waitFor(() -> find("灯塔守夜人的一晚") != null);
        pick("灯塔守夜人的一晚");
        pick("继续对话");
        // Waits for both the chat page and its AI row, since the history loads after the page is
        // entered.
        waitFor(() -> act.getCurrentFragment() instanceof BroadcastDramaChatFragment && find("AI说") != null);
        // The reopened conversation's AI row must include the original idea.
        assertTrue(((BaseListItem<?>) find("AI说")).getDescription().contains("灯塔守夜人的一晚"));
        // Back to the history page, where the same row is used to delete the conversation.
        act.back();
        idle();
        pick("灯塔守夜人的一晚");
        pick("删除");
        confirm();
        // Polls the server until the account's conversation list is empty.
        waitFor(() -> ((QueryResponse<?>) call(r -> AIMusicHttpMethods.getInstance().listDramaChats(r, 1))).getItems().isEmpty());
    }

    @Test
    public void myAiAudioListsTheDownloadedWork() throws Exception {
        login(100);
        // A finished work whose prompt, per finishedSong, is "晨读的故事".
        SonoAiSongInfo song = finishedSong("晨读");
        act.enter(new AIMusicDownloadFragment(act, song.getUrl(), "晨读", RecognizerType.SEED_AUDIO_GENERATE, song.getMusicId()));
        click(R.string.confirm);
        // The first confirm starts the download and the second answers the dialog it opens.
        confirm();
        List<ProjectExportInfo> saved = new CopyOnWriteArrayList<>();
        // Each poll queries again; results accumulate in a thread-safe list, and the condition
        // only needs it non-empty.
        waitFor(() -> {  // the download's record is written in the background
            ProjectExportService.queryByType(ProjectExportType.AI_AUDIO.ordinal(), saved::addAll, () -> { });
            return !saved.isEmpty();
        });
        act.enter(new ProjectManagerListFragment(act, ProjectExportType.AI_AUDIO));
        waitFor(() -> find("晨读") != null);
        ProjectExportInfo work = (ProjectExportInfo) ((BaseListItem<?>) find("晨读")).getEntity();
        // The file saved on the device must be byte for byte what the server serves.
        assertArrayEquals(served(song.getUrl()), Files.readAllBytes(new File(work.getFilePath()).toPath()));
        // finishedSong builds the prompt as title plus "的故事", so "晨读" gives "晨读的故事".
        assertEquals("晨读的故事", song.getLyc());  // the work detail's 提示词
    }

    @Test
    public void collectionsAndSharesListOnlyAiAudio() throws Exception {
        login(100);
        // A music task with prompt "夜曲", which must be left out of the AI audio lists below.
        call(r -> AIMusicHttpMethods.getInstance().generate(r, "{\"customMode\":false,\"prompt\":\"夜曲\",\"model\":\"V5\"}", true));
        finishedSong("夜航");
        // Collects and shares every item in the square, so only the pages' own filtering can keep
        // "夜曲" out.
        for (Object o : ((QueryResponse<?>) call(r -> AIMusicHttpMethods.getInstance()
                .getMusicSquare(r, 1, null, null, null, null, null, true, null))).getItems()) {
            SonoAiSongInfo song = (SonoAiSongInfo) o;  // the AI audio work and both songs of the music task
            call(r -> AIMusicHttpMethods.getInstance().collectSong(r, song.getSourceId(), song.getSongIndex(), true));
            call(r -> AIMusicHttpMethods.getInstance().shareSong(r, song.getId(), true));
        }
        act.enter(new MyCollectionsFragment(act, 1));
        waitFor(() -> find("夜航") != null);
        // find matches by prefix, and "夜曲" shares no prefix with "夜航", so null means no music row
        // is listed.
        assertNull(find("夜曲"));
        act.back();
        act.enter(new MySharesFragment(act, null, 1));
        waitFor(() -> find("夜航") != null);
        assertNull(find("夜曲"));
    }

    // ------------------------------------------------------------------ helpers

    /** An account with coins (the admin call), logged in as MineMainFragment does. */
    private void login(int coins) throws Exception {
        // Names run "aiaudio1", "aiaudio2" and so on, one per login in the run.
        String name = "aiaudio" + (++accounts);
        BackendServer.admin("account", "loginname", name, "password", "pw");
        // The credit amount sets the starting coin balance, from 0 to 100 in these tests.
        BackendServer.admin("credit", "loginname", name, "coin", String.valueOf(coins));
        CompletableFuture<Object> login = new CompletableFuture<>();
        HttpMethods.getInstance().login(subscriber(login::complete), name, "pw");
        waitFor(login::isDone);
        // The subscriber also passes errors into the future, so a failed login shows up as a
        // ClassCastException here.
        LoginResponse r = (LoginResponse) login.get();
        CompletableFuture<Object> user = new CompletableFuture<>();
        // The balance query returns the full user record, which is then installed on the
        // application so later app requests run as this account.
        AIMusicHttpMethods.getInstance().queryMyDmlifeBalance(subscriber(user::complete),
                r.getUser().getId(), r.getUser().getLastToken());
        waitFor(user::isDone);
        AEApplication.getInstance().setUser(((DataResponse<User>) user.get()).getObject());
    }

    /** Fills the title and a hand-written prompt, creates the task as the user does, and returns its body from the task list. */
    private JSONObject submit(String title) throws Exception {
        click(R.string.ai_audio_work_title);
        input(title);
        click(R.string.ai_audio_text);
        click(R.string.ai_audio_manual_input);
        input("灯下读信的老人");
        click(R.string.confirm);
        // The first confirm closes the text page and the second submits the form, as in the
        // template test.
        click(R.string.confirm);
        confirm();
        waitFor(AIAudioTest::confirmShown);
        confirm();
        waitFor(() -> find(title) != null);
        // The task row is found by its title, and its stored request body is parsed for the caller
        // to inspect.
        return JSON.parseObject(((SonoAiCallback) ((BaseListItem<?>) find(title)).getEntity()).getRequestBody());
    }

    /** An AI audio task submitted through the API and finished by the server; its work (mediaType 1). */
    private SonoAiSongInfo finishedSong(String title) throws Exception {
        // The title is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        call(r -> AIMusicHttpMethods.getInstance().generateAudio(r, "{\"model\":\"seed-audio-1.0\",\"service_audio_name\":\""
                + title + "\",\"text_prompt\":\"" + title + "的故事\"}", true));
        Thread.sleep(1100);  // the server finishes a task after 1 s
        // Takes the first item of the first page of the square.
        return (SonoAiSongInfo) ((QueryResponse<?>) call(r -> AIMusicHttpMethods.getInstance()
                .getMusicSquare(r, 1, null, null, null, null, null, true, 1))).getItems().get(0);
    }

    /** The first work of the i-th newest task of the account, once the server has finished it. */
    private static JSONObject made(int i) throws Exception {
        // Waits out the server's one-second completion, so the task's raw data already holds the
        // response.
        Thread.sleep(1100);  // the server finishes a task after 1 s
        SonoAiCallback task = (SonoAiCallback) ((QueryResponse<?>) call(r -> AIMusicHttpMethods.getInstance()
                .queryTaskList(r, null, 1, false, null, null, null))).getItems().get(i);
        // The work sits at data.response.sunoData[0] inside the raw callback JSON.
        return JSON.parseObject(task.getRawData()).getJSONObject("data").getJSONObject("response")
                .getJSONArray("sunoData").getJSONObject(0);
    }

    /** One ffprobe figure of a served file, e.g. "stream=sample_rate". */
    private static String probe(String url, String entry) throws Exception {
        // csv=p=0 prints values without section names, so the output is only the requested
        // figures.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", url).start();
        // readAllBytes blocks until ffprobe closes its output, so the process has finished
        // printing when this returns.
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** The reply of one API call made as the app makes it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<Subscriber> request) {
        // Whichever comes first, the reply or the error, completes the future; later emissions are
        // ignored.
        CompletableFuture<Object> reply = new CompletableFuture<>();
        request.accept(subscriber(reply::complete));
        waitFor(reply::isDone);
        // On failure join returns the Throwable itself, so callers' casts would fail with
        // ClassCastException.
        return reply.join();
    }

    private String desc(int id) {
        // Returns the description text of the command row with this string id, or null if the page
        // has no such row.
        for (ListItem item : act.getListItems()) {
            if (item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == id) return ((CmdListItem) item).cmdDes;
        }
        return null;
    }

    /** A file made in the app's cache by a Debian tool whose last argument is the output path. */
    private File make(String name, String... command) throws Exception {
        File f = new File(act.getCacheDir(), name);
        // Copies the command one slot longer so the output path becomes its last argument.
        String[] cmd = Arrays.copyOf(command, command.length + 1);
        cmd[command.length] = f.getPath();
        // A non-zero exit status, for example from a tool that is not installed, fails the test at
        // once.
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
        return f;
    }

    /** What the server answers for a URL, fetched as the app's HTTP client does (it encodes the path). */
    private static byte[] served(String url) throws Exception {
        // OkHttp percent-encodes non-ASCII paths such as "旁白.wav" as the app would;
        // try-with-resources closes the response after the body is read.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    /**
     * Counts only the first page of the account's voice library.
     */
    private int voices() {
        CompletableFuture<Object> list = new CompletableFuture<>();
        AIMusicHttpMethods.getInstance().listUploadedAudio(subscriber(list::complete), UploadedAudioType.VOICE_LIBRARY, 1);
        waitFor(list::isDone);
        return ((com.elvator.dmaudioeditor.request.QueryResponse<?>) list.join()).getItems().size();
    }

    /**
     * Counts only the first page of the account's scene favourites.
     */
    private int favourites() {
        CompletableFuture<Object> list = new CompletableFuture<>();
        AIMusicHttpMethods.getInstance().listDramaSceneFavorites(subscriber(list::complete), 1);
        waitFor(list::isDone);
        return ((com.elvator.dmaudioeditor.request.QueryResponse<?>) list.join()).getItems().size();
    }

    private static <T> Subscriber<T> subscriber(Consumer<Object> done) {
        // Both success and error feed the same consumer; completion carries nothing and is
        // ignored.
        return new Subscriber<T>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { done.accept(e); }
            @Override public void onNext(T t) { done.accept(t); }
        };
    }

    private static void idle() {
        // Runs everything already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the looper clock 100 ms before each check, so delayed posts come due and
            // the first check already sees work posted by the previous step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // On timeout the message lists what was spoken so far, which usually shows the page
            // the app stopped on.
            assertTrue("timed out; spoken: " + Screens.SPOKEN, System.currentTimeMillis() < end);
            // The short sleep gives network and background threads time to deliver between polls.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * A fixed pause of 1 s of looper time and about 1 s of wall time, for cases where there is no
     * row to wait for.
     */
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
        // Command rows give their command text and data rows their item text; any other row has no
        // title and is never matched.
        return item instanceof CmdListItem ? ((CmdListItem) item).cmdStr
                : item instanceof BaseListItem ? ((BaseListItem<?>) item).getItem() : null;
    }

    /**
     * Returns the first row in list order whose title starts with the given text, so a short
     * prefix can match a longer title.
     */
    private ListItem find(String startOfTitle) {
        for (ListItem item : act.getListItems()) {
            String title = title(item);
            if (title != null && title.startsWith(startOfTitle)) return item;
        }
        return null;
    }

    private static boolean confirmShown() {
        // Only the most recent dialog counts; an older one still showing is not seen.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ConfirmDialog && d.isShowing();
    }

    /** Selects a command row of the page in front, as the list does. */
    private void click(int id) {
        // Taken before the loop so the error message names the page that lacked the row.
        CommonListFragment page = act.getCurrentFragment();
        for (ListItem item : act.getListItems()) {
            if (item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == id) {
                // Calls the page's handler directly, skipping view clicks, then idles so the
                // resulting navigation or dialog is already in place.
                page.onCmdItemClicked((CmdListItem) item);
                idle();
                return;
            }
        }
        // The resource entry name and the page prompt identify the missing row and the page it was
        // looked for on.
        throw new AssertionError("no row " + act.getResources().getResourceEntryName(id) + " on " + page.getPromptText());
    }

    /** Selects a data row of the page in front. */
    private void pick(String startOfTitle) {
        ListItem item = find(startOfTitle);
        // A missing row fails with the searched text as the message.
        assertNotNull(startOfTitle, item);
        act.getCurrentFragment().onDataItemClicked(item);
        idle();
    }

    private static void input(String text) {
        // Assumes the latest dialog is a text-entry dialog with the support library's name field
        // and right button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(com.elvator.support.R.id.name)).setText(text);
        d.findViewById(com.elvator.support.R.id.btn_right).performClick();
        idle();
    }

    private static void confirm() {
        // The right button is pressed on whatever dialog opened last, so calls must follow the
        // order in which dialogs appear.
        ShadowDialog.getLatestDialog().findViewById(com.elvator.support.R.id.btn_right).performClick();
        idle();
    }
}
