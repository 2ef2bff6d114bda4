/*
 * Edits one character profile, chosen by its index in the project's character list, and then
 * writes it back or removes it. Field edits change the profile object at once through setters, and
 * the list is rebuilt after each one. saveAndBack puts the profile back at the same index, runs
 * the caller's changed callback and leaves. Deletion goes through a confirm dialog and removes the
 * entry at that index. The workspace's ValueCallback and TextValidator are reused here.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CharacterEditFragment extends BaseFragment {
    private static final int NAME = -8301;
    private static final int ALIASES = -8302;
    private static final int IDENTITY = -8303;
    private static final int PERSONALITY = -8304;
    private static final int VOICE = -8305;
    private static final int RATE = -8306;
    private static final int REFERENCE = -8307;
    private static final int REFERENCE_ID = -8308;

    private final BroadcastDramaProject project;
    /**
     * This is the position in project.getCharacters(). Both save and delete depend on the list not
     * having shifted since this screen opened.
     */
    private final int index;
    private final Runnable changed;
    /**
     * The profile is the list's own element, so each setter call changes the project's character
     * data even before saveAndBack runs.
     */
    private BroadcastDramaProject.CharacterProfile profile;

    CharacterEditFragment(CommonListActivity activity, BroadcastDramaProject project, int index, Runnable changed) {
        super(activity);
        this.project = project;
        this.index = index;
        this.changed = changed;
        this.profile = project.getCharacters().get(index);
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(field(NAME, "标准角色名", profile.getName()));
        // Aliases are joined with "、" for display but with "," in the edit prompt below.
        list.add(field(ALIASES, "别名与称呼", String.join("、", profile.getAliases())));
        list.add(field(IDENTITY, "身份", profile.getIdentity()));
        list.add(field(PERSONALITY, "性格与表演倾向", profile.getPersonality()));
        list.add(field(VOICE, "基础声线", profile.getVoiceDescription()));
        list.add(field(RATE, "默认语速", String.valueOf(profile.getSpeechRate())));
        list.add(field(REFERENCE, "绑定参考声音", profile.isReferenceBound() ? "是" : "否"));
        if (profile.isReferenceBound()) list.add(field(REFERENCE_ID, "AI有声参考标识", profile.getReferenceId()));
        list.add(new CmdListItem(R.string.confirm, "保存角色"));
        list.add(new CmdListItem(R.string.audio_delete, "删除角色"));
    }

    private CmdListItem field(int id, String label, String value) {
        return new CmdListItem(id, label, Fusion.isEmpty(value) ? "未填写" : value);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == NAME) {
            input("请输入标准角色名", profile.getName(), 50, profile::setName);
        } else if (cmdStrId == ALIASES) {
            // The text is split on an ASCII comma, a full-width comma or "、". For example,
            // "阿明，小明,明哥" yields three aliases. Empty input gives an empty mutable list, while
            // split results come back as a fixed-size list from Arrays.asList.
            input("请输入别名，用逗号分隔", String.join(",", profile.getAliases()), 300,
                    value -> profile.setAliases(Fusion.isEmpty(value) ? new ArrayList<>()
                            : Arrays.asList(value.split("[,，、]"))));
        } else if (cmdStrId == IDENTITY) {
            input("请输入角色身份", profile.getIdentity(), 200, profile::setIdentity);
        } else if (cmdStrId == PERSONALITY) {
            input("请输入性格与表演倾向", profile.getPersonality(), 500, profile::setPersonality);
        } else if (cmdStrId == VOICE) {
            input("请输入基础声线", profile.getVoiceDescription(), 500, profile::setVoiceDescription);
        } else if (cmdStrId == RATE) {
            inputNumber();
        } else if (cmdStrId == REFERENCE) {
            // This toggles the binding. The reference id row is listed only while the binding is
            // on.
            profile.setReferenceBound(!profile.isReferenceBound());
            refreshListView();
        } else if (cmdStrId == REFERENCE_ID) {
            input("请输入AI有声参考标识", profile.getReferenceId(), 120, profile::setReferenceId);
        } else if (cmdStrId == R.string.confirm) {
            saveAndBack();
        } else if (cmdStrId == R.string.audio_delete) {
            ConfirmDialog.open(mActivity, "确定删除这个角色吗？", confirmed -> {
                if (confirmed) deleteAndBack();
            });
        }
    }

    /**
     * Every text field here uses a multi-line dialog that allows empty input. The value is trimmed
     * before the setter runs, and null becomes "".
     */
    private void input(String title, String value, int max, BroadcastDramaWorkspaceFragment.ValueCallback callback) {
        InputDialog.openInput(this, title, value, android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new BroadcastDramaWorkspaceFragment.TextValidator(max, true, true),
                input -> {
                    callback.onValue(input == null ? "" : input.trim());
                    refreshListView();
                });
    }

    private void inputNumber() {
        // The validator allows at most two characters and no blanks. The parsed value is clamped
        // to 0..10, so "15" becomes 10. Input that does not parse falls back to 5.
        InputDialog.openInput(this, "请输入语速等级 0 到 10", String.valueOf(profile.getSpeechRate()),
                android.text.InputType.TYPE_CLASS_NUMBER,
                new BroadcastDramaWorkspaceFragment.TextValidator(2, false, false),
                input -> {
                    try {
                        profile.setSpeechRate(Math.max(0, Math.min(10, Integer.parseInt(input))));
                    } catch (Exception ignored) {
                        profile.setSpeechRate(5);
                    }
                    refreshListView();
                });
    }

    private void saveAndBack() {
        // A name cleared to empty blocks saving, and the screen stays open.
        if (Fusion.isEmpty(profile.getName())) {
            Fusion.syncForceTTS("角色名不能为空");
            return;
        }
        List<BroadcastDramaProject.CharacterProfile> characters = project.getCharacters();
        // The profile is written back at its original index and the list is passed to
        // setCharacters before the caller is told to refresh.
        characters.set(index, profile);
        project.setCharacters(characters);
        changed.run();
        back();
    }

    private void deleteAndBack() {
        List<BroadcastDramaProject.CharacterProfile> characters = project.getCharacters();
        // This removes by position with the int overload, so the index must still point at this
        // profile.
        characters.remove(index);
        project.setCharacters(characters);
        changed.run();
        back();
    }

    @Override
    public String getPromptText() {
        return "编辑角色";
    }
}
