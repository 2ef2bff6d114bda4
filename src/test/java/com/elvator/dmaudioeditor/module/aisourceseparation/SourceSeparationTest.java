package com.elvator.dmaudioeditor.module.aisourceseparation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.AIMusicTestBase;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.AISourceSeparationMainFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.separation.SourceSeparationFragment;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Test;

import java.io.File;

/** AI source separation: a job on an uploaded audio, its task, detail, download, resubmit and delete. */
public class SourceSeparationTest extends AIMusicTestBase {

    private JSONArray tasks() throws Exception {
        return server("sono_music/separation/myTasks.do", "page", "1").getJSONArray("items");
    }

    @Test
    public void evaluationGateKeepsTheJobClosed() throws Exception {
        open(AISourceSeparationActivity.class);
        click("人声伴奏分离");
        assertTrue(top() instanceof AISourceSeparationMainFragment);
    }

    @Test
    public void separateAnUploadThenDownloadAStemAndDeleteTheTask() throws Exception {
        credit(100);
        uploadTone("琴声.wav");
        open(AISourceSeparationActivity.class);
        act.enter(new SourceSeparationFragment(act, 0));
        idle();
        click("开始分离");
        assertEquals(0, tasks().size());
        click("选择音频");
        waitUntil(() -> rows().contains("琴声"));
        click("琴声");
        click("选择模型");
        waitUntil(() -> rows().contains("人声伴奏分离"));
        click("人声伴奏分离");
        click("开始分离");
        confirm(null);
        waitUntil(() -> tasks().size() == 1);
        assertEquals(100 - 2 - 10, balance());
        JSONObject task = tasks().getJSONObject(0);
        assertEquals("琴声.wav", task.getString("fileName"));
        // "去任务中心中查看进度？"
        confirm(null);
        waitUntil(() -> "done".equals(tasks().getJSONObject(0).getString("status")));
        click("刷新");
        waitUntil(() -> rows().contains("已完成"));
        click("琴声");
        click("人声");
        click("下载");
        click("开始下载");
        confirm(null);
        File dir = new File(FileManager.getProjectDir(), "AI音源分离");
        waitUntil(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 1000);
        act.back();
        idle();
        click("删除任务");
        confirm(null);
        waitUntil(() -> tasks().isEmpty());
    }
}
