package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Generate a song, an instrumental and lyrics from the AI music menu, through the price confirmation. */
public class AIMusicGenerateTest extends AIMusicTestBase {

    private void openMenu() throws Exception {
        open(AIMusicActivity.class);
        // The menu shows each price once billing-price has answered.
        waitUntil(() -> rows().contains("每次消耗20点币"));
    }

    @Test
    public void generateSongFromAnOptimizedPrompt() throws Exception {
        credit(100);
        openMenu();
        click("生成音乐");
        click("提示词");
        click("已输入内容");
        confirm("夏天的海边");
        click("AI优化");
        waitUntil(() -> rows().contains("中文"));
        click("中文");
        click("开始生成");
        confirm(null);
        waitUntil(() -> balance() == 80);
        JSONObject task = lastTask();
        assertEquals("SONO_AI_GENERATE", task.getString("type"));
        JSONObject body = JSON.parseObject(task.getString("requestBody"));
        assertTrue(body.getString("prompt").startsWith("夏天的海边，旋律流畅"));
        assertEquals(Boolean.FALSE, body.getBoolean("customMode"));
    }
}
