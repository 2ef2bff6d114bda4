/*
 * Drives the AI source separation activity and checks jobs against the server's records and the
 * local export table. Jobs are made either through the form or straight on the server with
 * create(); a job whose file URL holds nothing fails, and one pointing at a tone put there by
 * uploadTone() completes. Downloads are checked three ways: files in the AI音源分离 folder under the
 * project directory, their paths among the AI_SEPARATION export rows, and their length as ffprobe
 * reads it.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.module.aimusic.AIMusicTestBase;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.AISourceSeparationMainFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.separation.SourceSeparationFragment;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AI source separation: a job on an uploaded audio, its task, detail, download, resubmit and delete. */
public class SourceSeparationTest extends AIMusicTestBase {

    private JSONArray tasks() throws Exception {
        // First page of this account's separation jobs; index 0 is the newest.
        return server("sono_music/separation/myTasks.do", "page", "1").getJSONArray("items");
    }

    /** A job created straight on the server for a file (the task fails while nothing is stored at the URL). */
    private void create(String url, String fileName, int typeId) throws Exception {
        // The duration is given as 6 s, the length of the tones the tests upload.
        server("sono_music/separation/create2.do", "separationTypeId", String.valueOf(typeId), "fileUrl", url,
                "fileName", fileName, "duration", "6");
    }

    private List<String> exports() throws Exception {
        List<String> paths = new ArrayList<>();
        boolean[] done = {false};
        // The query answers through callbacks, one with rows and one without; either sets done,
        // and waitUntil runs the main looper until one has come. The flag is an array so the
        // lambdas can change it.
        ProjectExportService.queryByType(ProjectExportType.AI_SEPARATION.ordinal(), rows -> {
            rows.forEach(r -> paths.add(r.getFilePath()));
            done[0] = true;
        }, () -> done[0] = true);
        waitUntil(() -> done[0]);
        return paths;
    }

    private void openTasks() throws Exception {
        open(AISourceSeparationActivity.class);
        click("任务中心");
    }

    @Test
    public void myTasksArePagedAndSearched() throws Exception {
        credit(200);
        // Eleven jobs: ten named 甲1 to 甲10, then 乙 last.
        for (int i = 1; i <= 10; i++) create(BackendServer.start() + "/none.wav", "甲" + i + ".wav", 1);
        create(BackendServer.start() + "/none.wav", "乙.wav", 1);
        openTasks();
        waitUntil(() -> rows().contains("下一页"));
        // Newest first, 乙 leads page one while the oldest, 甲1, falls to page two.
        assertTrue(rows().contains("乙.wav") && !rows().contains("甲1.wav"));
        click("下一页");
        waitUntil(() -> rows().contains("甲1.wav") && rows().contains("上一页") && !rows().contains("乙.wav"));
        click("搜索");
        confirm("乙");
        // A search for 乙 leaves no 甲 row.
        waitUntil(() -> rows().contains("乙.wav") && !rows().contains("甲"));
    }

    @Test
    public void aFailedTaskIsResubmitted() throws Exception {
        credit(100);
        // Built from this account's name exactly as uploadTone() builds its URL, so the later
        // upload fills this very address.
        String url = BackendServer.start() + "/dmmarket/test/" + name + ".wav";
        create(url, "琴声.wav", 1);
        // Nothing is stored at the URL yet, so the first run fails.
        waitUntil(() -> "failed".equals(tasks().getJSONObject(0).getString("status")));
        // Now the tone sits at url, so the resubmitted job can finish done.
        uploadTone("琴声.wav");
        openTasks();
        waitUntil(() -> rows().contains("琴声"));
        click("琴声");
        click("重新提交");
        confirm(null);
        waitUntil(() -> "done".equals(tasks().getJSONObject(0).getString("status")));
    }

