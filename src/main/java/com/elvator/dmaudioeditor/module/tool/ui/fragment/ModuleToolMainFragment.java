/*
 * Builds the quick-tools menu and opens the screen for whichever entry is tapped. fillListView
 * fills the caller's list with one command row per tool. Each row is keyed by the same string
 * resource id that supplies its label. onCmdItemClicked later switches on that id, builds the
 * matching tool fragment and pushes it onto the hosting CommonListActivity through enter. The two
 * methods are linked only by these ids, so a tool needs both a row in the list and a case in the
 * switch to be shown and to respond.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.ui.fragment.record.RecordStartFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.AppendEnvironmentFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.AppendEqualizerFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.AppendSoundFieldFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.BatchEditFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ChangeChannelAudioFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ChangeSpeedPitchFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ChangeVoiceNormalFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ChangeVoiceSingleFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.EchoEffectFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.EnvelopeEffectFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ExtractAudioFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.FadeInOutFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.MakeSilentFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.NoiseReductionFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ProjectOnlineAiFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.SeparationFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.SoxEffectFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.TransformAudioFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * Holds no state of its own. Everything it shows and does comes from resource ids and the activity
 * passed to the constructor.
 */
public class ModuleToolMainFragment extends BaseFragment {

    /**
     * The activity goes to BaseFragment. The mActivity used below for label lookup and navigation
     * is inherited rather than declared here.
     */
    public ModuleToolMainFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Appends nineteen rows in display order. The caller owns the list and nothing here clears it,
     * so any entries already in it stay ahead of these.
     */
    @Override
    public void fillListView(List<ListItem> actlist) {
        // Each row uses the string id as its command id and also, resolved through getString, as
        // its visible text. Changing a label in resources changes the text but not how clicks are
        // handled.
        actlist.add(new CmdListItem(R.string.tool_record, mActivity.getString(R.string.tool_record)));
        actlist.add(new CmdListItem(R.string.tool_transform, mActivity.getString(R.string.tool_transform)));
        actlist.add(new CmdListItem(R.string.ai_spark_tts, mActivity.getString(R.string.ai_spark_tts)));
        actlist.add(new CmdListItem(R.string.tool_extract, mActivity.getString(R.string.tool_extract)));
        actlist.add(new CmdListItem(R.string.tool_change_speed_pitch, mActivity.getString(R.string.tool_change_speed_pitch)));
        actlist.add(new CmdListItem(R.string.tool_sox_effect, mActivity.getString(R.string.tool_sox_effect)));
        actlist.add(new CmdListItem(R.string.tool_echo_effect, mActivity.getString(R.string.tool_echo_effect)));
        actlist.add(new CmdListItem(R.string.tool_envelope_effect, mActivity.getString(R.string.tool_envelope_effect)));

        // Blank lines only group the rows in the source; they add no separators to the list.
        actlist.add(new CmdListItem(R.string.tool_change_voice_normal, mActivity.getString(R.string.tool_change_voice_normal)));
        actlist.add(new CmdListItem(R.string.tool_change_voice_single, mActivity.getString(R.string.tool_change_voice_single)));

        actlist.add(new CmdListItem(R.string.tool_append_environment, mActivity.getString(R.string.tool_append_environment)));
        actlist.add(new CmdListItem(R.string.tool_append_sound_field, mActivity.getString(R.string.tool_append_sound_field)));
        actlist.add(new CmdListItem(R.string.tool_append_equalizer, mActivity.getString(R.string.tool_append_equalizer)));

        actlist.add(new CmdListItem(R.string.tool_fade_in_out, mActivity.getString(R.string.tool_fade_in_out)));
        actlist.add(new CmdListItem(R.string.tool_separation, mActivity.getString(R.string.tool_separation)));
        actlist.add(new CmdListItem(R.string.tool_reduce_noise, mActivity.getString(R.string.tool_reduce_noise)));
        actlist.add(new CmdListItem(R.string.tool_change_channel, mActivity.getString(R.string.tool_change_channel)));
        actlist.add(new CmdListItem(R.string.tool_make_silent, mActivity.getString(R.string.tool_make_silent)));
        actlist.add(new CmdListItem(R.string.tool_batch_edit, mActivity.getString(R.string.tool_batch_edit)));

    }

    /**
     * Matching is by cmdStrId, not by row position, so the case order here can differ from the
     * list order. An id with no case falls through the switch and nothing happens.
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.tool_record:
                // The recording screen gets null, the record cache path from FileUtils and -1.
                // Besides the AI entry, it is the only screen here built with more than the
                // activity.
                mActivity.enter(new RecordStartFragment(mActivity, null, FileUtils.getRecordCachePath(), -1));
                break;
            case R.string.tool_transform:
                mActivity.enter(new TransformAudioFragment(mActivity));
                break;
            case R.string.tool_extract:
                mActivity.enter(new ExtractAudioFragment(mActivity));
                break;
            case R.string.tool_change_speed_pitch:
                mActivity.enter(new ChangeSpeedPitchFragment(mActivity));
                break;
            case R.string.tool_sox_effect:
                mActivity.enter(new SoxEffectFragment(mActivity));
                break;
            case R.string.tool_fade_in_out:
                mActivity.enter(new FadeInOutFragment(mActivity));
                break;
            case R.string.tool_change_channel:
                mActivity.enter(new ChangeChannelAudioFragment(mActivity));
                break;
            case R.string.tool_batch_edit:
                mActivity.enter(new BatchEditFragment(mActivity));
                break;
            case R.string.tool_echo_effect:
                mActivity.enter(new EchoEffectFragment(mActivity));
                break;
            case R.string.tool_envelope_effect:
                mActivity.enter(new EnvelopeEffectFragment(mActivity));
                break;
            case R.string.tool_change_voice_normal:
                mActivity.enter(new ChangeVoiceNormalFragment(mActivity));
                break;
            case R.string.tool_change_voice_single:
                mActivity.enter(new ChangeVoiceSingleFragment(mActivity));
                break;
            case R.string.tool_separation:
                mActivity.enter(new SeparationFragment(mActivity));
                break;
            case R.string.tool_reduce_noise:
                mActivity.enter(new NoiseReductionFragment(mActivity));
                break;
            case R.string.tool_make_silent:
                mActivity.enter(new MakeSilentFragment(mActivity));
                break;
            case R.string.tool_append_environment:
                mActivity.enter(new AppendEnvironmentFragment(mActivity));
                break;
            case R.string.tool_append_sound_field:
                mActivity.enter(new AppendSoundFieldFragment(mActivity));
                break;
            case R.string.tool_append_equalizer:
                mActivity.enter(new AppendEqualizerFragment(mActivity));
                break;
            case R.string.ai_spark_tts:
                // In the evaluation build this row is still listed, but tapping it returns without
                // opening anything and without a prompt.
                if (ToolUtil.isEvalVersion()) {
                    return;
                }
                mActivity.enter(new ProjectOnlineAiFragment(mActivity, null));
                break;
        }
    }

    /**
     * Fixed title text for this screen; unlike the row labels, it is not read from resources.
     */
    @Override
    public String getPromptText() {
        return "快速工具";
    }

}
