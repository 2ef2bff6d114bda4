/*
 * Drives the AI music forms that take an uploaded audio as their source. Each test credits coins,
 * fills a form through click and confirm, and waits for the balance. It then checks the newest
 * task's type and request body, and the audio of the result. pcm decodes any path or URL with
 * ffmpeg to 16 kHz mono samples, hz estimates a tone's pitch from those samples, and a cosine
 * similarity compares two signals. lastBody and song both read the newest task, so each check
 * assumes the task just submitted is the latest, and song first waits for it to finish.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.CopyrightUploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.AddVocalsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.RewriteCopyrightFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.RewriteFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.UploadExtendFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** Jobs on an uploaded audio: cover of own audio, cover of a reference work, upload & extend, add vocals. */
public class AIMusicCoverTest extends AIMusicTestBase {

    /**
     * Parses the request body, which the task stores as a JSON string; each call reflects
     * whichever task is newest at that moment.
     */
    private JSONObject lastBody() throws Exception {
        return JSON.parseObject(lastTask().getString("requestBody"));
    }

    /** The first song of the newest task, once it is done. */
    private String song() throws Exception {
        // Waits for completion first because the response holds no song until the task is done;
        // only the first entry of sunoData is used.
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        return lastResponse().getJSONArray("sunoData").getJSONObject(0).getString("audioUrl");
    }

    /** The samples of an audio (path or URL), decoded by ffmpeg to 16 kHz mono. */
    private static short[] pcm(String src) throws Exception {
        // ffmpeg writes raw signed 16-bit little-endian samples to standard output, and
        // readAllBytes blocks until the process closes that stream, so the method returns only
        // after decoding ends.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", src, "-f", "s16le", "-ac", "1", "-ar", "16000", "-").start();
        // The byte order must match s16le; asShortBuffer pairs bytes into samples, so 32000 bytes
        // give 16000 samples, one second of audio.
        ShortBuffer b = ByteBuffer.wrap(p.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] s = new short[b.remaining()];
        b.get(s);
        return s;
    }

    /** The pitch of a tone: half its zero crossings a second. */
    private static double hz(short[] s) {
        int n = 0;
        // A crossing is a change of sign, with zero counted as non-negative; a pure tone crosses
        // zero twice per cycle.
        for (int i = 1; i < s.length; i++) if ((s[i - 1] < 0) != (s[i] < 0)) n++;
        // Crossings per second, halved: a 1 s clip of 16000 samples with 880 crossings gives 880 ×
        // 16000 / 2 / 16000 = 440 Hz.
        return n * 16000.0 / 2 / s.length;
    }

    /**
     * Fills the prompt row through its text entry and takes the typed text as it is.
     */
    private void prompt(String text) throws Exception {
        click("提示词");
        click("已输入内容");
        confirm(text);
        click("直接使用");
    }

    /** The audio source row of a form, then an earlier upload from the list it offers. */
    private void pickUpload(String title) throws Exception {
        // The list of earlier uploads loads asynchronously, so the title is clicked only once a
        // row shows it.
        click("音频来源");
        click("从上传的音频中选择");
        waitUntil(() -> rows().contains(title));
        click(title);
    }

    @Test
    public void coverOfAnUploadedAudio() throws Exception {
        credit(100);
        String url = uploadTone("口琴.wav");
        openForm(RewriteFragment::new);
        pickUpload("口琴");
        // The rows text is the assertion message, so a failure shows what the form displayed.
        assertTrue(rows(), top() instanceof RewriteFragment && rows().contains("音频来源:口琴.wav"));
        prompt("欢快的口琴");
        click("开始翻唱");
        confirm(null);
        // From 100 coins the balance must fall by 2 and by 30, to 68; waiting on the balance means
        // the task exists before it is inspected.
        waitUntil(() -> balance() == 100 - 2 - 30);
        assertEquals("SONO_AI_UPLOAD_COVER", lastTask().getString("type"));
        // The upload URL returned by uploadTone must reach the request body unchanged.
        assertEquals(url, lastBody().getString("uploadUrl"));
        assertEquals("欢快的口琴", lastBody().getString("prompt"));
        // The cover is the uploaded tone a fifth higher, as long as it.
        short[] cover = pcm(song());
        // A fifth is a ratio of 3 to 2, so a 400 Hz upload should give 600 Hz, within 10 Hz.
        assertEquals(1.5 * hz(pcm(url)), hz(cover), 10);
        // 96000 samples at 16 kHz make 6.0 s; the tolerance is 0.1 s.
        assertEquals(6, cover.length / 16000.0, 0.1);
    }

