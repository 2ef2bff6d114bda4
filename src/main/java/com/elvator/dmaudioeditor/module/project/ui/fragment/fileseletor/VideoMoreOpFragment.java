/*
 * Offers the video picker's extra options through the same scheme as the audio picker. It reads
 * the stored suffix and size filter indices from AppConfig under the video keys and shows the
 * matching labels from VideoUtil. Changing one goes through a StringCommonFragment whose callback
 * saves the new index, pops the picker and asks the owner to refresh. The directory entry opens
 * LocalVideoDirFragment without any callback, so nothing comes back from it to this screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.VideoUtil;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class VideoMoreOpFragment extends AEFragment {
    public VideoMoreOpFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // The default of 0 applies when nothing is saved; the values index VideoUtil.suffixes and
        // VideoUtil.sizes directly, so a saved index outside those arrays would fail here.
        int suffixIndex = AppConfig.getInstance().getValue(PreferencesKeys.intKey("allVideoFilter"), 0);
        int sizeIndex = AppConfig.getInstance().getValue(PreferencesKeys.intKey("allVideoFilterBySize"), 0);
        // These rows reuse the music string resources as menu ids; onDataItemClicked switches on
        // the same ids, so the two methods must keep them in step.
        list.add(new MenuItem(R.string.music_suffix_filter, mActivity, VideoUtil.suffixes[suffixIndex]));
        list.add(new MenuItem(R.string.music_size_filter, mActivity, VideoUtil.sizes[sizeIndex]));
        list.add(new MenuItem(R.string.video_dirs_filter, mActivity));
    }

    @Override
    public void onDataItemClicked(ListItem dataItem) {
        if (dataItem instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) dataItem;
            switch (menuItem.menuId) {
                case R.string.video_dirs_filter:
                    mActivity.enter(new LocalVideoDirFragment(mActivity));
                    break;
                case R.string.music_suffix_filter:
                    RefreshRequestHandler suffixHandler = item -> {
                        BaseListItem listItem = (BaseListItem) item;
                        // Stores the picked entry's entity as the new index under the video key,
                        // then pops the picker before asking the owner to refresh with a null
                        // item.
                        AppConfig.getInstance().setValue(PreferencesKeys.intKey("allVideoFilter"), (int) listItem.getEntity());
                        mActivity.back();
                        handler.onRefreshRequest(null);
                    };
                    mActivity.enter(new StringCommonFragment(mActivity, suffixHandler, VideoUtil.suffixes, menuItem.getItem()+"选择界面"));
                    break;
                case R.string.music_size_filter:
                    RefreshRequestHandler sizeHandler = item1 -> {
                        BaseListItem listItem = (BaseListItem) item1;
                        AppConfig.getInstance().setValue(PreferencesKeys.intKey("allVideoFilterBySize"), (int) listItem.getEntity());
                        mActivity.back();
                        handler.onRefreshRequest(null);
                    };
                    mActivity.enter(new StringCommonFragment(mActivity, sizeHandler, VideoUtil.sizes, menuItem.getItem()+"选择界面"));
                    break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return "视频选择更多操作界面";
    }
}
