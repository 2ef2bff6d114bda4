/*
 * Edits the watermark settings of a SeedAudioDraft in place, so every change is already in the
 * caller's draft and confirm only backs out. The list shows two on/off rows, and four text rows
 * for producer and propagator appear only while the metadata watermark is on. Toggling flips a
 * draft flag, rebuilds the list and speaks the new state. Text rows open an input dialog whose
 * result goes back through a setter reference.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class WatermarkConfigFragment extends BaseFragment {
    /**
     * Held by reference, not copied; every edit here changes the caller's draft.
     */
    private final SeedAudioDraft draft;

    public WatermarkConfigFragment(CommonListActivity activity, SeedAudioDraft draft) {
        super(activity);
        this.draft = draft;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.ai_audio_watermark, "\u663E\u5F0F\u6C34\u5370",
                draft.isExplicitWatermark() ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED"));
        // Rows are keyed by string resource ids, and onCmdItemClicked dispatches on the same ids,
        // so each row and its case must use the same id.
        listItems.add(new CmdListItem(R.string.ai_music_content_type_select, "\u9690\u5F0F\u6C34\u5370",
                draft.isMetadataWatermark() ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED"));
        // The four rows are shown only while the metadata flag is on; turning it off hides them
        // without clearing their values.
        if (draft.isMetadataWatermark()) {
            listItems.add(new CmdListItem(R.string.author, "\u5185\u5BB9\u5236\u4F5C\u65B9",
                    value(draft.getContentProducer())));
            listItems.add(new CmdListItem(R.string.task_id, "\u5185\u5BB9\u5236\u4F5C\u7F16\u53F7",
                    value(draft.getProduceId())));
            listItems.add(new CmdListItem(R.string.ai_music_persona_name, "\u5185\u5BB9\u4F20\u64AD\u65B9",
                    value(draft.getContentPropagator())));
            listItems.add(new CmdListItem(R.string.ai_music_persona_id, "\u5185\u5BB9\u4F20\u64AD\u7F16\u53F7",
                    value(draft.getPropagateId())));
        }
        // The summary is read from the draft, so it only changes when the list is rebuilt.
        listItems.add(new CmdListItem(R.string.confirm, "\u786E\u5B9A", draft.getWatermarkSummary()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.ai_audio_watermark:
                draft.setExplicitWatermark(!draft.isExplicitWatermark());
                cmdListItem.cmdDes = draft.isExplicitWatermark() ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
                // The confirm row's summary also depends on this value, so the list is rebuilt.
                refreshListView();
                Fusion.syncTTS(cmdListItem.cmdDes);
                break;
            case R.string.ai_music_content_type_select:
                draft.setMetadataWatermark(!draft.isMetadataWatermark());
                // The list must be rebuilt here because toggling adds or removes the four text
                // rows; the spoken text is then taken from the clicked item.
                refreshListView();
                cmdListItem.cmdDes = draft.isMetadataWatermark() ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
                Fusion.syncTTS(cmdListItem.cmdDes);
                break;
            case R.string.author:
                // Each text row passes its current value and a setter reference, so edit stays the
                // same for all four fields.
                edit(cmdListItem, "\u8BF7\u8F93\u5165\u5185\u5BB9\u5236\u4F5C\u65B9", draft.getContentProducer(), draft::setContentProducer);
                break;
            case R.string.task_id:
                edit(cmdListItem, "\u8BF7\u8F93\u5165\u5185\u5BB9\u5236\u4F5C\u7F16\u53F7", draft.getProduceId(), draft::setProduceId);
                break;
            case R.string.ai_music_persona_name:
                edit(cmdListItem, "\u8BF7\u8F93\u5165\u5185\u5BB9\u4F20\u64AD\u65B9", draft.getContentPropagator(), draft::setContentPropagator);
                break;
            case R.string.ai_music_persona_id:
                edit(cmdListItem, "\u8BF7\u8F93\u5165\u5185\u5BB9\u4F20\u64AD\u7F16\u53F7", draft.getPropagateId(), draft::setPropagateId);
                break;
            case R.string.confirm:
                // Nothing to save on confirm; the draft already holds every change.
                back();
                break;
        }
    }

    private void edit(CmdListItem item, String title, String current, TextCallback callback) {
        // On input, the value is written through the setter, the row's description is updated with
        // the placeholder rule, and refreshModel redraws without rebuilding the list.
        InputDialog.openInput(this, title, current, 1, InputDialog.DefaultValidator, value -> {
            callback.onValue(value);
            item.cmdDes = value(value);
            refreshModel();
        });
    }

    private String value(String value) {
        // Empty values show a placeholder label instead of blank text.
        return Fusion.isEmpty(value) ? "\u672A\u586B\u5199" : value;
    }

    @Override
    public String getPromptText() {
        return "\u6C34\u5370\u914D\u7F6E";
    }

    /**
     * Lets edit take any of the draft's String setters as a method reference.
     */
    private interface TextCallback {
        void onValue(String value);
    }
}
