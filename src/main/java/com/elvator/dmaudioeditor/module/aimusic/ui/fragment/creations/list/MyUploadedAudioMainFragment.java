package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class MyUploadedAudioMainFragment extends BaseFragment {

  public MyUploadedAudioMainFragment(CommonListActivity activity) {
    super(activity);
  }

  @Override
  public void fillListView(List<ListItem> list) {
    list.add(new CmdListItem(R.string.ai_music_upload_zone_normal,
        mActivity.getString(R.string.ai_music_upload_zone_normal),
        mActivity.getString(R.string.ai_music_audio_source_upload_description)));
    list.add(new CmdListItem(R.string.ai_music_upload_zone_copyright,
        mActivity.getString(R.string.ai_music_upload_zone_copyright),
        mActivity.getString(R.string.ai_music_audio_source_upload_copyright_description)));
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.ai_music_upload_zone_copyright:
        // A null callback opens the list in browse mode, where tapping an upload shows its action
        // menu instead of returning it.
        mActivity.enter(new CopyrightUploadedAudioListFragment(mActivity, null));
        break;
      case R.string.ai_music_upload_zone_normal:
        // UploadedAudioListFragment is also opened with no select callback.
        mActivity.enter(new UploadedAudioListFragment(mActivity, null));
        break;
      default:
        // Any other command id goes to the base class.
        super.onCmdItemClicked(item);
    }
  }

  @Override
  public String getPromptText() {
    return mActivity.getString(R.string.ai_music_my_upload_file);
  }
}
