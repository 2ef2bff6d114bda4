/*
 * Shows a list screen for editing the ordered arrangement entries of a shared SeedAudioDraft. The
 * screen has an add command, one row per entry, a confirm command showing the entry count, and a
 * help command. Adding first asks for an entry type, then opens an edit screen whose callback
 * appends the new entry and refreshes the list. Confirm replaces the draft's manual prompt with
 * the prompt built from the entries, and tapping a row offers deletion of that entry.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class ArrangementFragment extends BaseFragment {
    private final SeedAudioDraft draft;
    private static final String HELP_DESCRIPTION = "编排模式用于把角色设定、背景音、台词和音效按照出现顺序组合成结构化提示词，点击确定后会自动放入手动填写。建议先添加角色设定，再添加背景音，然后按照剧情发生顺序添加台词和音效。"
            + "一个好的提示词应明确人物身份与音色、场景、情绪、语速、声音变化和事件先后顺序，避免描述模糊、互相矛盾或重复。\n"
            + "一般格式为：\n角色设定：角色名 是身份描述，饰演者为 @音频1；角色内容后保留两个换行。\n"
            + "背景音：描述音乐风格、乐器、节奏、情绪和变化。\n"
            + "台词：角色加语气描述地说道：[2.7s:5.7s]“台词内容”。\n"
            + "音效：[8s:9s]音效描述。\n"
            + "背景音、台词和音效均以句号和一个换行结束。时间戳可以不填；填写时只输入秒数，支持小数。参考音频使用 @音频1、@音频2 等编号引用。";

    public ArrangementFragment(CommonListActivity mActivity, SeedAudioDraft draft) {
        super(mActivity);
        this.draft = draft;
    }

    @Override
    public String getPromptText() {
        return "编排模式";
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.add, "添加", "角色设定、背景音、台词或音效"));
        for (int i = 0; i < draft.getArrangements().size(); i++) {
            SeedAudioDraft.ArrangementItem item = draft.getArrangements().get(i);
            // Each row's entity is its position i, which onDataItemClicked casts back to Integer,
            // so rows must be added in the same order as the arrangement list.
            list.add(new BaseListItem(item.getTypeName(), item.getCombinedText(), i));
        }
        // The count is read when the list is filled, so it matches the rows shown.
        list.add(new CmdListItem(R.string.confirm, "确定", "共" + draft.getArrangements().size() + "项"));
        list.add(new CmdListItem(R.string.help_guide, "编排模式帮助说明", HELP_DESCRIPTION));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.add) {
            mActivity.enter(new StringCommonFragment(mActivity, mDataListItem -> {
                String itemName = ((BaseListItem) mDataListItem).getItem();
                // Closes the type picker before the edit screen is entered.
                mActivity.back();
                // Type codes: 0 role setting, 1 line, 2 sound effect, 3 background sound
                int type = "角色设定".equals(itemName) ? 0 : "背景音".equals(itemName) ? 3 : "台词".equals(itemName) ? 1 : 2;
                mActivity.enter(new ArrangementEditFragment(mActivity, draft, new SeedAudioDraft.ArrangementItem(type), newItem -> {
                    draft.getArrangements().add(newItem);
                    refreshListView();
                }));
            }, new String[]{"角色设定", "背景音", "台词", "音效"}, "选择编排类型"));
        } else if (cmdItem.cmdStrId == R.string.confirm) {
            // Any text already in the manual prompt is overwritten, not appended to.
            draft.setManualPrompt(draft.buildArrangementPrompt());
            back();
        } else if (cmdItem.cmdStrId == R.string.help_guide) {
            ContentDetailEditor.start(mActivity, HELP_DESCRIPTION, "");
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        int index = (Integer) ((BaseListItem) listItem).getEntity();
        mActivity.enter(new StringCommonFragment(mActivity, mDataListItem -> {
            String itemName = ((BaseListItem) mDataListItem).getItem();
            if ("删除".equals(itemName)) {
                // Because index is a primitive int, this calls remove(int) and drops the entry at
                // that position.
                draft.getArrangements().remove(index);
                mActivity.back();
            }
        }, new String[]{"删除"}, "编排操作"));
    }
}
