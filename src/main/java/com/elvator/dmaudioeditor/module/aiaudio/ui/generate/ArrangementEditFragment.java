/*
 * Edits one arrangement entry of a SeedAudioDraft as a list of command rows chosen by the entry's
 * type code. Tapping a row opens a text or number dialog, or a picker built from the draft's roles
 * or audio references; the result is written straight into the shared entry and the row text is
 * refreshed. The confirm row checks required fields and the start/end pair, then leaves the screen
 * and hands the same entry to SaveCallback.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class ArrangementEditFragment extends BaseFragment {
    /**
     * Command ids are negative so they cannot collide with R.string.confirm, which shares the same
     * cmdStrId field and, as an Android resource id, is positive.
     */
    private static final int CMD_ROLE = -7101;
    private static final int CMD_DESCRIPTION = -7102;
    private static final int CMD_REFERENCE = -7103;
    private static final int CMD_MOOD = -7104;
    private static final int CMD_TEXT = -7105;
    private static final int CMD_START = -7106;
    private static final int CMD_END = -7107;

    private final SeedAudioDraft draft;
    private final SeedAudioDraft.ArrangementItem item;
    private final SaveCallback callback;

    public ArrangementEditFragment(CommonListActivity activity, SeedAudioDraft draft, SeedAudioDraft.ArrangementItem item, SaveCallback callback) {
        super(activity);
        this.draft = draft;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public String getPromptText() {
        return "添加" + item.getTypeName();
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // Item types: 0 role, 3 background music, 1 script line, otherwise sound effect
        if (item.getType() == 0) {
            items.add(field(CMD_ROLE, "角色名", item.getRole()));
            items.add(field(CMD_DESCRIPTION, "身份描述", item.getDescription()));
            // The reference-audio row appears only when the draft is in mode 1.
            if (draft.getMode() == 1) {
                items.add(field(CMD_REFERENCE, "参考音频", getReferenceDescription()));
            }
        } else if (item.getType() == 3) {
            items.add(field(CMD_DESCRIPTION, "背景音描述", item.getDescription()));
        } else if (item.getType() == 1) {
            items.add(field(CMD_ROLE, "角色设定", item.getRole()));
            items.add(field(CMD_MOOD, "语气描述", item.getMood()));
            items.add(field(CMD_TEXT, "台词", item.getText()));
            items.add(field(CMD_START, "开始时间戳", timeDescription(item.getStartTime())));
            items.add(field(CMD_END, "结束时间戳", timeDescription(item.getEndTime())));
        } else {
            items.add(field(CMD_DESCRIPTION, "音效描述", item.getDescription()));
            items.add(field(CMD_START, "开始时间戳", timeDescription(item.getStartTime())));
            items.add(field(CMD_END, "结束时间戳", timeDescription(item.getEndTime())));
        }
        // The confirm row uses the resource id itself as its command id; onCmdItemClicked checks
        // for it first.
        items.add(new CmdListItem(R.string.confirm, "确定", item.getCombinedText()));
    }

    private CmdListItem field(int cmdId, String title, String value) {
        // Any empty value shows a placeholder instead of a blank row.
        return new CmdListItem(cmdId, title, Fusion.isEmpty(value) ? "未填写" : value);
    }

    private String timeDescription(String value) {
        // Filled times get a seconds suffix, so "2.7" is shown as "2.7 s".
        return Fusion.isEmpty(value) ? "未填写，可不填" : value + " s";
    }

    private String getReferenceDescription() {
        Integer index = item.getReferenceIndex();
        // A missing or out-of-range index is shown as unselected; otherwise it is displayed
        // one-based, so index 0 reads as "音频1".
        if (index == null || index < 0 || index >= draft.getAudioReferences().size()) {
            return "未选择，可不选";
        }
        return "音频" + (index + 1) + "：" + draft.getAudioReferences().get(index).getTitle();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The parameter shadows the field, so this.item always means the edited entry and item
        // means the clicked row.
        int cmdId = item.cmdStrId;
        if (cmdId == R.string.confirm) {
            save();
        } else if (cmdId == CMD_ROLE && this.item.getType() == 1) {
            selectRole();
        } else if (cmdId == CMD_REFERENCE) {
            selectReference();
        } else if (cmdId == CMD_START || cmdId == CMD_END) {
            inputTime(cmdId == CMD_START, item);
        } else if (cmdId == CMD_ROLE) {
            // Role names are limited to 50 characters and stored trimmed.
            inputText(item, "请输入角色名", this.item.getRole(), 50, false, value -> this.item.setRole(value.trim()));
        } else if (cmdId == CMD_DESCRIPTION) {
            // The hint depends on the type, and the length limit is 500 for role descriptions
            // (type 0) and 1000 for the others.
            inputText(item, this.item.getType() == 0 ? "请输入身份描述"
                    : this.item.getType() == 3 ? "请输入背景音描述" : "请输入音效描述",
                    this.item.getDescription(), this.item.getType() == 0 ? 500 : 1000, false,
                    value -> this.item.setDescription(value.trim()));
        } else if (cmdId == CMD_MOOD) {
            // The dialog allows an empty mood, but save still rejects type 1 entries without one.
            inputText(item, "请输入语气描述", this.item.getMood(), 300, true, value -> this.item.setMood(value.trim()));
        } else if (cmdId == CMD_TEXT) {
            inputText(item, "请输入台词", this.item.getText(), 1000, false, value -> this.item.setText(value.trim()));
        }
    }

    private void selectRole() {
        List<String> roles = new ArrayList<>();
        // Collects distinct, non-empty role names from role entries (type 0) in draft order;
        // repeated names are skipped by the contains check.
        for (SeedAudioDraft.ArrangementItem arrangement : draft.getArrangements()) {
            if (arrangement.getType() == 0
                    && !Fusion.isEmpty(arrangement.getRole()) && !roles.contains(arrangement.getRole())) {
                roles.add(arrangement.getRole());
            }
        }
        // With no roles defined, the user is told by speech and no picker opens.
        if (roles.isEmpty()) {
            Fusion.syncForceTTS("请先添加角色");
            return;
        }
        mActivity.enter(new StringCommonFragment(mActivity, obj -> {
            // The chosen string becomes the role, and back() closes the picker.
            item.setRole(((BaseListItem) obj).getItem());
            mActivity.back();
        }, roles.toArray(new String[0]), "选择台词角色"));
    }

    private void selectReference() {
        List<String> references = new ArrayList<>();
        // This first option shifts every reference down one slot in the picker.
        references.add("不使用参考音频");
        for (int i = 0; i < draft.getAudioReferences().size(); i++) {
            UploadedAudioData audio = draft.getAudioReferences().get(i);
            references.add("音频" + (i + 1) + "：" + audio.getTitle());
        }
        mActivity.enter(new StringCommonFragment(mActivity, obj -> {
            int index = (int) ((BaseListItem) obj).getEntity();
            // Picker position 0 clears the reference; position 2, for example, stores index 1,
            // which is the second uploaded audio.
            item.setReferenceIndex(index == 0 ? null : index - 1);
            mActivity.back();
        }, references.toArray(new String[0]), "选择角色参考音频"));
    }

    private void inputTime(boolean start, CmdListItem listItem) {
        InputDialog.openInput(this, start ? "请输入开始时间戳数字" : "请输入结束时间戳数字", start ? item.getStartTime() : item.getEndTime(),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new DecimalTimeValidator(), value -> {
                    // A null result clears the time; blank input trims to an empty string, which
                    // timeDescription also shows as unfilled.
                    String timeValue = value == null ? null : value.trim();
                    if (start) {
                        item.setStartTime(timeValue);
                    } else {
                        item.setEndTime(timeValue);
                    }
                    // The clicked row's text is patched in place, and refreshModel redraws the
                    // list.
                    listItem.cmdDes = timeDescription(timeValue);
                    refreshModel();
                });
    }

    private void inputText(CmdListItem listItem, String hint, String oldValue, int maxLength, boolean optional, ValueCallback valueCallback) {
        InputDialog.openInput(this, hint, oldValue, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new TextValidator(maxLength, optional), value -> {
                    // Null input is passed on as an empty string; the callbacks trim it, but the
                    // row shows the untrimmed text.
                    valueCallback.onValue(value == null ? "" : value);
                    listItem.cmdDes = value == null ? "" : value;
                    refreshModel();
                });
    }

    private void save() {
        // Each type has its own required fields; a failed check is announced and the screen stays
        // open.
        if (item.getType() == 0
                && (Fusion.isEmpty(item.getRole()) || Fusion.isEmpty(item.getDescription()))) {
            Fusion.syncForceTTS("请填写角色名和身份描述");
            return;
        }
        if (item.getType() == 1
                && (Fusion.isEmpty(item.getRole()) || Fusion.isEmpty(item.getMood()) || Fusion.isEmpty(item.getText()))) {
            Fusion.syncForceTTS("请选择角色并填写语气描述和台词");
            return;
        }
        if (item.getType() == 2 && Fusion.isEmpty(item.getDescription())) {
            Fusion.syncForceTTS("请填写音效描述");
            return;
        }
        if (item.getType() == 3 && Fusion.isEmpty(item.getDescription())) {
            Fusion.syncForceTTS("请填写背景音描述");
            return;
        }
        // Start and end must be given together: both empty or both filled.
        if (Fusion.isEmpty(item.getStartTime()) != Fusion.isEmpty(item.getEndTime())) {
            Fusion.syncForceTTS("开始和结束时间戳需要同时填写");
            return;
        }
        if (!Fusion.isEmpty(item.getStartTime())) {
            // Times entered through the dialog match the digit pattern, so parsing succeeds. Start
            // 2.7 with end 2.7 is rejected, because the end must be strictly greater.
            if (Double.parseDouble(item.getEndTime()) <= Double.parseDouble(item.getStartTime())) {
                Fusion.syncForceTTS("结束时间戳需要大于开始时间戳");
                return;
            }
        }
        // The screen is left before the callback runs, and the confirmation is spoken last.
        back();
        if (callback != null) {
            callback.onSave(item);
        }
        Fusion.syncForceTTS("已添加" + item.getTypeName());
    }

    /**
     * Receives the dialog text, never null.
     */
    private interface ValueCallback {
        void onValue(String value);
    }

    /**
     * Accepts empty input, since times are optional, or plain non-negative decimals: "2.7" and
     * "10" pass, while ".5", "2." and "-1" fail.
     */
    private static class DecimalTimeValidator implements Validator {
        @Override
        public String isValid(String input) {
            if (Fusion.isEmpty(input)) {
                return null;
            }
            // The check runs on trimmed input, the same form that inputTime stores.
            if (!input.trim().matches("\\d+(\\.\\d+)?")) {
                return "只需填写数字，支持小数";
            }
            return null;
        }

        @Override
        public int getMaxLength() {
            return 12;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public String getLimitString() {
            return "可不填；只填写数字，支持小数，例如2.7";
        }
    }

    /**
     * Checks free text against a length limit and, unless optional, rejects empty input; the hint
     * text repeats both rules.
     */
    private static class TextValidator implements Validator {
        private final int maxLength;
        private final boolean optional;

        TextValidator(int maxLength, boolean optional) {
            this.maxLength = maxLength;
            this.optional = optional;
        }

        @Override
        public String isValid(String input) {
            if (!optional && Fusion.isEmpty(input)) {
                return "内容不能为空";
            }
            // Length counts Java chars (UTF-16 units), so 50 Chinese characters reach a limit of
            // 50 exactly.
            if (input != null && input.length() > maxLength) {
                return "最多输入" + maxLength + "个字符";
            }
            return null;
        }

        @Override
        public int getMaxLength() {
            return maxLength;
        }

        @Override
        public boolean isMultiLine() {
            return true;
        }

        @Override
        public String getLimitString() {
            return (optional ? "可以不填，" : "不能为空，") + "最多" + maxLength + "个字符";
        }
    }

    /**
     * Receives the same entry object that was edited, after the screen has been left.
     */
    public interface SaveCallback {
        void onSave(SeedAudioDraft.ArrangementItem item);
    }
}
