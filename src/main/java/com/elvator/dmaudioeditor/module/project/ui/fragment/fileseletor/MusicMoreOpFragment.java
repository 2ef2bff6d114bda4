/*
 * Presents three filter settings for the audio picker: a file-suffix filter, a size filter and a
 * directory filter. The suffix and size entries show their current choice by reading a stored
 * index from AppConfig and looking it up in MusicUtil.suffixes or MusicUtil.sizes. Picking one of
 * them opens a StringCommonFragment over the same array, and its callback writes the chosen index
 * back under the same key, pops the picker and asks the owner to refresh. The directory entry
 * opens LocalMusicDirFragment and forwards whatever it reports to this fragment's handler.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.MusicUtil;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MusicMoreOpFragment extends AEFragment {
    public MusicMoreOpFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Both stored indices default to 0 when unset and are used unchecked as array indices, so
        // whatever is written under these keys must stay within the bounds of MusicUtil.suffixes
        // and MusicUtil.sizes.
        int suffixIndex = AppConfig.getInstance().getValue(PreferencesKeys.intKey("allSongFilter"), 0);
        int sizeIndex = AppConfig.getInstance().getValue(PreferencesKeys.intKey("allSongFilterBySize"), 0);
        list.add(new MenuItem(R.string.music_suffix_filter, mActivity, MusicUtil.suffixes[suffixIndex]));
        list.add(new MenuItem(R.string.music_size_filter, mActivity, MusicUtil.sizes[sizeIndex]));
        list.add(new MenuItem(R.string.music_dirs_filter, mActivity));
    }

    @Override
    public void onDataItemClicked(ListItem dataItem) {
        if (dataItem instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) dataItem;
            switch (menuItem.menuId) {
                case R.string.music_suffix_filter:
                    RefreshRequestHandler suffixHandler = item -> {
                        BaseListItem listItem = (BaseListItem) item;
                        // The picked entry's entity, cast to int, is the same index that
                        // fillListView reads back; back() pops the picker before the owner is
                        // asked to refresh with a null item.
                        AppConfig.getInstance().setValue(PreferencesKeys.intKey("allSongFilter"), (int) listItem.getEntity());
                        mActivity.back();
                        handler.onRefreshRequest(null);
                    };
                    mActivity.enter(new StringCommonFragment(mActivity, suffixHandler, MusicUtil.suffixes, menuItem.getItem()+"选择界面"));
                    break;
                case R.string.music_size_filter:
                    RefreshRequestHandler sizeHandler = item2 -> {
                        BaseListItem listItem = (BaseListItem) item2;
                        AppConfig.getInstance().setValue(PreferencesKeys.intKey("allSongFilterBySize"), (int) listItem.getEntity());
                        mActivity.back();
                        handler.onRefreshRequest(null);
                    };
                    mActivity.enter(new StringCommonFragment(mActivity, sizeHandler, MusicUtil.sizes, menuItem.getItem()+"选择界面"));
                    break;
                case R.string.music_dirs_filter:
                    RefreshRequestHandler dirHandler = item1 -> {
                        // This callback neither pops a screen nor stores anything, unlike the
                        // suffix and size callbacks; it passes the directory fragment's item on
                        // unchanged and drops it when no handler was supplied.
                        if (handler != null) {
                            handler.onRefreshRequest(item1);
                        }
                    };
                    mActivity.enter(new LocalMusicDirFragment(mActivity, dirHandler));
                    break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return "音频选择更多操作界面";
    }
}
