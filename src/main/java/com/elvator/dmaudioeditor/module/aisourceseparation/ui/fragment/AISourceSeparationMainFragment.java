/*
 * Builds the source-separation home menu and sends each tapped item to a screen. The four
 * separation modes all open SourceSeparationFragment with a mode index from 0 to 3. The other two
 * items open the task center and the uploaded-audio list. In an evaluation build every entry
 * except the task center does nothing.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.MyUploadedAudioMainFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.separation.SourceSeparationFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.tasks.SourceSeparationTaskListFragment;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * AI 源音分离首页
 */
public class AISourceSeparationMainFragment extends BaseFragment {

  public AISourceSeparationMainFragment(CommonListActivity activity) {
    super(activity);
  }

  @Override
  public void fillListView(List<ListItem> list) {
    // Only the task center item has no description, and its string id is the one the click handler
    // lets past the evaluation check.
    list.add(new CmdListItem(R.string.ai_source_separation_task_list, "任务中心"));
    list.add(new CmdListItem(R.string.ai_source_separation_start_1, mActivity.getString(R.string.ai_source_separation_start_1), "提取人声和伴奏，两轨分离"));
    list.add(new CmdListItem(R.string.ai_source_separation_start_2, mActivity.getString(R.string.ai_source_separation_start_2), "提取人声和乐器，多轨分离"));
    list.add(new CmdListItem(R.string.ai_source_separation_start_3, mActivity.getString(R.string.ai_source_separation_start_3), "提取特定的乐器，如吉他、钢琴、弦乐、打击乐等"));
    list.add(new CmdListItem(R.string.ai_source_separation_start_4, mActivity.getString(R.string.ai_source_separation_start_4), "针对音频的特殊处理，比如降噪、分离男女声等"));
    list.add(new CmdListItem(R.string.ai_music_my_upload_file, mActivity.getString(R.string.ai_music_my_upload_file)));
  }

  @Override
  public void onCmdItemClicked(CmdListItem cmdItem) {
    // For any item other than the task list, the handler returns silently when
    // ToolUtil.isEvalVersion() is true; in an evaluation build, for example, tapping the two-track
    // item does nothing.
    if (cmdItem.cmdStrId != R.string.ai_source_separation_task_list) {
      if (ToolUtil.isEvalVersion()) {
        return;
      }
    }
    switch (cmdItem.cmdStrId) {
      // The integer follows menu order: start_1 gives 0, start_2 gives 1, start_3 gives 2 and
      // start_4 gives 3.
      case R.string.ai_source_separation_start_1: {
        mActivity.enter(new SourceSeparationFragment(mActivity, 0));
        break;
      }
      case R.string.ai_source_separation_start_2: {
        mActivity.enter(new SourceSeparationFragment(mActivity, 1));
        break;
      }
      case R.string.ai_source_separation_start_3: {
        mActivity.enter(new SourceSeparationFragment(mActivity, 2));
        break;
      }
      case R.string.ai_source_separation_start_4: {
        mActivity.enter(new SourceSeparationFragment(mActivity, 3));
        break;
      }
      case R.string.ai_source_separation_task_list: {
        mActivity.enter(new SourceSeparationTaskListFragment(mActivity, null));
        break;
      }
      case R.string.ai_music_my_upload_file: {
        mActivity.enter(new MyUploadedAudioMainFragment(mActivity));
        break;
      }
    }
  }

  @Override
  public String getPromptText() {
    return mActivity.getString(R.string.ai_source_separation_title);
  }
}
