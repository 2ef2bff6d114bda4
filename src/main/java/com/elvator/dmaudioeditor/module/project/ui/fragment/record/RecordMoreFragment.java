/*
 * Options screen shown after a recording is made: it offers echo and sox effects, an export
 * folder, renaming, a preview, a save format, re-recording and finishing. Effect and folder
 * choices open other screens whose results come back asynchronously as RxBus events, subscribed in
 * initUIConfig and handled in rxBusEvent. Finishing either keeps the file as it is, when the
 * target path equals the source, or converts it to the chosen format with
 * HAEAudioExpansion.transformAudio. It then posts a RecordFinishEvent, records the export and
 * closes the activity. The save format and the lane-preview toggle are kept in AppConfig
 * preferences, so they carry over to later instances.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.record;

import android.text.TextUtils;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAEPlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.RecorderNewActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.EchoEffectFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.SoxEffectFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordEffectEvent;
import com.elvator.dmaudioeditor.rx.events.RecordFinishEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAEAudioExpansion;
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack;

import java.io.File;
import java.util.List;

public class RecordMoreFragment extends BaseFragment {

    /**
     * Path of the recording; effect results are renamed onto it, and re-recording writes to the
     * same path.
     */
    private final String filePath;
    /**
     * Base name without extension, taken from the file in formatFile; stays null if the file was
     * missing at construction, which hides the rename row.
     */
    private String fileName = null;
    /**
     * Set only after an effect result has replaced the recording; drives the descriptions of the
     * two effect rows.
     */
    private boolean soxEffect = false, echoEffect = false;
    /**
     * Starts as the recording's parent directory and is replaced by a folder chosen in
     * FileSelectorActivity.
     */
    private String exportFolder;
    /**
     * Recording length, cast to int for the rename row's time string and passed unchanged in
     * RecordFinishEvent.
     */
    private final long duration;
    /**
     * Non-null only once beginFormat has run; onBackPressed uses its showing state to detect a
     * conversion in progress.
     */
    private LoadingDialog formatLoadingDialog;
    /**
     * Forwarded to the recorder on re-record, and forced to false there when no headset is
     * connected.
     */
    private boolean echo;
    private String bgFilePath = null;
    /**
     * -1 means the recording is not tied to a lane: the lane-preview row is hidden and
     * re-recording uses RecorderNewActivity.
     */
    private int recordWithLaneIndex = -1;
    private boolean recordWithLane = false;

    public RecordMoreFragment(CommonListActivity activity, String filePath, long duration, boolean echo, String bgFilePath, int recordWithLaneIndex, boolean recordWithLane) {
        super(activity);
        this.filePath = filePath;
        formatFile();
        this.duration = duration;
        this.echo = echo;
        this.bgFilePath = bgFilePath;
        this.recordWithLaneIndex = recordWithLaneIndex;
        this.recordWithLane = recordWithLane;
    }

    /**
     * Splits the path at the last dot, e.g. "/a/b/rec.1.wav" gives folder "/a/b" and name "rec.1";
     * it runs before the other constructor fields are set but reads only filePath.
     */
    private void formatFile() {
        File file = new File(filePath);
        if (file.exists()) {
            exportFolder = file.getParent();
            fileName = file.getName();
            if (fileName.indexOf('.') != -1) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
        }
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();

        // Registers both event types so they are delivered to rxBusEvent.
        addObservable(FileSelectEvents.class);
        addObservable(RecordEffectEvent.class);

        // Defaults to on when the preference has never been stored.
        play_with_other_lane = AppConfig.getInstance().getValue(PreferencesKeys.booleanKey(PLAY_WITH_OTHER_LANE), true);
    }

    @Override
    public void rxBusEvent(Object e) {
        if (e instanceof FileSelectEvents) {
            FileSelectEvents event = (FileSelectEvents) e;
            // This local shadows the recording path field for the rest of this branch.
            final String filePath = event.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            final File folder = new File(filePath);
            if (!folder.exists()) return;
            // 2: folder selection mode
            if (event.getType() == 2) {
                // Only an existing directory is accepted; 2 is the same mode passed to
                // FileSelectorActivity from the export folder row.
                if (!folder.isDirectory()) {
                    return;
                }
                exportFolder = folder.getAbsolutePath();
                updateItem(R.string.export_folder, exportFolder, true);
            }
        } else if (e instanceof RecordEffectEvent) {
            RecordEffectEvent event = (RecordEffectEvent) e;
            // The tag tells which effect produced the file; events without one are ignored.
            ProjectExportType exportType = event.getTag();
            if (exportType == null) return;
            File resFile = new File(event.getFilePath());
            if (!resFile.exists()) {
                ToolUtil.syncForcePrompt("添加失败，文件不存在");
                return;
            }
            File distFile = new File(filePath);
            if (!distFile.exists()) {
                ToolUtil.syncForcePrompt("添加失败，文件不存在");
                return;
            }
            // The effect output takes the recording's place at filePath, so later preview, effects
            // and conversion all use the processed audio.
            if (!resFile.renameTo(distFile)) {
                ToolUtil.syncForcePrompt("添加失败，文件重命名失败");
                return;
            }
            ToolUtil.syncForcePrompt("添加成功");
            if (exportType == ProjectExportType.SOXEFFECT) {
                soxEffect = true;
                updateItem(R.string.tool_sox_effect, "已添加");
            } else if (exportType == ProjectExportType.ECHOEFFECT) {
                echoEffect = true;
                updateItem(R.string.tool_echo_effect, "已添加");
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Stored index into save_suffixes, 0 (MP3) when unset.
        int suffixPosition = AppConfig.getInstance().getValue(PreferencesKeys.intKey(RECORD_SAVE_FORMAT), 0);
        list.add(new CmdListItem(R.string.tool_echo_effect, mActivity.getString(R.string.tool_echo_effect), echoEffect ? "已添加" : "未添加，点击添加回声效果"));
        list.add(new CmdListItem(R.string.tool_sox_effect, mActivity.getString(R.string.tool_sox_effect), soxEffect ? "已添加" : "未添加，点击添加混响效果"));
        list.add(new CmdListItem(R.string.export_folder, "保存路径", exportFolder));
        if (!Fusion.isEmpty(fileName)) {
            list.add(new CmdListItem(R.string.record_name, fileName, Util.getDurationTimeString((int) duration), "点击重命名"));
        }
        list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        // The lane-preview toggle is offered only when the recording belongs to a lane.
        if (recordWithLaneIndex != -1) {
            list.add(new CmdListItem(R.string.play_with_other_lane, mActivity.getString(R.string.play_with_other_lane), play_with_other_lane ? "已开启" : "已关闭", "开启后，试听时会自动播放其他轨道声音"));
        }
        list.add(new CmdListItem(R.string.record_save_suffix, mActivity.getString(R.string.record_save_suffix), save_suffixes[suffixPosition]));
        list.add(new CmdListItem(R.string.record_re, mActivity.getString(R.string.record_re)));
        list.add(new CmdListItem(R.string.record_finish, mActivity.getString(R.string.record_finish)));
    }

    public static final String RECORD_SAVE_FORMAT = "record_save_format";
    /**
     * Array order defines the stored preference index; beginFormat lowercases the chosen entry to
     * form the file extension.
     */
    public static final String[] save_suffixes = new String[]{"MP3", "WAV", "FLAC"};
    public static final String PLAY_WITH_OTHER_LANE = "play_with_other_lane";
    /**
     * Loaded from preferences in initUIConfig and written back each time the row is toggled.
     */
    boolean play_with_other_lane;

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.export_folder: {
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
            }
            case R.string.play_with_other_lane: {
                // The new value is spoken, shown on the row and persisted, so later screens start
                // with the same choice.
                play_with_other_lane = !play_with_other_lane;
                Fusion.syncForceTTS(play_with_other_lane ? "已开启" : "已关闭");
                item.cmdDes = !play_with_other_lane ? "已关闭" : "已开启";
                AppConfig.getInstance().setValue(PreferencesKeys.booleanKey(PLAY_WITH_OTHER_LANE), play_with_other_lane);
                refreshModel();
                break;
            }
            case R.string.record_finish: {
                beginFormat();
                break;
            }
            case R.string.record_name: {
                File oriFile = new File(filePath);
                // Input is required and capped at 20 characters; the accepted text becomes the
                // base name used when finishing, without renaming the file now.
                InputDialog.openInput(this, "请输入录音文件名称", "", 1,
                        new Validator() {
                            @Override
                            public String isValid(String value) {
                                if (Fusion.isEmpty(value)) {
                                    return "输入内容不可为空!";
                                }
                                if (value.length() > 20) {
                                    return "最多可输入20个字符";
                                }
                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return "输入内容不可为空，最多可输入20个字符";
                            }

                            @Override
                            public int getMaxLength() {
                                return 20;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }
                        }
                        , content -> {
                            // Only the in-memory name and row label change; beginFormat builds the
                            // output name from it.
                            fileName = content;
                            item.cmdStr = content;
                            refreshModel();
                        });

                break;
            }
            case R.string.record_play: {
                File file = new File(filePath);
                if (!file.exists()) {
                    Fusion.syncForceTTS("录音文件不存在或未保存成功！");
                } else {

                    // The mixed preview needs both a lane index and the toggle on; if the SDK
                    // preview setup fails, the user stays here.
                    if (recordWithLaneIndex != -1 && play_with_other_lane) {
                        if (HAEAudioManager.getInstance().initPreviewWithRecordAndOtherLanes(recordWithLaneIndex, filePath)) {
                            HAEPlayUiActivity.intentActivity(mActivity);
                        } else {
                            Fusion.syncForceTTS("试听设置失败，请重试");
                        }
                    } else {
                        PlayUiActivity.intentActivity(mActivity, file.getName(), filePath, 0);
                    }
                }
                break;
            }
            case R.string.record_re: {
                File oriFile = new File(filePath);
                if (oriFile.exists()) {
                    // The old recording is removed first because the recorder reuses the same
                    // path.
                    oriFile.delete();
                }
                // 判断耳机不在线时，不可开启
                if (!AEApplication.getInstance().isHeadsetOn()) {
                    echo = false;
                }
                // Both recorders get identical arguments; the lane index only picks which one, and
                // this activity then finishes.
                if (recordWithLaneIndex == -1) {
                    RecorderNewActivity.enter(mActivity, filePath, echo, bgFilePath, recordWithLaneIndex, recordWithLane);
                } else {
                    RecorderActivity.enter(mActivity, filePath, echo, bgFilePath, recordWithLaneIndex, recordWithLane);
                }
                mActivity.finish();
                break;
            }
            case R.string.record_save_suffix: {
                mActivity.enter(new StringCommonFragment(mActivity, object -> {
                    // The selected entity is the index into save_suffixes, which is stored and
                    // shown on the row.
                    int position = (int) ((BaseListItem<Integer>) object).getEntity();
                    AppConfig.getInstance().setValue(PreferencesKeys.intKey(RECORD_SAVE_FORMAT), position);
                    mActivity.back();
                    updateItem(R.string.record_save_suffix, save_suffixes[position]);
                }, save_suffixes, item.cmdStr + "选择界面"));
                break;
            }
            case R.string.tool_echo_effect: {
                // Both effect screens get the source path and name; their result returns here as a
                // RecordEffectEvent.
                mActivity.enter(new EchoEffectFragment(mActivity, filePath, fileName, 1));
                break;
            }
            case R.string.tool_sox_effect: {
                mActivity.enter(new SoxEffectFragment(mActivity, filePath, fileName, 1));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Last progress value shown in the dialog; reset to 0 at the start of each conversion.
     */
    private int lastExportProgress;

    private void beginFormat() {
        int selectSuffixPos = AppConfig.getInstance().getValue(PreferencesKeys.intKey(RECORD_SAVE_FORMAT), 0);
        String toSaveSuffix = save_suffixes[selectSuffixPos].toLowerCase();
        // For example, fileName "rec" with MP3 chosen and folder "/a" gives savePath "/a/rec.mp3".
        String finalFilePath = fileName + "." + toSaveSuffix;
        String savePath = exportFolder + File.separator + finalFilePath;
        // 保存路径与原始文件相同 则关闭页面
        if (filePath.equals(savePath)) {
            // No conversion is needed, so the existing file is announced, indexed in the gallery,
            // posted and recorded as an export.
            ToolUtil.syncForcePrompt("保存成功！");
            FileUtils.updateGallery(mActivity, savePath);
            RxBus.getInstance().post(RecordFinishEvent.class, new RecordFinishEvent(filePath, duration));
            ProjectExportService.insertExport(ProjectExportType.RECORD, new File(filePath), null);
            mActivity.finish();
            return;
        }
        String name = new File(filePath).getName();
        if (name.indexOf('.') != -1) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        // When the base name is unchanged but the folder or format differs, the output gets a
        // prefix, e.g. "rec.wav" with MP3 chosen becomes "录音_rec.mp3".
        if (name.equals(fileName)) {
            fileName = "录音_" + name;
        }
        String outAudioPath = exportFolder + File.separator + fileName + "." + toSaveSuffix;
        lastExportProgress = 0;
        formatLoadingDialog = new LoadingDialog(mActivity, true);
        formatLoadingDialog.show();
        // The conversion runs asynchronously; the outcome arrives through the callbacks below.
        HAEAudioExpansion.getInstance().transformAudio(mActivity, filePath, outAudioPath, new OnTransformCallBack() {
            @Override
            public void onProgress(int progress) {
                // Throttles updates to jumps of more than 5 points: starting from 0, 6 is shown,
                // 11 is skipped and 12 is shown; runOnUiThread keeps dialog changes on the UI
                // thread.
                if (progress - lastExportProgress > 5) {
                    mActivity.runOnUiThread(() -> formatLoadingDialog.setProgress("已转换：" + progress + "%"));
                    lastExportProgress = progress;
                }
            }

            @Override
            public void onFail(int error, String outPutPath) {
                // On failure or cancel the source file stays and the screen remains open, so the
                // user can try again.
                formatLoadingDialog.cancel();
                Fusion.syncForceTTS("转换失败！");
            }

            @Override
            public void onSuccess(String outPutPath) {
                formatLoadingDialog.cancel();
                Fusion.syncForceTTS("转换成功！");
                // The source is deleted only after a successful conversion, and the event carries
                // the output path.
                FileUtils.deleteFile(filePath);
                RxBus.getInstance().post(RecordFinishEvent.class, new RecordFinishEvent(outPutPath, duration));
                FileUtils.updateGallery(mActivity, outAudioPath);
                ProjectExportService.insertExport(ProjectExportType.RECORD, new File(outAudioPath), null);
                mActivity.finish();
            }

            @Override
            public void onCancel() {
                formatLoadingDialog.cancel();
                Fusion.syncForceTTS("转换已取消！");
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // While a conversion dialog is showing, back asks for confirmation; a confirmed answer
        // cancels the transform and goes back a level.
        if (formatLoadingDialog != null && formatLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行转换任务，是否强制结束？", result -> {
                if (result) {
                    HAEAudioExpansion.getInstance().cancelTransformAudio();
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            // The press is consumed even if the user declines, so the conversion keeps running.
            return true;
        }
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    public String getPromptText() {
        return "录音文件操作界面";
    }
}
