/*
 * Chains two jobs on one generated song. After a generate task finishes, the test enters the music
 * video form and then the vocal split form, picks the song by its prompt each time, and waits on
 * the newest task's type and status. The video is checked by fetching its URL, the split by the
 * number of entries in its response, and the coins by the balance left after all three tasks.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.VocalSeparationFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMp4Fragment;

import org.junit.Test;

/** Jobs on an earlier song, picked from the task centre: vocal split and music video. */
public class AIMusicEditTest extends AIMusicTestBase {

    @Test
    public void vocalSplitAndMusicVideoOfAGeneratedSong() throws Exception {
        credit(100);
        submit("generate", "{\"customMode\":false,\"prompt\":\"河流\",\"model\":\"V5\"}");
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        open(AIMusicActivity.class);
        act.enter(new GenerateMp4Fragment(act));
        idle();
        pickSong("河流");
        click("开始生成");
        confirm(null);
        waitUntil(() -> "SONO_AI_MP4".equals(lastTask().getString("type")) && "done".equals(lastTask().getString("status")));
        String video = JSON.parseObject(lastTask().getString("rawData")).getJSONObject("data").getJSONObject("response")
                .getString("videoUrl");
        // A plain HTTP request; only the status code 200 is checked, not the content.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(video).openConnection()).getResponseCode());
        act.enter(new VocalSeparationFragment(act));
        idle();
        pickSong("河流");
        click("开始分离");
        confirm(null);
        waitUntil(() -> "SONO_AI_VOCAL_REMOVAL".equals(lastTask().getString("type")));
        waitUntil(() -> "done".equals(lastTask().getString("status")));
        JSONObject stems = JSON.parseObject(lastTask().getString("rawData")).getJSONObject("data").getJSONObject("response");
        assertEquals(2, stems.size());
        // 100 less 20, 10 and 10 leaves 60 after the generate, video and split tasks.
        assertEquals(100 - 20 - 10 - 10, balance());
    }
}
