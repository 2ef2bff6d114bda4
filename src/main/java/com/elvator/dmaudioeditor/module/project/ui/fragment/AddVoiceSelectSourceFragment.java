/*
 * Lists the audio sources a user can add a voice from and hands the chosen one back to the caller.
 * Each row is keyed by its own string resource id. On a click, that id is sent through the refresh
 * handler and the screen closes, so the caller reads the id as its new source type. The clipboard
 * row is refused with a spoken notice while the copied-asset list is empty.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AddVoiceSelectSourceFragment extends BaseFragment {

    public AddVoiceSelectSourceFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler requestHandler) {
        super(mActivity, requestHandler);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.editor_add_voice_clipboard, mActivity.getString(R.string.editor_add_voice_clipboard)));
        listItems.add(new CmdListItem(R.string.editor_add_voice_file, mActivity.getString(R.string.editor_add_voice_file)));
        listItems.add(new CmdListItem(R.string.editor_add_voice_ai, mActivity.getString(R.string.editor_add_voice_ai)));
        listItems.add(new CmdListItem(R.string.ai_spark_tts, mActivity.getString(R.string.ai_spark_tts)));
        listItems.add(new CmdListItem(R.string.editor_add_voice_silent, mActivity.getString(R.string.editor_add_voice_silent)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        if (item.cmdStrId == R.string.editor_add_voice_clipboard) {
            // This check means the caller never receives the clipboard choice with no copied
            // assets. The caller reads that choice from index 0 without checking.
            if (Fusion.isEmpty(HAEAudioManager.getInstance().getCopyHaeAudioAssets())) {
                Fusion.syncForceTTS("\u526a\u8d34\u677f\u4e0a\u6ca1\u6709\u97f3\u9891\u6570\u636e");
                return;
            }
        }
        handler.onRefreshRequest(item.cmdStrId);
        mActivity.back();
    }

    @Override
    public String getPromptText() {
        return "音频来源选择界面";
    }
}
