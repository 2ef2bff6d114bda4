/*
 * Edits the output settings of a shared SeedAudioDraft in place: format, sample rate, and speech,
 * loudness and pitch levels from 0 to 10. Each entry opens a picker or a numeric dialog whose
 * callback writes straight into the draft, so a change is kept as soon as it is made. Confirm only
 * goes back. Sample-rate choices depend on the format, and picking a format adjusts the rate so it
 * stays within what the sample-rate picker offers for that format.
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
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class OutputAudioConfigFragment extends BaseFragment {
    /**
     * Same instance the caller holds; every edit here mutates it directly.
     */
    private final SeedAudioDraft draft;

    public OutputAudioConfigFragment(CommonListActivity activity, SeedAudioDraft draft) {
        super(activity);
        this.draft = draft;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // Descriptions are read from the draft when the list is filled; the three level entries
        // also patch their own cmdDes when a value is entered.
        items.add(new CmdListItem(R.string.export_format, "格式", draft.getFormat()));
        items.add(new CmdListItem(R.string.ai_music_sample_rate, "采样率", draft.getSampleRate() + "赫兹"));
        items.add(new CmdListItem(R.string.change_speed, "语速", String.valueOf(draft.getSpeechRate())));
        items.add(new CmdListItem(R.string.volume, "音量", String.valueOf(draft.getLoudnessRate())));
        items.add(new CmdListItem(R.string.change_pitch, "音调", String.valueOf(draft.getPitchRate())));
        items.add(new CmdListItem(R.string.confirm, "确定"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.export_format:
                selectFormat();
                break;
            case R.string.ai_music_sample_rate:
                selectSampleRate();
                break;
            case R.string.change_speed:
                // The lambda updates both the draft and the row text, and inputNumber then
                // refreshes the model so the new value shows.
                inputNumber("请输入语速档位，范围0到10，默认5", draft.getSpeechRate(), value -> {
                    draft.setSpeechRate(value);
                    cmdItem.cmdDes = String.valueOf(value);
                });
                break;
            case R.string.volume:
                inputNumber("请输入音量档位，范围0到10，默认5", draft.getLoudnessRate(), value -> {
                    draft.setLoudnessRate(value);
                    cmdItem.cmdDes = String.valueOf(value);
                });
                break;
            case R.string.change_pitch:
                inputNumber("请输入音调档位，范围0到10，默认5", draft.getPitchRate(), value -> {
                    draft.setPitchRate(value);
                    cmdItem.cmdDes = String.valueOf(value);
                });
                break;
            case R.string.subtitle:
                draft.setSubtitle(!draft.isSubtitle());
                cmdItem.cmdDes = draft.isSubtitle() ? "开启" : "关闭";
                refreshModel();
                break;
            case R.string.confirm:
                // Nothing is applied here, because each setting was already written to the draft
                // when it was picked.
                back();
                break;
            default:
                break;
        }
    }

    private void selectFormat() {
        String[] formats = {"wav", "mp3", "pcm", "ogg_opus"};
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            String format = ((BaseListItem) item).getItem();
            draft.setFormat(format);
            // ogg_opus forces 48000, the only rate its picker offers. Switching to mp3 changes
            // 40000 to 44100 because the mp3 list has no 40000. For example, wav at 40000 then mp3
            // gives 44100, while wav at 16000 then mp3 keeps 16000.
            if ("ogg_opus".equals(format)) {
                draft.setSampleRate(48000);
            } else if ("mp3".equals(format) && draft.getSampleRate() == 40000) {
                draft.setSampleRate(44100);
            }
            mActivity.back();
        }, formats, "选择输出格式"));
    }

    private void selectSampleRate() {
        String[] rates;
        if ("ogg_opus".equals(draft.getFormat())) {
            rates = new String[]{"48000"};
        } else if ("mp3".equals(draft.getFormat())) {
            // Same as the general list below, minus 40000.
            rates = new String[]{"8000", "16000", "24000", "32000", "44100", "48000"};
        } else {
            rates = new String[]{"8000", "16000", "24000", "32000", "40000", "44100", "48000"};
        }
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            // Parsing cannot fail because every item is one of the numeric strings built above.
            draft.setSampleRate(Integer.parseInt(((BaseListItem) item).getItem()));
            mActivity.back();
        }, rates, "选择采样率"));
    }

    private void inputNumber(String prompt, int value, IntCallback callback) {
        InputDialog.openInput(this, prompt, String.valueOf(value), InputType.TYPE_CLASS_NUMBER,
                new RangeValidator(0, 10), input -> {
                    // Relies on the input having passed RangeValidator; a non-numeric string
                    // reaching here would make Integer.parseInt throw NumberFormatException.
                    callback.onValue(Integer.parseInt(input));
                    refreshModel();
                });
    }

    @Override
    public String getPromptText() {
        return "输出音频配置";
    }

    private interface IntCallback {
        void onValue(int value);
    }

    private static class RangeValidator implements Validator {
        private final int min;
        private final int max;

        RangeValidator(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public String isValid(String content) {
            try {
                // Bounds are inclusive. A parse failure, including null or empty input, gives the
                // integer message instead. For example, "11" gets the range message and "abc" gets
                // the integer message.
                int value = Integer.parseInt(content);
                return value >= min && value <= max ? null : "请输入" + min + "到" + max + "之间的整数";
            } catch (Exception e) {
                return "请输入整数";
            }
        }

        @Override
        public String getLimitString() {
            return "取值范围" + min + "到" + max;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public int getMaxLength() {
            // Four characters let input such as "-1" or "100" be typed, which the range check then
            // rejects.
            return 4;
        }
    }
}
