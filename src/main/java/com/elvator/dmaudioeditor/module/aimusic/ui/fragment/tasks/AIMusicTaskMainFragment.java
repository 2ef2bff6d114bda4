/*
 * Shows the entry menu of the task center: a help item explaining the task center, followed by one
 * command per kind of AI music task. Choosing a kind maps its command id to a RecognizerType and
 * opens AIMusicTaskListFragment for that type in browse mode, with no keyword. The help item and
 * any other ids fall through to the superclass handler.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class AIMusicTaskMainFragment extends BaseFragment {
    public AIMusicTaskMainFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> model) {
        // Help entry whose third argument is the explanatory text; it has no case in
        // onCmdItemClicked, so the superclass handles it.
        model.add(new CmdListItem(R.string.help_guide, "任务中心说明", "包含所有AI音乐产生的创作任务，可查询某个任务的进度。如果有已完成的任务，点击可下载任务对应的歌曲到我的作品中。"));
        model.add(new CmdListItem(R.string.ai_music_generate_music, "生成的音乐任务"));
        model.add(new CmdListItem(R.string.ai_music_generate_pure_music, "生成的纯音乐任务"));
        model.add(new CmdListItem(R.string.ai_music_rewrite, "生成的自有作品翻唱任务"));
        model.add(new CmdListItem(R.string.ai_music_copyright_rewrite, "生成的参考作品翻唱任务"));
        model.add(new CmdListItem(R.string.ai_music_generate_sound, "生成的音效任务"));
        model.add(new CmdListItem(R.string.ai_music_upload_extend, "上传并扩展音乐的任务"));
        model.add(new CmdListItem(R.string.ai_music_add_vocals, "添加人声任务"));
        model.add(new CmdListItem(R.string.ai_music_add_instrumental, "添加伴奏任务"));
        model.add(new CmdListItem(R.string.ai_music_replace_segment, "替换的指定片段任务"));
        model.add(new CmdListItem(R.string.ai_music_generate_lyrics, "生成的歌词任务"));
        model.add(new CmdListItem(R.string.ai_music_generate_mp4, "生成的音乐视频任务"));
        model.add(new CmdListItem(R.string.ai_music_vocal_separation, "人声分离的任务"));
        model.add(new CmdListItem(R.string.ai_music_full_track_separation, "全轨声曲分离的任务"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Stays null for the help entry and unknown ids, so only the superclass handling runs for
        // those.
        RecognizerType type = null;
        switch (item.cmdStrId) {
            case R.string.ai_music_generate_music:
                type = RecognizerType.SONO_AI_GENERATE;
                break;
            case R.string.ai_music_generate_pure_music:
                type = RecognizerType.SONO_AI_GENERATE_INSTRUMENTAL;
                break;
            case R.string.ai_music_generate_sound:
                type = RecognizerType.SONO_AI_GENERATE_SOUND;
                break;
            case R.string.ai_music_rewrite:
                type = RecognizerType.SONO_AI_UPLOAD_COVER;
                break;
            case R.string.ai_music_copyright_rewrite:
                type = RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_COVER;
                break;
            case R.string.ai_music_upload_extend:
                type = RecognizerType.SONO_AI_UPLOAD_EXTEND;
                break;
            case R.string.ai_music_add_vocals:
                type = RecognizerType.SONO_AI_ADD_VOCALS;
                break;
            case R.string.ai_music_add_instrumental:
                type = RecognizerType.SONO_AI_ADD_INSTRUMENTAL;
                break;
            case R.string.ai_music_replace_segment:
                type = RecognizerType.SONO_AI_REPLACE_SECTION;
                break;
            case R.string.ai_music_generate_lyrics:
                type = RecognizerType.SONO_AI_LYRICS;
                break;
            case R.string.ai_music_generate_mp4:
                type = RecognizerType.SONO_AI_MP4;
                break;
            case R.string.ai_music_vocal_separation:
                // Vocal separation and full-track separation list their tasks under different
                // types, and both are parsed as stem URLs on the list page.
                type = RecognizerType.SONO_AI_VOCAL_REMOVAL;
                break;
            case R.string.ai_music_full_track_separation:
                type = RecognizerType.SONO_AI_VOCAL_INSTRUMENTAL;
                break;
            default:
                super.onCmdItemClicked(item);
                break;
        }
        if (type != null) {
            // Uses the five-argument constructor with forSelect and musicTask false and no
            // keyword, so the list's source is null, the search command is shown, and its prompt
            // reads the type description followed by the task suffix.
            mActivity.enter(new AIMusicTaskListFragment(mActivity, type, false,null,false));
        }

    }


    @Override
    public String getPromptText() {
        // Spoken name of this menu page.
        return "任务中心";
    }
}
