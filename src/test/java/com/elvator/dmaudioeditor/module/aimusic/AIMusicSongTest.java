/*
 * Drives the AI music activity through song pages and checks each outcome against the server's own
 * records. A song is made by crediting 100 coins, submitting a generate task straight to the
 * server and waiting until the newest task reports done. The UI is then walked by clicking rows by
 * label, and results are read back through song(), songInfo(), balance() and lastTask(). Tests
 * that need another account's song create it under the account logged in first, then call logIn()
 * to switch to a fresh account, so every server call after that carries the new token.
 */
package com.elvator.dmaudioeditor.module.aimusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail.SonoAiSongInfoDetailFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIImageDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.lyrics.LyricsStructureFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.GeneratePersonaFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.SonoAiPersonaListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MySharesFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.ui.activity.ImageViewerActivity;
import com.elvator.dmaudioeditor.utils.FileManager;

import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/** Songs of finished tasks: my music, song detail (play, collect, publish), collections, shares, personas. */
public class AIMusicSongTest extends AIMusicTestBase {

    private void makeSong(String prompt) throws Exception {
        // A non-custom request, so the prompt text is what the tests later look for to find the
        // song's row in the lists.
        makeSongFrom("{\"customMode\":false,\"prompt\":\"" + prompt + "\",\"model\":\"V5\"}");
    }

    private void makeSongFrom(String json) throws Exception {
        // Credits enough for a generation before submitting; the wait polls the newest task, so it
        // ends only when this submission is done and fails after 20 s otherwise.
        credit(100);
        submit("generate", json);
        waitUntil(() -> "done".equals(lastTask().getString("status")));
    }

    /** Opens the detail of one of my songs from 我的音乐. */
    private void openMySong(String name) throws Exception {
        open(AIMusicActivity.class);
        click("我的音乐");
        // The list loads from the server, so the row is awaited before the click; 重新生成 appearing
        // marks the detail as loaded.
        waitUntil(() -> rows().contains(name));
        click(name);
        waitUntil(() -> rows().contains("重新生成"));
    }

    /** Another account makes and publishes a song; a new account is logged in. Returns the song. */
    private JSONObject publishedByAnother(String prompt) throws Exception {
        makeSong(prompt);
        JSONObject song = song();
        // Shared while the first account is still logged in, so the token sent is the creator's;
        // logIn() then makes and logs in a new account, leaving song as another account's
        // published song.
        server("sono_music/share-song", "id", song.getString("id"), "share", "true");
        logIn();
        return song;
    }

    /**
     * Another account makes and publishes a song; a new account (the one now logged in) collects it
     * and opens its detail from 我的收藏. Returns the song.
     */
    private JSONObject openOthersSong(String prompt) throws Exception {
        JSONObject song = publishedByAnother(prompt);
        // Collected for the new account straight on the server, with the song's sourceId as
        // callbackId and index 0; the wait on 打赏 marks the detail as open, as in the reward test.
        server("sono_music/collect-song", "callbackId", song.getString("sourceId"), "songIndex", "0", "collect", "true");
        open(AIMusicActivity.class);
        click("我的收藏");
        waitUntil(() -> rows().contains(prompt));
        click(prompt);
        waitUntil(() -> rows().contains("打赏"));
        return song;
    }

    private JSONObject songInfo(JSONObject song) throws Exception {
        // Reads the server's record for one song, addressed by its task's sourceId and its index
        // within that task.
        return server("sono_music/query-info", "sourceId", song.getString("sourceId"), "songIndex", song.getString("songIndex")).getJSONObject("object");
    }

    private JSONObject song() throws Exception {
        // The first of the current account's own songs in the music square; tests call it with one
        // song made, so it is that song.
        return server("sono_music/music-square", "me", "true", "page", "1").getJSONArray("items").getJSONObject(0);
    }

    private void assertPlayerStarted() {
        // Robolectric records started activities instead of launching them; the next one recorded
        // must be the player.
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
        // Both publish targets are set on the server, so both flags are polled together.
        waitUntil(() -> song().getBooleanValue("share") && song().getBooleanValue("inDmlife"));
        // The single play through 播放歌曲 is counted once.
        assertEquals(1, song().getIntValue("playCount"));
        assertTrue(song().getBooleanValue("collection"));
        // Four backs climb out to the AI music menu, where 我的收藏 is a row; a single back later
        // returns there from the collection list.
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
        // The persona form is entered directly, as the menu would enter it.
        act.enter(new GeneratePersonaFragment(act));
        idle();
        click("音频来源");
        waitUntil(() -> rows().contains("草原"));
        click("草原");
        // A task holds more than one song; the first is picked and confirmed with 选择, and the wait
        // below checks the form is on top again.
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
        // The fresh account holds only what it is credited, as the reward test's 10 to 7 shows;
        // 100 less the 20 a generation costs leaves 80, so creating the persona took 10.
        assertEquals(70, balance());
        click("草原歌手");
        click("播放音频");
        assertPlayerStarted();
        click("草原歌手");
        click("删除音乐人");
        confirm(null);
        // Deletion is checked on the server: this account's persona list comes back empty.
        waitUntil(() -> server("sono_music/persona-list", "page", "1").getJSONArray("items").isEmpty());
    }