    @Test
    public void coverOfAReferenceWorkUploadedForIt() throws Exception {
        credit(100);
        File work = tone("山歌.wav", 6);
        openForm(RewriteCopyrightFragment::new);
        click("音频来源");
        click("从版权专区上传的音频中选择");
        click("上传音频");
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so only the picker launch is checked here.
        assertEquals(FileSelectorActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The file picker hands its choice back as FileSelectorActivity does.
        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(work.getPath(), work.getName(), 0));
        waitUntil(() -> rows().contains("开始上传"));
        click("开始上传");
        confirm(null);
        // Uploaded to the object store, processed on the server (cn/create, submit, fetch), then recorded.
        waitUntil(() -> top() instanceof CopyrightUploadedAudioListFragment && rows().contains("山歌.wav"));
        JSONObject upload = server("sono_music/uploaded-audio/list", "type", "COPYRIGHT", "page", "1")
                .getJSONArray("items").getJSONObject(0);
        assertEquals(work.length(), upload.getLongValue("size"));
        assertEquals(6, upload.getIntValue("duration"));
        click("山歌.wav");
        assertTrue(rows(), top() instanceof RewriteCopyrightFragment && rows().contains("音频来源:山歌.wav"));
        prompt("山间的回声");
        click("开始版权翻唱");
        confirm(null);
        // 100 less 10 and 40 leaves 50.
        waitUntil(() -> balance() == 100 - 10 - 40);
        assertEquals("SONO_AI_COPYRIGHT_UPLOAD_COVER", lastTask().getString("type"));
        assertEquals(upload.getString("taskId"), lastBody().getString("taskId"));
        assertEquals(upload.getString("clipId"), lastBody().getString("clipId"));
        assertEquals(1.5 * hz(pcm(work.getPath())), hz(pcm(song())), 10);
    }

    @Test
    public void uploadAndExtendFromAPointPickedInThePlayer() throws Exception {
        credit(100);
        String url = uploadTone("鼓点.wav");
        openForm(UploadExtendFragment::new);
        pickUpload("鼓点");
        prompt("继续鼓点");
        click("扩展起点");
        // The player must open in position-selection mode on the uploaded URL.
        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals(PlayUiActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("selectPos", false));
        assertEquals(url, player.getStringExtra("path"));
        // The player returns the picked position as it does on its right click.
        RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(0, 4400, 0));
        // The picked 4400 ms is shown in whole seconds, as 4.
        waitUntil(() -> rows().contains("扩展起点:4 秒"));
        click("开始扩展");
        confirm(null);
        waitUntil(() -> balance() == 100 - 2 - 30);
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        assertEquals("SONO_AI_UPLOAD_EXTEND", lastTask().getString("type"));
        assertEquals(url, lastBody().getString("uploadUrl"));
        // The same 4400 ms reaches the body as continueAt 4, with the fraction dropped.
        assertEquals(4, lastBody().getIntValue("continueAt"));
        // The stand-in extends by 20 s past the point.
        assertEquals(24.0, lastResponse().getJSONArray("sunoData").getJSONObject(0).getDoubleValue("duration"), 0.01);
        // Its first 4 s are the upload's own.
        assertArrayEquals(Arrays.copyOf(pcm(url), 4 * 16000), Arrays.copyOf(pcm(song()), 4 * 16000));
    }

    @Test
    public void addVocalsToAnUploadedAccompaniment() throws Exception {
        credit(100);
        String url = uploadTone("伴奏.wav");
        openForm(AddVocalsFragment::new);
        click("音频来源");
        // Here the source row lists the uploads directly, without the menu that pickUpload goes
        // through.
        waitUntil(() -> rows().contains("伴奏"));
        click("伴奏");
        click("歌曲名称");
        confirm("晚风");
        click("歌词");
        click("完整歌词");
        confirm("[Verse]\n晚风吹过小桥");
        click("确认歌词");
        click("风格");
        click("自定义风格");
        confirm("民谣吉他");
        click("确定");
        click("开始添加人声");
        confirm(null);
        waitUntil(() -> balance() == 100 - 2 - 30);
        JSONObject body = lastBody();
        assertEquals("SONO_AI_ADD_VOCALS", lastTask().getString("type"));
        assertEquals(url, body.getString("uploadUrl"));
        assertEquals("晚风", body.getString("title"));
        assertEquals("[Verse]\n晚风吹过小桥", body.getString("prompt"));
        assertEquals("民谣吉他", body.getString("style"));
        // The accompaniment under the spoken lyrics: like the upload, yet not only it.
        short[] a = pcm(url), v = pcm(song());
        // ab, aa and vv are the dot products for a cosine similarity, taken over the shorter of
        // the two lengths.
        double ab = 0, aa = 0, vv = 0;
        for (int i = 0; i < Math.min(a.length, v.length); i++) {
            // Each product of two shorts fits in an int: at most 32768 × 32768 = 2^30.
            ab += a[i] * v[i];
            aa += a[i] * a[i];
            vv += v[i] * v[i];
        }
        // alike is 1 for a scaled copy and near 0 for unrelated signals; above 0.5 the
        // accompaniment is still there, and below 0.99 something was added to it.
        double alike = ab / Math.sqrt(aa * vv);
        assertTrue(String.valueOf(alike), alike > 0.5 && alike < 0.99);
    }
}
