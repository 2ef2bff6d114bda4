/*
 * Exercises the generate and edit forms whose inputs go beyond text: tempo and key choices, points
 * picked in the player, excluded styles, a persona, and the sorting and search of my music. Each
 * test credits coins, builds the form through click and confirm, and waits for the balance or the
 * task status. It then reads the newest task's request body and response. pickPoint opens the
 * player in selection mode and posts the position back on the event bus, as the player reports a
 * pick. Screens.listen lets a test check what the app spoke.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.FullTrackSeparationFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.ReplaceSegmentFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateSoundEffectFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;

import org.junit.Test;

/** Sound effect and the completion heartbeat, replace a section, stem split, the generate form's pickers, my music filters. */
public class AIMusicFormTest extends AIMusicTestBase {

    /**
     * The task stores the request body as a JSON string, so it is parsed again on each call.
     */
    private JSONObject lastBody() throws Exception {
        return JSON.parseObject(lastTask().getString("requestBody"));
    }

    /**
     * The same text-entry flow serves any prompt-like row, named by its label.
     */
    private void prompt(String row, String text) throws Exception {
        click(row);
        click("已输入内容");
        confirm(text);
        click("直接使用");
    }

    /**
     * Generates a song with the given prompt and waits until the newest task is done, so later
     * forms can pick the song by name.
     */
    private void song(String prompt) throws Exception {
        submit("generate", "{\"customMode\":false,\"prompt\":\"" + prompt + "\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
    }

    /** The player is opened to pick a point; it hands the position back as it does on its right click. */
    private void pickPoint(String row, long ms, String shown) throws Exception {
        click(row);
        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals(PlayUiActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("selectPos", false));
        RxBus.getInstance().post(PosSelectEvent.class, new PosSelectEvent(0, ms, 0));
        // The row then shows its label, a colon and the time; for example, 5000 ms shows as
        // 开始时间:05秒.
        waitUntil(() -> rows().contains(row + ":" + shown));
    }

    @Test
    public void soundEffectThenTheHeartbeatTellsItIsDone() throws Exception {
        // Listening starts before the submit, so the spoken messages are recorded from the start.
        Screens.listen();
        credit(100);
        openForm(GenerateSoundEffectFragment::new);
        prompt("音效描述", "雨夜雷声");
        click("节拍速度");
        click("120");
        click("调性");
        click("小调");
        click("Am");
        click("开始生成");
        confirm(null);
        // The heartbeat the submit started speaks the finished task and then stops.
        waitUntil(() -> Screens.spoke("生成音效任务「雨夜雷声」已完成"));
        // The heartbeat turns itself off once it has reported the task.
        assertFalse(TaskCompletionChecker.getInstance().isHeartbeatEnabled());
        JSONObject body = lastBody();
        assertEquals("SONO_AI_GENERATE_SOUND", lastTask().getString("type"));
        assertEquals(120, body.getIntValue("soundTempo"));
        assertEquals("Am", body.getString("soundKey"));
        // The generated sound effect lasts 5 s.
        assertEquals(5.0, seconds(lastResponse().getJSONArray("sunoData").getJSONObject(0).getString("streamAudioUrl")), 0.01);
        // 10 coins are spent from 100.
        assertEquals(90, balance());
    }

    @Test
    public void replaceASectionBetweenTwoPickedPoints() throws Exception {
        Screens.listen();
        credit(100);
        song("河流");
        openForm(ReplaceSegmentFragment::new);
        pickSong("河流");
        prompt("提示词", "激昂的副歌");
        click("风格");
        click("自定义风格");
        confirm("摇滚");
        click("确定");
        // 5 s to 9 s spans only 4 s.
        pickPoint("开始时间", 5000, "05秒");
        pickPoint("结束时间", 9000, "09秒");
        click("开始替换");
        // No confirm comes first, so the 4 s span is refused before any submit, with a spoken
        // message naming the 6 to 60 s range.
        assertTrue(Screens.spoke("所选片段的长度只能在6到60秒"));
        // Moving the end to 15 s gives a 10 s span, inside the range.
        pickPoint("结束时间", 15000, "15秒");
        click("开始替换");
        confirm(null);
        // 100 less 20 and 20 leaves 60.
        waitUntil(() -> balance() == 100 - 20 - 20);
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        JSONObject body = lastBody();
        assertEquals("SONO_AI_REPLACE_SECTION", lastTask().getString("type"));
        // The picked milliseconds reach the body as seconds: 5000 ms becomes 5.0.
        assertEquals(5.0, body.getDoubleValue("infillStartS"), 0.001);
        assertEquals(15.0, body.getDoubleValue("infillEndS"), 0.001);
        assertEquals("河流", body.getString("title"));
        // The audio of the replaced section lasts 10 s, the length of the span.
        assertEquals(10.0, seconds(lastResponse().getJSONArray("sunoData").getJSONObject(0).getString("streamAudioUrl")), 0.01);
    }

    @Test
    public void fullStemSplitOfAGeneratedSong() throws Exception {
        credit(100);
        song("山谷");
        openForm(FullTrackSeparationFragment::new);
        pickSong("山谷");
        click("开始分离");
        confirm(null);
        // 100 less 20 and 30 leaves 50.
        waitUntil(() -> balance() == 100 - 20 - 30);
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        assertEquals("SONO_AI_VOCAL_INSTRUMENTAL", lastTask().getString("type"));
        assertEquals("split_stem", lastBody().getString("type"));
        JSONObject stems = lastResponse();
        // The response holds seven entries, drumsUrl among them, and its audio lasts 30 s.
        assertEquals(7, stems.size());
        assertEquals(30.0, seconds(stems.getString("drumsUrl")), 0.01);
    }

    @Test
    public void aPersonaAndExcludedStylesChosenInTheGenerateForm() throws Exception {
        credit(100);
        submit("generate-persona", "{\"name\":\"草原歌手\",\"description\":\"高亢的长调\"}");
        // The persona made above is read back for its id, which the form must send.
        String personaId = server("sono_music/persona-list", "page", "1").getJSONArray("items").getJSONObject(0).getString("personaId");
        openForm(a -> new GenerateMusicFragment(a, false));
        click("创作模式");
        click("歌曲名称");
        confirm("长调");
        click("歌词");
        click("完整歌词");
        confirm("[Verse]\n草原辽阔");
        click("确认歌词");
        click("风格");
        click("自定义风格");
        confirm("民谣");
        click("确定");
        click("排除风格");
        click("摇滚");
        click("布鲁斯摇滚");
        top().onRightFling();
        idle();
        click("确定");
        click("音乐人");
        waitUntil(() -> rows().contains("草原歌手"));
        click("草原歌手");
        click("选择");
        click("开始生成");
        confirm(null);
        // 100 less 10 and 20 leaves 70.
        waitUntil(() -> balance() == 100 - 10 - 20);
        JSONObject body = lastBody();
        assertEquals(personaId, body.getString("personaId"));
        assertEquals("布鲁斯摇滚", body.getString("negativeTags"));
        assertEquals("民谣", body.getString("style"));
        assertEquals("[Verse]\n草原辽阔", body.getString("prompt"));
    }

    @Test
    public void myMusicSortedByPlaysAndSearched() throws Exception {
        credit(100);
        song("雪山");
        song("湖泊");
        JSONObject snow = server("sono_music/music-square", "me", "true", "page", "1", "keyword", "雪山")
                .getJSONArray("items").getJSONObject(0);
        // One play is added to 雪山 on the server, so sorting by plays should put it above 湖泊.
        server("sono_music/increment-play-count", "sourceId", snow.getString("sourceId"), "songIndex", snow.getString("songIndex"));
        open(AIMusicActivity.class);
        click("我的音乐");
        waitUntil(() -> rows().contains("雪山") && rows().contains("湖泊"));
        // Before sorting, 湖泊, the song made second, is listed above 雪山.
        assertTrue(rows().indexOf("湖泊") < rows().indexOf("雪山"));
        click("分类");
        click("排序方式");
        click("最热");
        click("确定");
        // The sort label must be shown before the order is checked, which means the list has
        // reloaded.
        waitUntil(() -> rows().contains("最热") && rows().indexOf("雪山") < rows().indexOf("湖泊"));
        click("搜索");
        confirm("湖泊");
        // The search leaves only the matching song.
        waitUntil(() -> rows().contains("湖泊") && !rows().contains("雪山"));
    }
}
