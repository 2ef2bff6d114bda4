/*
 * Exercises the task centre of the AI music activity on tasks submitted straight to the server.
 * Each test submits through the base class's submit(), opens the centre on one task-type row, then
 * checks the page rows and the server's task list, whose first item on page one is the newest
 * task.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;

import org.junit.Test;

/** The task centre: lists by type, search, a task's results, edit again, resubmit and delete. */
public class AIMusicTaskTest extends AIMusicTestBase {

    /**
     * First page of this account's tasks; index 0 is the newest.
     */
    private JSONArray tasks() throws Exception {
        return server("sono_music/task-list", "page", "1").getJSONArray("items");
    }

    private void openTaskCentre(String row) throws Exception {
        open(AIMusicActivity.class);
        click("任务列表");
        click(row);
    }

    @Test
    public void searchOpensTheMatchingTaskAndDeleteRemovesIt() throws Exception {
        credit(10);
        // Two lyrics tasks; 雨夜 is submitted last, so it is the newest.
        submit("lyrics", "{\"prompt\":\"晴天\"}");
        submit("lyrics", "{\"prompt\":\"雨夜\"}");
        openTaskCentre("生成的歌词任务");
        waitUntil(() -> rows().contains("晴天") && rows().contains("雨夜"));
        click("搜索");
        confirm("雨夜");
        waitUntil(() -> rows().contains("雨夜") && !rows().contains("晴天"));
        // Index 0 is 雨夜; the page shows its finished state only after 刷新, as the :SUCCESS
        // description rows() appends.
        waitUntil(() -> tasks().getJSONObject(0).getString("status").equals("done"));
        click("刷新");
        waitUntil(() -> rows().contains(":SUCCESS"));
        click("雨夜");
        click("删除任务");
        confirm(null);
        // After deletion one task is left, and it must be 晴天.
        waitUntil(() -> tasks().size() == 1);
        assertEquals("晴天", tasks().getJSONObject(0).getString("name"));
    }

    @Test
    public void aFailedTaskIsResubmitted() throws Exception {
        credit(10);
        // A split of a song that doesn't exist fails on the server.
        submit("vocal-removal", "{\"taskId\":\"none\",\"audioId\":\"none\",\"service_song_name\":\"无源\"}");
        waitUntil(() -> tasks().getJSONObject(0).getString("status").equals("failed"));
        // The failed task's receiveTime is kept so the resubmission can be told apart by a later
        // time.
        long failedAt = tasks().getJSONObject(0).getLongValue("receiveTime");
        openTaskCentre("人声分离的任务");
        waitUntil(() -> rows().contains("无源"));
        click("无源");
        click("重新提交");
        confirm(null);
        Thread.sleep(1200);
        // The resubmission shows as the newest task with a receiveTime after failedAt.
        waitUntil(() -> tasks().getJSONObject(0).getLongValue("receiveTime") > failedAt);
    }

    @Test
    public void anAddInstrumentalTaskIsListedInTheTaskCentre() throws Exception {
        credit(100);
        // Submitted with 100 coins credited, then found under its own type row in the task centre.
        submit("add-instrumental", "{\"title\":\"林间\",\"model\":\"V5\"}");
        open(AIMusicActivity.class);
        // The menu redraws itself when the prices come, so they are awaited before leaving it.
        waitUntil(() -> rows().contains("每次消耗30点币"));
        click("任务列表");
        click("添加伴奏任务");
        waitUntil(() -> rows().contains("林间"));
    }

    @Test
    public void editAgainRestoresTheFormFromTheRequest() throws Exception {
        credit(100);
        submit("generate", "{\"customMode\":true,\"title\":\"山谷\",\"prompt\":\"[Verse]\\n风吹过山谷\","
                + "\"style\":\"民谣\",\"instrumental\":false,\"model\":\"V5\"}");
        waitUntil(() -> tasks().getJSONObject(0).getString("status").equals("done"));
        openTaskCentre("生成的音乐任务");
        waitUntil(() -> rows().contains("山谷"));
        click("山谷");
        // A finished generation lists two songs, 第1首 and 第2首.
        assertTrue(rows(), rows().contains("第1首") && rows().contains("第2首"));
        click("再次编辑");
        assertTrue(top() instanceof GenerateMusicFragment);
        // The form is rebuilt from the task's stored request, so its title 山谷 is a row again.
        assertTrue(rows(), rows().contains("山谷"));
    }
}
