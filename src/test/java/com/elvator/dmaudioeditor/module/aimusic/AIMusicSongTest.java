package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.GeneratePersonaFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.SonoAiPersonaListFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;

import org.junit.Test;

/** Songs of finished tasks: my music, song detail (play, collect, publish), collections, shares, personas. */
public class AIMusicSongTest extends AIMusicTestBase {

    private void makeSong(String prompt) throws Exception {
        credit(100);
        submit("generate", "{\"customMode\":false,\"prompt\":\"" + prompt + "\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
    }

    private JSONObject song() throws Exception {
        return server("sono_music/music-square", "me", "true", "page", "1").getJSONArray("items").getJSONObject(0);
    }

    private void assertPlayerStarted() {
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PlayUiActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void songDetailPlaysCollectsAndPublishes() throws Exception {
        makeSong("雪山");
        open(AIMusicActivity.class);
        click("我的音乐");
        waitUntil(() -> rows().contains("雪山"));
        click("雪山");
        click("播放歌曲");
        assertPlayerStarted();
        click("收藏");
        click("发布");
        click("发布到音乐广场");
        confirm(null);
        click("发布到生活圈");
        confirm(null);
        waitUntil(() -> song().getBooleanValue("share") && song().getBooleanValue("inDmlife"));
        assertEquals(1, song().getIntValue("playCount"));
        assertTrue(song().getBooleanValue("collection"));
        act.back();
        act.back();
        act.back();
        act.back();
        idle();
        click("我的收藏");
        waitUntil(() -> rows().contains("雪山"));
        act.back();
        idle();
        click("我的发布");
        waitUntil(() -> rows().contains("雪山"));
    }

    @Test
    public void personaFromASongIsListedPlayedAndDeleted() throws Exception {
        makeSong("草原");
        open(AIMusicActivity.class);
        act.enter(new GeneratePersonaFragment(act));
        idle();
        click("音频来源");
        waitUntil(() -> rows().contains("草原"));
        click("草原");
        click("第1首");
        waitUntil(() -> rows().contains("选择"));
        click("选择");
        waitUntil(() -> top() instanceof GeneratePersonaFragment);
        click("名称");
        confirm("草原歌手");
        click("介绍");
        confirm("高亢的长调");
        click("开始创建音乐人");
        confirm(null);
        waitUntil(() -> top() instanceof SonoAiPersonaListFragment && rows().contains("草原歌手"));
        assertEquals(70, balance());
        click("草原歌手");
        click("播放音频");
        assertPlayerStarted();
        click("草原歌手");
        click("删除音乐人");
        confirm(null);
        waitUntil(() -> server("sono_music/persona-list", "page", "1").getJSONArray("items").isEmpty());
    }
}