    @Test
    public void allStemsAreDownloaded() throws Exception {
        credit(100);
        String url = uploadTone("鼓点.wav");
        create(url, "鼓点.wav", 2);
        waitUntil(() -> "done".equals(tasks().getJSONObject(0).getString("status")));
        // How many stems the finished job produced, read from its filesJson.
        int stems = JSONArray.parseArray(tasks().getJSONObject(0).getString("filesJson")).size();
        openTasks();
        waitUntil(() -> rows().contains("鼓点"));
        click("鼓点");
        click("批量下载");
        top().onRightFling();
        idle();
        click("开始批量下载");
        confirm(null);
        File dir = new File(FileManager.getProjectDir(), "AI音源分离");
        List<File> got = new ArrayList<>();
        waitUntil(() -> {
            got.clear();
            for (File f : dir.listFiles()) if (f.getName().startsWith("鼓点_")) got.add(f);
            // Every stem must be on disk under the 鼓点_ prefix and recorded in the export table;
            // stems > 2 rules out a result with two stems or fewer for this type.
            return got.size() == stems && stems > 2 && exports().containsAll(got.stream().map(File::getAbsolutePath).toList());
        });
        // Each stem keeps the 6 s length of the source, to within half a second.
        for (File f : got) assertEquals(f.getName(), 6, seconds(f), 0.5);
        // 乐器提取 gives only the instrument asked for, in the format asked for (FLAC).
        server("sono_music/separation/create2.do", "separationTypeId", "3", "fileUrl", url, "fileName", "贝斯.wav",
                "duration", "6", "addOpt2", "bass", "output_format", "2");
        waitUntil(() -> "done".equals(tasks().getJSONObject(0).getString("status")));
        JSONArray one = JSONArray.parseArray(tasks().getJSONObject(0).getString("filesJson"));
        assertEquals(1, one.size());
        assertEquals("bass", one.getJSONObject(0).getString("type"));
        // With output_format 2 and bass asked for, the job yields one bass stem whose URL ends in
        // .flac.
        assertTrue(one.getJSONObject(0).getString("url").endsWith(".flac"));
    }

    @Test
    public void helpListsTheSeparationModels() throws Exception {
        open(MainActivity.class);
        Screens.click(act, Screens.row(act, R.string.home_help));
        Screens.click(act, Screens.row(act, R.string.help_doc));
        click("AI音源分离模型");
        // The help page lists each separation model, the first two with their price per minute.
        waitUntil(() -> rows().contains("人声伴奏分离:每分钟消耗10点币") && rows().contains("专业多轨分离:每分钟消耗30点币")
                && rows().contains("乐器提取") && rows().contains("和声提取"));
    }

    @Test
    public void evaluationGateKeepsTheJobClosed() throws Exception {
        open(AISourceSeparationActivity.class);
        click("人声伴奏分离");
        // The click leaves AISourceSeparationMainFragment on top instead of opening the job page.
        assertTrue(top() instanceof AISourceSeparationMainFragment);
    }

    @Test
    public void separateAnUploadThenDownloadAStemAndDeleteTheTask() throws Exception {
        credit(100);
        uploadTone("琴声.wav");
        open(AISourceSeparationActivity.class);
        // The form is entered directly, past the gate the menu keeps.
        act.enter(new SourceSeparationFragment(act, 0));
        idle();
        click("开始分离");
        // Starting before an audio and a model are chosen creates no job.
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
        // 6 s at rate 1: floor(6 * 10 * 1 / 60) = 1 coin, as the confirmation announced.
        assertEquals(100 - 2 - 1, balance());
        JSONObject task = tasks().getJSONObject(0);
        assertEquals("琴声.wav", task.getString("fileName"));
        // "去任务中心中查看进度？"
        confirm(null);
        waitUntil(() -> "done".equals(tasks().getJSONObject(0).getString("status")));
        click("刷新");
        // The finished state reaches the list only after 刷新.
        waitUntil(() -> rows().contains("已完成"));
        click("琴声");
        click("人声");
        click("下载");
        click("开始下载");
        confirm(null);
        File dir = new File(FileManager.getProjectDir(), "AI音源分离");
        // Waits until the folder holds exactly one file of more than 1000 bytes whose path is also
        // in the export table.
        waitUntil(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 1000
                && exports().contains(dir.listFiles()[0].getAbsolutePath()));
        // In the output format picked (MP3, the first offered), named by it.
        assertTrue(dir.listFiles()[0].getName(), dir.listFiles()[0].getName().endsWith(".mp3"));
        // The stem keeps the 6 s length of the uploaded tone, to within half a second.
        assertEquals(6, seconds(dir.listFiles()[0]), 0.5);
        act.back();
        idle();
        click("删除任务");
        confirm(null);
        // Deleting the only job leaves the server's list empty.
        waitUntil(() -> tasks().isEmpty());
    }
}
