/*
 * Builds the settings list shown before a recording starts, then launches the recorder with the
 * chosen options. The mode depends on currentLaneIndex. -1 is a new mix recording, which offers
 * sample rate, channel, bitrate and background music. Any other value records onto an existing
 * lane and offers channel, noise reduction, echo cancellation and a switch that plays the other
 * lanes. Sample rate, bitrate, channel and the two processing switches persist in AppConfig, while
 * the ear-return switch, the background file and lane playback live only in fields. Bus events
 * bring back the chosen background file, the finished recording and headset changes.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.record;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.broadcast.PhoneEarPhoneReceiver;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderNewActivity;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.events.PhoneEarHeadSetEvent;
import com.elvator.dmaudioeditor.rx.events.RecordBgFileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordFinishEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

public class RecordStartFragment extends AEFragment {
    /**
     * The stored settings are positions in these label arrays. Sample rate and bitrate store the
     * index itself, while channel stores a 1-based value, so stored 1 maps to channels[0] and 2
     * maps to channels[1].
     */
    public static final String[] sampleRateInHzs = {"96000Hz", "48000Hz", "44100Hz", "32000Hz", "22050Hz", "16000Hz", "11025Hz", "8000Hz"};
    public static final String[] bits = {"320Kbps", "256Kbps", "192Kbps", "128Kbps", "96Kbps", "64Kbps"};
    public static final String[] channels = {"单声道", "立体声"};

    /**
     * Preference keys for the persisted settings; the sample rate and bit keys hold indices into
     * sampleRateInHzs and bits.
     */
    private static final Preferences.Key<Boolean> _recordProcess = PreferencesKeys.booleanKey("record_process");
    private static final Preferences.Key<Boolean> _recordEchoCancel = PreferencesKeys.booleanKey("record_echo_cancel");
    private static final Preferences.Key<Integer> _recordSampleRateHz = PreferencesKeys.intKey("record_sample_rate_hz");
    private static final Preferences.Key<Integer> _recordBit = PreferencesKeys.intKey("record_bit");
    private static final Preferences.Key<Integer> _recordChannel = PreferencesKeys.intKey("record_channel");

    /**
     * The background music picked through the file selector. It is passed to the recorder only
     * while the file still exists.
     */
    private File currentBgFile;
    private String recordPath;
    /**
     * The ear-return switch. It can only be turned on while a headset is reported, and it is
     * forced off at start when there is no headset.
     */
    private boolean echo;
    private boolean record_with_lane;   // 是否带音轨一起录音，目前仅在音轨录音的时候使用
    private boolean enableProcess; // 是否降噪
    private boolean enableEchoCancel; // 是否回声消除
    /**
     * Selects both the list layout and which recorder activity is launched.
     */
    private int currentLaneIndex = -1; //当前轨道index
    private final PhoneEarPhoneReceiver phoneEarPhoneReceiver;

    /**
     * @param activity         上下文
     * @param callback         回调
     * @param recordPath       录音文件存放位置
     * @param currentLaneIndex 当前轨道index，-1=新混音录音
     */
    public RecordStartFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler callback, String recordPath, int currentLaneIndex) {
        super(activity, callback);
        this.recordPath = recordPath;
        this.echo = false;
        // Lane playback and both processing switches take the headset state at construction. When
        // the headset is later unplugged, rxBusEvent resets lane playback and ear-return but
        // leaves the processing switches as they are.
        this.record_with_lane = AEApplication.getInstance().isHeadsetOn(); // 如果插入了耳机，则默认带音轨进行录音
        if (AEApplication.getInstance().isHeadsetOn()) {
            // 如果插入了耳机,则默认不需要开启降噪和回声消除
            this.enableProcess = false;
            this.enableEchoCancel = false;
        } else {
            // 如果没有插入耳机,则读取默认配置,
            this.enableProcess = AppConfig.getInstance().getValue(_recordProcess, true);
            this.enableEchoCancel = AppConfig.getInstance().getValue(_recordEchoCancel, true);
        }
        // Registered once per instance and released in onLeave, which is reached from back and
        // isBackConfirm.
        this.phoneEarPhoneReceiver = PhoneEarPhoneReceiver.registerReceiver(getBaseActivity());
        this.currentLaneIndex = currentLaneIndex;
        // For lane recording, the stored sample rate and bit indices are overwritten. With the
        // arrays above, index 2 reads 44100Hz and index 0 reads 320Kbps. Because the values are
        // persisted, a later mix recording screen also starts from them.
        if (currentLaneIndex != -1) {
            // 音轨录音，设置主音轨采样率=2，位数=0，即44100，320Kbps
            AppConfig.getInstance().setValue(_recordSampleRateHz, 2);
            AppConfig.getInstance().setValue(_recordBit, 0);
        }
    }

    /**
     * Convenience constructor that records into the path from FileUtils.getRecordCachePath().
     */
    public RecordStartFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler callback, int currentLaneIndex) {
        this(activity, callback, FileUtils.getRecordCachePath(), currentLaneIndex);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to the three bus events handled in rxBusEvent.
        addObservable(RecordBgFileSelectEvents.class);
        addObservable(RecordFinishEvent.class);
        addObservable(PhoneEarHeadSetEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof RecordBgFileSelectEvents) {
            RecordBgFileSelectEvents events = (RecordBgFileSelectEvents) event;
            // The event path is wrapped in a File. The list shows the file name only if the file
            // exists; otherwise the description is cleared to null.
            this.currentBgFile = new File(events.getFilePath());
            updateItem(R.string.record_setting_bg_music, !currentBgFile.exists() ? null : currentBgFile.getName(), true);
            // 重置文件选择用途
            AEApplication.getInstance().setSelectFileUseType(0);
        } else if (event instanceof RecordFinishEvent) {
            Fusion.syncForceTTS("录音文件已保存！");
            // back() also runs onLeave, so the headset receiver is released after a finished
            // recording.
            back();
        } else if (event instanceof PhoneEarHeadSetEvent) {
            PhoneEarHeadSetEvent restore = (PhoneEarHeadSetEvent) event;
            // State 0 is treated as an unplugged headset; any other state changes nothing here.
            if (restore.getState() == 0) {
                // 如果拔出耳机，需要将是否携带音轨和开启耳返状态，都恢复到初始状态
                this.echo = false;
                //切换为默认状态
                this.record_with_lane = false;
                updateItem(R.string.record_setting_echo, "已关闭");
                updateItem(R.string.record_setting_bg_with_line, "已关闭");
            }
        }
    }

    /**
     * @param result 实体结果集
     */
    @Override
    public void fillListView(List<ListItem> result) {
        // Stored defaults are sample rate index 2, channel 2 and bit index 0, so with the defaults
        // a mix screen shows sampleRateInHzs[2], channels[1] and bits[0].
        int sampleRateHzIndex = AppConfig.getInstance().getValue(_recordSampleRateHz, 2);
        int channel = AppConfig.getInstance().getValue(_recordChannel, 2);
        int bit = AppConfig.getInstance().getValue(_recordBit, 0);
        AEApplication.getInstance().isHeadsetOn();
        if (this.currentLaneIndex == -1) {
            // 混音录音，才显示采样率，位数
            result.add(new CmdListItem(R.string.record_setting_rate, mActivity.getString(R.string.record_setting_rate), sampleRateInHzs[sampleRateHzIndex]));
            result.add(new CmdListItem(R.string.record_setting_channel, mActivity.getString(R.string.record_setting_channel), channels[channel - 1]));
            result.add(new CmdListItem(R.string.record_setting_btl, mActivity.getString(R.string.record_setting_btl), bits[bit]));
        } else {
            // 音轨录音，只显示声道、降噪、回声消除
            result.add(new CmdListItem(R.string.record_setting_channel, mActivity.getString(R.string.record_setting_channel), channels[channel - 1]));
            result.add(new CmdListItem(R.string.record_setting_process, mActivity.getString(R.string.record_setting_process), this.enableProcess ? "已开启" : "已关闭"));
            result.add(new CmdListItem(R.string.record_setting_echo_cancel, mActivity.getString(R.string.record_setting_echo_cancel), this.enableEchoCancel ? "已开启" : "已关闭"));
        }
        // Exactly one of lane playback or background music is offered, chosen by the same lane
        // index test as the branch above.
        if (this.currentLaneIndex != -1) {
            // 如果是音轨录音的话（也就是有销息定位的轨道信息时）,增加携带音轨信息的开关
            result.add(new CmdListItem(R.string.record_setting_bg_with_line, mActivity.getString(R.string.record_setting_bg_with_line), this.record_with_lane ? "已开启" : "已关闭", "开启后，录音时会自动播放其他轨道声音。"));
        } else {
            // 如果是音轨录音，则不显示背景音乐配置，因为音轨录音，不能添加背景音乐
            result.add(new CmdListItem(R.string.record_setting_bg_music, mActivity.getString(R.string.record_setting_bg_music), (this.currentBgFile != null && this.currentBgFile.exists()) ? this.currentBgFile.getName() : null));
        }
        // The start item is always appended last, after every setting.
        result.add(new CmdListItem(R.string.project_recording_began, mActivity.getString(R.string.project_recording_began)));

    }

    // 条目点击回调
    @Override
    public void onCmdItemClicked(CmdListItem aItem) {
        switch (aItem.cmdStrId) {
            case R.string.project_recording_began: {
                //录音按钮点击
                if (!AEApplication.getInstance().isHeadsetOn()) {
                    // 如果未插入耳机，则默认关闭耳返
                    echo = false;
                }
                // Mix recording opens RecorderNewActivity and lane recording opens
                // RecorderActivity, with the same argument list. The background path is null when
                // no file was chosen or the file no longer exists.
                if (this.currentLaneIndex == -1) {
                    RecorderNewActivity.enter(mActivity, recordPath, echo, (currentBgFile == null || !currentBgFile.exists()) ? null : currentBgFile.getAbsolutePath(), currentLaneIndex, record_with_lane);
                } else {
                    RecorderActivity.enter(mActivity, recordPath, echo, (currentBgFile == null || !currentBgFile.exists()) ? null : currentBgFile.getAbsolutePath(), currentLaneIndex, record_with_lane);
                }
                break;
            }
            case R.string.record_setting_bg_with_line: {
                //录音时是否携带音轨
                boolean isHeadsetOn = AEApplication.getInstance().isHeadsetOn();
                // The headset check only blocks turning the switch on; turning it off always
                // succeeds, even without a headset.
                if (!record_with_lane && !isHeadsetOn) {
                    ToolUtil.syncPrompt("此功能需要插入耳机才可以开启，请检查是否已经插入耳机");
                    return;
                }
                this.record_with_lane = !record_with_lane;
                Fusion.syncForceTTS(this.record_with_lane ? "已开启" : "已关闭");
                // 更新列表显示
                aItem.cmdDes = !this.record_with_lane ? "已关闭" : "已开启";
                refreshModel();
                break;
            }
            case R.string.record_setting_echo: {
                //耳返按钮点击
                boolean isHeadsetOn = AEApplication.getInstance().isHeadsetOn();
                // As with lane playback, a missing headset only blocks enabling ear-return, never
                // disabling it.
                if (!this.echo && !isHeadsetOn) {
                    ToolUtil.syncPrompt("耳返功能无法开启，请检查是否已经插入耳机");
                    return;
                }
                this.echo = !echo;
                // 更新列表项显示
                aItem.cmdDes = !this.echo ? "已关闭" : "已开启";
                Fusion.syncForceTTS(this.echo ? "耳返已开启" : "耳返已关闭");
                refreshModel();
                break;
            }
            case R.string.record_setting_bg_music: {
                //背景音乐设置界面，文件选择用途设为背景音乐
                AEApplication.getInstance().setSelectFileUseType(1);
                ToolUtil.intentActivity(mActivity, FileSelectorActivity.class);
                break;
            }
            case R.string.record_setting_rate: {
                //采样率设置界面
                mActivity.enter(new StringCommonFragment(mActivity, aSelItemLst -> {
                    BaseListItem selItem = (BaseListItem) aSelItemLst;
                    AppConfig.getInstance().setValue(_recordSampleRateHz, ((Integer) selItem.getEntity()).intValue());
                    mActivity.back();
                }, sampleRateInHzs, aItem.cmdStr + "选择界面"));
                break;
            }
            case R.string.record_setting_btl: {
                //位数设置界面
                mActivity.enter(new StringCommonFragment(mActivity, aSelItemLst -> {
                    BaseListItem selItem = (BaseListItem) aSelItemLst;
                    AppConfig.getInstance().setValue(_recordBit, ((Integer) selItem.getEntity()).intValue());
                    mActivity.back();
                }, bits, aItem.cmdStr + "选择界面"));
                break;
            }
            case R.string.record_setting_channel: {
                //声道设置
                int channel = AppConfig.getInstance().getValue(_recordChannel, 2) == 1 ? 2 : 1;
                updateItem(R.string.record_setting_channel, channels[channel - 1]);
                Fusion.syncForceTTS("已切换为" + channels[channel - 1]);
                AppConfig.getInstance().setValue(_recordChannel, channel);
                break;
            }
            case R.string.record_setting_process: {
                //背景降噪
                enableProcess = !enableProcess;
                aItem.cmdDes = !enableProcess ? "已关闭" : "已开启";
                Fusion.syncForceTTS(enableProcess ? "降噪已开启" : "降噪已关闭");
                // 记录降噪开关
                AppConfig.getInstance().setValue(_recordProcess, enableProcess);
                refreshModel();
                break;
            }
            case R.string.record_setting_echo_cancel: {
                //回声消除
                enableEchoCancel = !enableEchoCancel;
                aItem.cmdDes = !enableEchoCancel ? "已关闭" : "已开启";
                Fusion.syncForceTTS(enableEchoCancel ? "回声消除已开启" : "回声消除已关闭");
                // 记录回声消除开关
                AppConfig.getInstance().setValue(_recordEchoCancel, enableEchoCancel);
                refreshModel();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shared cleanup for both exit paths. It clears the file selection use type and unregisters
     * the receiver created in the constructor.
     */
    private void onLeave() {
        AEApplication.getInstance().setSelectFileUseType(0);
        // 解注册
        PhoneEarPhoneReceiver.unregisterReceiver(getBaseActivity(), this.phoneEarPhoneReceiver);
    }

    @Override
    public boolean isBackConfirm() {
        // Cleanup runs before the parent decides, whatever value the parent returns.
        onLeave();
        return super.isBackConfirm();
    }

    @Override
    public void back() {
        onLeave();
        super.back();
    }

    @Override
    public String getPromptText() {
        // The text this screen supplies as its prompt.
        return "开始录音界面";
    }
}