    @Test
    public void rewardTakesTheListenersCoins() throws Exception {
        // another account publishes a song; this one finds it in 音乐广场 from the menu
        JSONObject song = publishedByAnother("冰川");
        open(AIMusicActivity.class);
        waitUntil(() -> rows().contains("每次消耗20点币"));  // the menu redraws when its prices come
        click("音乐广场");
        click("搜索");
        confirm("冰川");
        waitUntil(() -> rows().contains("冰川"));
        click("冰川");
        waitUntil(() -> rows().contains("打赏"));
        settle();  // the detail redraws the list when the server's copy of the song comes
        // Credited only now, so the balance is exactly 10 before the reward; 10 less the 3 coins
        // picked gives the 7 awaited.
        credit(10);
        click("打赏");
        click("3个点币");
        confirm(null);
        waitUntil(() -> balance() == 7);
        // The reward is recorded against the other account's song, read through its sourceId and
        // index.
        assertEquals(1, songInfo(song).getIntValue("rewardCount"));
    }

    @Test
    public void creatorsWorksListTheirPublishedSongs() throws Exception {
        // Leaves the detail of another account's song open, reached through 我的收藏.
        openOthersSong("草原");
        click("创作者");
        // This account has published nothing: the list is the creator's (user-shares).
        waitUntil(() -> top() instanceof MySharesFragment && rows().contains("草原"));
    }

    @Test
    public void lyricsOpenInSections() throws Exception {
        // Custom mode carries a title, a style and lyrics split by [Verse] and [Chorus] into the
        // sections the lyrics page shows.
        makeSongFrom("{\"customMode\":true,\"title\":\"雪山\",\"style\":\"民谣\",\"model\":\"V5\","
                + "\"prompt\":\"[Verse]\\n雪山之巅\\n[Chorus]\\n白云飘飘\"}");
        openMySong("雪山");
        click("歌词");
        assertTrue(top() instanceof LyricsStructureFragment);
        // The rows are the failure message, so a missing line shows what was listed instead.
        assertTrue(rows(), rows().contains("白云飘飘"));
    }

    @Test
    public void regenerateSubmitsTheSongsPromptAgain() throws Exception {
        makeSong("雪山");
        openMySong("雪山");
        click("重新生成");
        assertTrue(top() instanceof GenerateMusicFragment);
        click("开始生成");
        confirm(null);
        // 100 credited, 20 for the first song and 20 for this one leave 60, so this waits for the
        // new task's charge.
        waitUntil(() -> balance() == 60);
        // The newest task is now the regenerated one, and its stored request must carry the
        // original prompt.
        assertEquals("雪山", JSON.parseObject(lastTask().getString("requestBody")).getString("prompt"));
    }

    @Test
    public void coverImageOpensInTheViewer() throws Exception {
        makeSong("雪山");
        openMySong("雪山");
        click("封面图片");
        click("查看");
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        // The viewer must be given the song's image URL exactly as the server reports it.
        assertEquals(song().getString("image"), next.getStringExtra(ImageViewerActivity.EXTRA_IMAGE_URL));
    }

    @Test
    public void coverImageDownloadsIntoMyPictures() throws Exception {
        makeSong("雪山");
        openMySong("雪山");
        click("封面图片");
        click("下载");
        assertTrue(top() instanceof AIImageDownloadFragment);
        click("确定下载");
        confirm(null);
        File dir = new File(FileManager.getProjectDir(), "我的图片");
        // Saving ends back on the song detail, so the folder is listed only after that.
        waitUntil(() -> top() instanceof SonoAiSongInfoDetailFragment);
        // Only names ending in _图片.png count, and exactly one must exist.
        File[] saved = dir.listFiles((d, n) -> n.endsWith("_图片.png"));
        assertEquals(1, saved.length);
        byte[] served = new URL(song().getString("image")).openStream().readAllBytes();
        // The saved file must match, byte for byte, what the server serves at the image URL.
        assertArrayEquals(served, Files.readAllBytes(saved[0].toPath()));
    }
}
