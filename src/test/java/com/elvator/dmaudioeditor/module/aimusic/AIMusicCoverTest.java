package com.elvator.dmaudioeditor.module.aimusic;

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

/** Jobs on an uploaded audio: cover of own audio, cover of a reference work, upload & extend, add vocals. */
public class AIMusicCoverTest extends AIMusicTestBase {

    private JSONObject lastBody() throws Exception {
        return JSON.parseObject(lastTask().getString("requestBody"));
    }

    private void prompt(String text) throws Exception {
        click("提示词");
        click("已输入内容");
        confirm(text);
        click("直接使用");
    }

    /** The audio source row of a form, then an earlier upload from the list it offers. */
    private void pickUpload(String title) throws Exception {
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
        assertTrue(rows(), top() instanceof RewriteFragment && rows().contains("音频来源:口琴.wav"));
        prompt("欢快的口琴");
        click("开始翻唱");
        confirm(null);
        waitUntil(() -> balance() == 100 - 2 - 30);
        assertEquals("SONO_AI_UPLOAD_COVER", lastTask().getString("type"));
        assertEquals(url, lastBody().getString("uploadUrl"));
        assertEquals("欢快的口琴", lastBody().getString("prompt"));
    }

    @Test
    public void coverOfAReferenceWorkUploadedForIt() throws Exception {
        credit(100);
        File work = tone("山歌.wav", 6);
        openForm(RewriteCopyrightFragment::new);
        click("音频来源");
        click("从版权专区上传的音频中选择");
        click("上传音频");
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
        waitUntil(() -> balance() == 100 - 10 - 40);
        assertEquals("SONO_AI_COPYRIGHT_UPLOAD_COVER", lastTask().getString("type"));
        assertEquals(upload.getString("taskId"), lastBody().getString("taskId"));
        assertEquals(upload.getString("clipId"), lastBody().getString("clipId"));
    }

    @Test
    public void uploadAndExtendFromAPointPickedInThePlayer() throws Exception {
        credit(100);
        String url = uploadTone("鼓点.wav");
        openForm(UploadExtendFragment::new);
        pickUpload("鼓点");
        prompt("继续鼓点");
        click("扩展起点");
        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals(PlayUiActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("selectPos", false));
        assertEquals(url, player.getStringExtra("path"));
        // The player returns the picked position as it does on its right click.
        RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(0, 4400, 0));
        waitUntil(() -> rows().contains("扩展起点:4 秒"));
        click("开始扩展");
        confirm(null);
        waitUntil(() -> balance() == 100 - 2 - 30);
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        assertEquals("SONO_AI_UPLOAD_EXTEND", lastTask().getString("type"));
        assertEquals(url, lastBody().getString("uploadUrl"));
        assertEquals(4, lastBody().getIntValue("continueAt"));
        // The stand-in extends by 20 s past the point.
        assertEquals(24.0, JSON.parseObject(lastTask().getString("rawData")).getJSONObject("data").getJSONObject("response")
                .getJSONArray("sunoData").getJSONObject(0).getDoubleValue("duration"), 0.01);
    }

    @Test
    public void addVocalsToAnUploadedAccompaniment() throws Exception {
        credit(100);
        String url = uploadTone("伴奏.wav");
        openForm(AddVocalsFragment::new);
        click("音频来源");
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
    }
}
