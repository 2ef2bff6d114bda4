/*
 * Walks the AI music menu to its generate forms and checks what a submit charges and queues.
 * openMenu waits for the menu's prices to load. The first test clicks a menu entry and stays on
 * the menu; the others enter a form fragment directly through act.enter, followed by idle. After
 * the price confirmation, each test waits for the balance, then reads the newest task and its
 * request body.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.AIMusicMainFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateLyricsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;

import org.junit.Test;


/** Generate a song, an instrumental and lyrics from the AI music menu, through the price confirmation. */
public class AIMusicGenerateTest extends AIMusicTestBase {

    private void openMenu() throws Exception {
        open(AIMusicActivity.class);
        // The menu shows each price once billing-price has answered.
        waitUntil(() -> rows().contains("每次消耗20点币"));
    }

    @Test
    public void evaluationGateKeepsTheMenuClosed() throws Exception {
        openMenu();
        click("生成音乐");
        // No credit is given here, and the click leaves the main fragment on top.
        assertTrue(top() instanceof AIMusicMainFragment);
    }

    @Test
    public void generateSongFromAnOptimizedPrompt() throws Exception {
        credit(100);
        openMenu();
        // Past the evaluation gate the menu enters the form.
        act.enter(new GenerateMusicFragment(act, false));
        idle();
        click("提示词");
        click("已输入内容");
        confirm("夏天的海边");
        click("AI优化");
        // The optimized versions arrive asynchronously; the Chinese version is chosen.
        waitUntil(() -> rows().contains("中文优化版"));
        click("中文优化版");
        click("开始生成");
        confirm(null);
        // 100 less 20 leaves 80.
        waitUntil(() -> balance() == 80);
        JSONObject task = lastTask();
        assertEquals("SONO_AI_GENERATE", task.getString("type"));
        JSONObject body = JSON.parseObject(task.getString("requestBody"));
        // The body carries the optimized prompt, which begins with the entered text.
        assertTrue(body.getString("prompt").startsWith("夏天的海边，旋律流畅"));
        assertEquals(Boolean.FALSE, body.getBoolean("customMode"));
    }

    @Test
    public void instrumentalInCustomModeWithAnAiStyle() throws Exception {
        credit(100);
        openMenu();
        // The second argument true gives the instrumental form, as the body's instrumental flag
        // confirms below.
        act.enter(new GenerateMusicFragment(act, true));
        idle();
        click("创作模式");
        click("歌曲名称");
        confirm("海风");
        click("风格");
        click("AI生成风格");
        click("歌词描述");
        confirm("海边");
        click("开始生成歌词");
        confirm(null);
        waitUntil(() -> rows().contains("海边·流行"));
        click("海边·流行");
        click("开始生成");
        confirm(null);
        // 100 less 21 in all leaves 79, one coin more spent than on the plain song above.
        waitUntil(() -> balance() == 79);
        JSONObject body = JSON.parseObject(lastTask().getString("requestBody"));
        assertEquals("海风", body.getString("title"));
        assertEquals("流行风格，围绕「海边」展开", body.getString("style"));
        assertEquals(Boolean.TRUE, body.getBoolean("instrumental"));
        // styleWeight 0.5 is sent, although no weight was set on the form.
        assertEquals(0.5, body.getDoubleValue("styleWeight"), 1e-9);
    }

    @Test
    public void withoutCoinsTheServerRefusesAndNothingIsQueued() throws Exception {
        openMenu();
        act.enter(new GenerateLyricsFragment(act, false));
        idle();
        click("提示词");
        confirm("思乡");
        click("开始生成");
        confirm(null);
        settle();
        // Without credit, the server keeps no task and takes no coins.
        assertEquals(0, server("sono_music/task-list", "page", "1").getJSONArray("items").size());
        assertEquals(0, balance());
    }

    @Test
    public void lyricsAndTheirStructure() throws Exception {
        credit(10);
        openMenu();
        act.enter(new GenerateLyricsFragment(act, false));
        idle();
        click("提示词");
        confirm("月光，故乡，归途");
        click("开始生成");
        confirm(null);
        // 10 less 2 leaves 8.
        waitUntil(() -> balance() == 8);
        // "去任务中心中查看进度？"
        confirm(null);
        // The completion heartbeat started by the submit reloads the open task list.
        waitUntil(() -> rows().contains(":SUCCESS"));
        click("月光，故乡，归途");
        click("月光");
        click("分段查看歌词");
        // The structure view lists each section with its lines, for example 副歌:故乡.
        assertTrue(rows(), rows().contains("副歌:故乡"));
    }
}
