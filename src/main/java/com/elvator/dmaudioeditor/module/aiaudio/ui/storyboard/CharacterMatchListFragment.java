/*
 * Lists each character match from a compile result as "speaker → character" with a confidence
 * label and a reason, and lets the user reassign a match by clicking it. A click keeps only the
 * project's non-temporary characters and opens a name picker over them. Picking one adds the
 * source speaker to that profile's aliases and writes the profile back into the project's list. It
 * then rewrites the match as a high-confidence, non-temporary manual correction, goes back and
 * refreshes. The project and match objects are changed in place and shared with whoever passed
 * them in.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

class CharacterMatchListFragment extends BaseFragment {
    private final BroadcastDramaProject project;
    private final BroadcastDramaProject.CompileResult result;

    CharacterMatchListFragment(CommonListActivity activity, BroadcastDramaProject project, BroadcastDramaProject.CompileResult result) {
        super(activity);
        this.project = project;
        this.result = result;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        for (BroadcastDramaProject.CharacterMatch match : result.getCharacterMatches()) {
            // Any confidence other than exactly "high" or "medium" gets the low label that invites
            // correction; the literal is the receiver of equals, so a null confidence also lands
            // there without throwing.
            String prefix = "high".equals(match.getConfidence()) ? "高置信度"
                    : "medium".equals(match.getConfidence()) ? "中置信度"
                    : "低置信度，点击校正";
            // The match itself is the item's entity, so a click can recover it by casting.
            list.add(new BaseListItem(match.getSourceSpeaker() + " → " + match.getCharacterName(), prefix + "；" + match.getReason(), match));
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        BroadcastDramaProject.CharacterMatch match = (BroadcastDramaProject.CharacterMatch) ((BaseListItem) listItem).getEntity();
        List<BroadcastDramaProject.CharacterProfile> profiles = project.getCharacters();

        // 只展示非临时角色；若过滤后为空则直接提示，无需弹角色选择器
        List<BroadcastDramaProject.CharacterProfile> formalProfiles = new ArrayList<>();
        // names and formalProfiles are filled together, so position i in the picker's names is the
        // profile at position i in formalProfiles.
        List<String> names = new ArrayList<>();
        for (BroadcastDramaProject.CharacterProfile p : profiles) {
            if (!p.isTemporary()) {
                formalProfiles.add(p);
                names.add(p.getName());
            }
        }
        if (names.isEmpty()) {
            Fusion.syncForceTTS("请先在角色库中建立正式角色");
            return;
        }

        mActivity.enter(new StringCommonFragment(mActivity, selectedItem -> {
            // selectedItem 拿到的是过滤后列表的下标，而非原始列表下标，需用 formalProfiles 取实体
            BroadcastDramaProject.CharacterProfile target =
                    formalProfiles.get((Integer) ((BaseListItem) selectedItem).getEntity());

            // The alias is added only when absent, so correcting the same speaker twice leaves one
            // entry.
            if (!target.getAliases().contains(match.getSourceSpeaker())) {
                target.getAliases().add(match.getSourceSpeaker());
            }
            // 将修改后的角色写回原始列表
            for (int i = 0; i < profiles.size(); i++) {
                // Matches by id, not by reference, and replaces every entry carrying that id.
                if (profiles.get(i).getId().equals(target.getId())) {
                    profiles.set(i, target);
                }
            }

            project.setCharacters(profiles);
            match.setCharacterId(target.getId());
            match.setCharacterName(target.getName());
            // Setting "high" makes the refreshed row show the high-confidence label instead of the
            // correction prompt.
            match.setConfidence("high");
            match.setTemporary(false);
            match.setReason("用户手动校正，已写入角色别名");
            back();
            refreshListView();
            Fusion.syncForceTTS("角色映射已校正，重新分析后生效");
        }, names.toArray(new String[0]), "将“" + match.getSourceSpeaker() + "”映射为"));
    }

    @Override
    public String getPromptText() {
        return "角色识别与匹配";
    }
}
