/*
 * Lists the project's characters and creates new ones, opening CharacterEditFragment for either.
 * Each row carries its list index as the entity, which the editor uses to find the profile and
 * later replace or remove it. The callback given to the editor runs the workspace's changed
 * callback and rebuilds this list, so both screens show the edit.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class CharacterLibraryFragment extends BaseFragment {
    private final BroadcastDramaProject project;
    private final Runnable changed;

    CharacterLibraryFragment(CommonListActivity activity, BroadcastDramaProject project, Runnable changed) {
        super(activity);
        this.project = project;
        this.changed = changed;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.add, "新建角色", "设置姓名、别名、身份、声线与参考声音"));
        List<BroadcastDramaProject.CharacterProfile> characters = project.getCharacters();
        for (int index = 0; index < characters.size(); index++) {
            BroadcastDramaProject.CharacterProfile profile = characters.get(index);
            // The index is boxed as an Integer entity and unboxed again in onDataItemClicked.
            list.add(new BaseListItem(profile.getName(), profile.getSummary(), index));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId != R.string.add) return;
        List<BroadcastDramaProject.CharacterProfile> characters = project.getCharacters();
        BroadcastDramaProject.CharacterProfile profile = new BroadcastDramaProject.CharacterProfile();
        // The id comes from the current time in milliseconds. The new profile is appended with the
        // placeholder name "新角色" before the editor opens, so it stays in the list unless it is
        // deleted there.
        profile.setId("character-" + System.currentTimeMillis());
        profile.setName("新角色");
        characters.add(profile);
        project.setCharacters(characters);
        // The new profile is the last element, so its index is size() - 1.
        mActivity.enter(new CharacterEditFragment(mActivity, project, characters.size() - 1, () -> {
            changed.run();
            refreshListView();
        }));
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        int index = (Integer) ((BaseListItem) item).getEntity();
        mActivity.enter(new CharacterEditFragment(mActivity, project, index, () -> {
            changed.run();
            refreshListView();
        }));
    }

    @Override
    public String getPromptText() {
        return "角色设定库";
    }
}
