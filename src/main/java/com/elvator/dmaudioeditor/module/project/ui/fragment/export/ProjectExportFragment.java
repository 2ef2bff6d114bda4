/*
 * Exports the open audio project from an accessible list screen: rows set the output folder, file
 * name, artist, format and sample rate, toggle playback, show an optional time range, and pick
 * which tracks to export. On confirm, an RxJava observable starts on an io scheduler and exports
 * the selected ids one after another. An id of -1 exports the whole mix; any other id exports one
 * lane or one mix group through a freshly created editor. Each SDK finish or fail callback moves a
 * shared index forward and starts the next id, while shared counters, the file list and the last
 * error message carry results to the subscriber's onCompleted. When an artist is set, the new
 * files are then re-muxed in turn with FFmpeg to add artist and title tags, through the
 * FFmpegCmdCallback methods, before they are registered and the screen goes back. A nested
 * fragment lets the user toggle which ids are exported.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.export;

import android.text.TextUtils;
import android.util.Log;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.bean.HAEAudioItem;
import com.elvator.dmaudioeditor.bean.MixAudioLaneItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.PlayState;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.ProjectPlayStateEvent;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.HAETimeLine;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.asset.HAEAsset;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioProperty;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 导出界面 - 支持多分轨导出和总混音导出
 */
public class ProjectExportFragment extends BaseFragment implements
        FFmpegCmdCallback {

    /**
     * Parallel to audio_format_params and indexed by format_position; the lower-cased name also
     * serves as the file extension and as the FFmpeg container name for the metadata pass.
     */
    private static final String[] audio_format_items = { "MP3", "WAV", "FLAC" };
    /**
     * Passed unchanged to HAEAudioProperty.setEncodeFormat for the same position as the name
     * above, so both arrays must keep the same length and order.
     */
    private static final int[] audio_format_params = { 86017, 65536, 86028 };

    /**
     * Parallel to audio_rate_params; the label is shown in the list, and the number at the same
     * index is the rate handed to the encoder.
     */
    private static final String[] audio_rate_items = { "44100Hz", "48000Hz" };
    private static final int[] audio_rate_params = { 44100, 48000 };

    /**
     * Both positions index the arrays above and are set from the entity of the row picked in
     * StringCommonFragment, so they start at the first entry.
     */
    private int format_position = 0;
    private int rate_position = 0;
    private String export_name = null;
    private String export_artist = null;
    private String exportFolder = null;
    /**
     * Holds -1 for the whole mix, and otherwise lane indexes or mix item ids matched the way
     * exportSingleTrack matches them; the track selection screen replaces the whole set.
     */
    private Set<Long> selectedTrackIds = new HashSet<>();
    /**
     * Non-null and showing only while an export runs; onResume and onBackPressedDialog both use it
     * to tell whether a job is in progress.
     */
    private LoadingDialog exportLoadingDialog;

    /**
     * When set, the selection is locked to this one id: the name row is relabelled, the track row
     * shows its name and cannot be changed.
     */
    private Long fixedTrackId = null;
    private Long exportStartTime = null; // 导出开始时间（毫秒），null表示从头开始
    private Long exportEndTime = null; // 导出结束时间（毫秒），null表示到结尾

    /**
     * Default entry point: exports the whole mix of the full project, with name, folder and artist
     * taken from the manager, the file helpers and saved config.
     */
    public ProjectExportFragment(CommonListActivity context) {
        super(context);
        export_name = HAEAudioManager.getInstance().getProjectName();
        exportFolder = FileUtils.getExportFileFolder();
        export_artist = AppConfig.getInstance().getExportArtist();
        selectedTrackIds.add(-1L);
    }

    /**
     * Both bounds are set together, so every export copies only assets overlapping this range and
     * every file name gains a start-end suffix.
     */
    public ProjectExportFragment(CommonListActivity context,
            long startTimeMs, long endTimeMs) {
        super(context);
        export_name = HAEAudioManager.getInstance().getProjectName();
        exportFolder = FileUtils.getExportFileFolder();
        export_artist = AppConfig.getInstance().getExportArtist();
        this.exportStartTime = startTimeMs;
        this.exportEndTime = endTimeMs;

        selectedTrackIds.add(-1L);
    }

    /**
     * Single-track mode; the trackName argument is not stored, and the displayed name is looked up
     * again in getCurrentTrackName.
     */
    public ProjectExportFragment(CommonListActivity context, long trackId, String trackName) {
        super(context);
        export_name = HAEAudioManager.getInstance().getProjectName();
        exportFolder = FileUtils.getExportFileFolder();
        export_artist = AppConfig.getInstance().getExportArtist();
        this.fixedTrackId = trackId;

        // Leaves only the given id in the set, so the whole mix is not exported in this mode.
        selectedTrackIds.clear();
        selectedTrackIds.add(trackId);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();

        // Both event types then arrive in rxBusEvent: play state changes refresh the play row, and
        // file selections update the folder.
        addObservable(ProjectPlayStateEvent.class);
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object obj) {
        if (obj instanceof ProjectPlayStateEvent) {
            ProjectPlayStateEvent evt = (ProjectPlayStateEvent) obj;
            if (evt.getState() != null) {
                updateItem(R.string.export_play, getPlayStateDesc(evt.getState()));
            }
        } else if (obj instanceof FileSelectEvents) {
            FileSelectEvents evt = (FileSelectEvents) obj;
            String path = evt.getFilePath();

            // Empty paths and paths that no longer exist are ignored, so the folder keeps its
            // previous value.
            if (TextUtils.isEmpty(path)) {
                return;
            }

            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            // 2 = folder selection
            if (evt.getType() == 2) {
                if (!file.isDirectory()) {
                    return;
                }

                // The assignment inside the call both stores the folder used for later target
                // paths and shows it in the row.
                updateItem(R.string.export_folder, exportFolder = file.getAbsolutePath(), true);
            }
        }
    }

    /**
     * Null maps to the start prompt, STOP, ERROR and FINISH have their own texts, and any other
     * state is described as playing.
     */
    private String getPlayStateDesc(PlayState state) {
        if (state == null) {
            return "点击播放";
        }
        switch (state) {
            case STOP:
                return "已暂停，点击继续播放";
            case ERROR:
                return "播放出错";
            case FINISH:
                return "播放已结束，点击继续播放";
            default:
                return "正在播放，点击暂停";
        }
    }

    @Override
    public String getPromptText() {
        return "导出预览界面";
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // Every row's id is a string resource id, and onCmdItemClicked switches on that id to pick
        // the action.
        items.add(new CmdListItem(R.string.export_play,
                mActivity.getString(R.string.export_play),
                getPlayStateDesc(HAEAudioManager.getInstance().getPlayState())));
        items.add(new CmdListItem(R.string.export_folder,
                mActivity.getString(R.string.export_folder),
                exportFolder));
        items.add(new CmdListItem(R.string.export_name,
                fixedTrackId != null ? "文件名" : mActivity.getString(R.string.export_name),
                export_name + "，点击可修改"));

        // An empty or unset artist shows the not-set prompt; the same text rule is reused when the
        // artist is edited.
        String artistDisplay = Fusion.isEmpty(export_artist) ? "未设置，点击可修改" : export_artist
                + "，点击可修改";
        items.add(new CmdListItem(R.string.export_artist,
                mActivity.getString(R.string.export_artist), artistDisplay));

        // Shown only when both bounds exist; its R.string.remark id falls to the default branch in
        // onCmdItemClicked, so tapping it does nothing.
        if (exportStartTime != null && exportEndTime != null) {
            String timeRange = TimeUtil.formatTimeTaskForMs(exportStartTime) + " - "
                    + TimeUtil.formatTimeTaskForMs(exportEndTime);
            items.add(new CmdListItem(R.string.remark, "导出时间范围", timeRange));
        }

        // Outside single-track mode the row summarises the selection; in that mode it shows the
        // fixed track's name instead.
        if (fixedTrackId == null) {
            items.add(new CmdListItem(R.string.export_track_type,
                    mActivity.getString(R.string.export_track_type),
                    getTrackTypeDescription()));
        } else {
            String trackName = getCurrentTrackName();
            items.add(new CmdListItem(R.string.export_track_type,
                    mActivity.getString(R.string.export_track_type),
                    trackName + "（当前轨道）"));
        }
        items.add(new CmdListItem(R.string.export_format,
                mActivity.getString(R.string.export_format),
                audio_format_items[format_position]));
        items.add(new CmdListItem(R.string.export_rate,
                mActivity.getString(R.string.export_rate),
                audio_rate_items[rate_position]));
        items.add(new CmdListItem(R.string.confirm, "确认导出"));
    }

    /**
     * Scans the lanes the same way exportSingleTrack does: the lane index for audio items, or the
     * item index when there is no lane, and the id for mix items. If nothing matches, it falls
     * back to a label built from the raw id.
     */
    private String getCurrentTrackName() {
        if (fixedTrackId == null)
            return "";

        for (BaseListItem item : HAEAudioManager.getInstance().transformAllLanes()) {
            if (item instanceof HAEAudioItem) {
                HAEAudioItem audioItem = (HAEAudioItem) item;
                long trackId = audioItem.getHaeAudioLane() != null
                        ? audioItem.getHaeAudioLane().getIndex()
                        : audioItem.getIndex();
                if (trackId == fixedTrackId.longValue()) {
                    return audioItem.getItem();
                }
            } else if (item instanceof MixAudioLaneItem) {
                MixAudioLaneItem mixItem = (MixAudioLaneItem) item;
                if (mixItem.getId() == fixedTrackId.longValue()) {
                    return mixItem.getItem();
                }
            }
        }

        return "轨道" + fixedTrackId;
    }

    /**
     * An empty set and a set holding only -1 both read as the whole mix; otherwise the count
     * includes the -1 entry, so {-1, 3} reads as two selected.
     */
    private String getTrackTypeDescription() {
        int count = selectedTrackIds.size();
        if (count == 0) {
            return "总混音";
        } else if (count == 1 && selectedTrackIds.contains(-1L)) {
            return "总混音";
        } else {
            return "已选" + count + "个";
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            default:
                break;
            case R.string.confirm: {
                // Export starts only after the user confirms; dismissing the dialog leaves all
                // settings unchanged.
                ConfirmDialog.open(this, "确定开始导出当前制作的音频吗？", success -> {
                    if (success) {
                        beginExport();
                    }
                });
            }
                break;
            case R.string.export_artist: {
                // The artist may be empty and holds at most 50 characters; it is saved to
                // AppConfig, which the constructors read, so later exports start with it.
                InputDialog.openInput(mActivity, "请输入作者信息（可留空）", null, export_artist, 1,
                        new Validator() {
                            @Override
                            public String isValid(String originValue) {
                                if(null != originValue && originValue.length() > getMaxLength()) {
                                    return "最多可输入" + getMaxLength() + "个字符！";
                                }
                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return "最多可输入50个字符，可留空";
                            }

                            @Override
                            public int getMaxLength() {
                                return 50;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }
                        }, artist -> {
                            export_artist = artist;
                            AppConfig.getInstance().setExportArtist(export_artist);
                            // The row object is updated in place and the list refreshed, instead
                            // of rebuilding the rows through fillListView.
                            item.cmdDes = Fusion.isEmpty(export_artist) ? "未设置，点击可修改"
                                    : export_artist + "，点击可修改";
                            refreshModel();
                        });
            }
                break;
            case R.string.export_folder:
                // Type 2 asks for a folder; the chosen path comes back as a FileSelectEvents
                // handled in rxBusEvent.
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
            case R.string.export_format: {
                mActivity.enter(new StringCommonFragment(mActivity, stringListItem -> {
                    // The picked row's entity is its index in audio_format_items, which is then
                    // used for the name, the extension and the encode param alike.
                    format_position = (Integer) ((BaseListItem) stringListItem).getEntity();
                    mActivity.back();
                }, audio_format_items, "音频格式选择界面"));
            }
                break;
            case R.string.export_name: {
                // The name must be non-empty and at most 30 characters; unlike the artist it is
                // kept only in this fragment, not saved to config.
                InputDialog.openInput(mActivity, "请输入总混音名称", null, export_name, 1,
                        new Validator() {
                            @Override
                            public String isValid(String originValue) {
                                if(Fusion.isEmpty(originValue)) {
                                    return "内容不可为空！";
                                }

                                if(originValue.length() > getMaxLength()) {
                                    return "最多可输入" + getMaxLength() + "个字符！";
                                }

                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return "输入内容不可为空，最多可输入30个字符";
                            }

                            @Override
                            public int getMaxLength() {
                                return 30;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }
                        },  name -> {
                            export_name = name;
                            item.cmdDes = export_name + "，点击可修改";
                            refreshModel();
                        });
            }
                break;
            case R.string.export_play:
                // Toggles playback; the play row text is refreshed later from the
                // ProjectPlayStateEvent rather than here.
                HAEAudioManager.getInstance().switchPlay();
                break;
            case R.string.export_rate: {
                mActivity.enter(new StringCommonFragment(mActivity, stringListItem -> {
                    rate_position = (Integer) ((BaseListItem) stringListItem).getEntity();
                    mActivity.back();
                }, audio_rate_items, "音频采样率选择界面"));
            }
                break;
            case R.string.export_track_type: {
                // Single-track mode keeps its one id, so the selection screen is never opened.
                if (fixedTrackId != null) {
                    Fusion.syncForceTTS("当前为导出当前轨道模式，分轨类型不可修改");
                    return;
                }

                // The nested screen works on its own copy of the set; on a right fling it returns
                // that copy, which replaces selectedTrackIds and updates the summary.
                mActivity.enter(new TrackTypeSelectFragment(mActivity, selectedTrackIds, data -> {
                    selectedTrackIds = (Set<Long>) data;
                    updateItem(R.string.export_track_type, getTrackTypeDescription());
                    mActivity.back();
                }));
            }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Announces again on return to the screen so that spoken feedback still reports a running
        // export.
        if (exportLoadingDialog != null && exportLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在导出");
        }
    }

    private void beginExport() {
        // Only reachable after the user clears every entry, including the whole mix, in the
        // selection screen.
        if (selectedTrackIds.isEmpty()) {
            Fusion.syncForceTTS("请至少选择一个分轨");
            return;
        }

        exportLoadingDialog = new LoadingDialog(mActivity, true);
        exportLoadingDialog.show();
        exportLoadingDialog.setProgress("正在导出");

        // The dialog's cancel action reuses the back-press path, which asks before stopping the
        // export.
        exportLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        Fusion.syncForceTTS("正在导出");
        // exportMultipleTracks runs at subscription on the io scheduler and drives the chain of
        // exports; observeOn moves every subscriber call to the main thread for UI work.
        Observable<ExportBean> observable = Observable.create((Observable.OnSubscribe<ExportBean>) this::exportMultipleTracks);
        addSubscribe(observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {

                    @Override
                    public void onCompleted() {
                        exportLoadingDialog.cancel();

                        // Success handling runs only when no export recorded an error and at least
                        // one file was written; if an error was recorded, the last message is
                        // spoken instead.
                        if (lastErrorMsg == null && exportedCount > 0) {
                            if (!Fusion.isEmpty(export_artist) && !exportedFiles.isEmpty()) {
                                writeMetadataToFiles();
                            } else {
                                finishExport();
                            }
                        } else if (lastErrorMsg != null) {
                            Fusion.syncForceTTS("导出失败：" + lastErrorMsg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        exportLoadingDialog.cancel();
                        Fusion.syncForceTTS("导出失败：" + e.getMessage());
                    }

                    @Override
                    public void onNext(ExportBean exportBean) {
                        long progress = exportBean.getProgress();
                        // Overall percent across all items, for example the second of three items
                        // at 50 percent gives (1 * 100 + 50) / 3 = 50.
                        if (progress > 0) {
                            exportLoadingDialog
                                    .setProgress("已导出：" + progress + "% (" + exportedCount + "/"
                                            + totalExportCount + ")");
                        }
                    }
                }));
    }

    /**
     * State shared by the export callbacks and the subscriber; exportMultipleTracks resets all of
     * it at the start of each run.
     */
    private List<Long> trackIdsToExport;
    private Subscriber<? super ExportBean> exportSubscriber;
    private int currentExportIndex = 0;
    private int totalExportCount = 0;
    private final List<String> exportedFiles = new ArrayList<>();

    private void exportMultipleTracks(Subscriber<? super ExportBean> subscriber) {
        // Snapshots the set into a list so the index can walk it; the order follows HashSet
        // iteration, and the number in each track file name comes from that order.
        trackIdsToExport = new ArrayList<>(selectedTrackIds);
        totalExportCount = trackIdsToExport.size();
        currentExportIndex = 0;
        exportSubscriber = subscriber;
        exportedFiles.clear();
        lastErrorMsg = null;
        exportedCount = 0;

        // An empty list completes at once, so onCompleted sees zero exports and shows nothing.
        if (trackIdsToExport.isEmpty()) {
            subscriber.onCompleted();
            return;
        }

        exportNextTrack();
    }

    /**
     * Runs once per item: every finish, fail or skip path increments currentExportIndex and calls
     * back here, and the run completes once the index passes the end.
     */
    private void exportNextTrack() {
        if (currentExportIndex >= trackIdsToExport.size()) {
            exportSubscriber.onCompleted();
            return;
        }

        long trackId = trackIdsToExport.get(currentExportIndex);
        // Resets the throttle so each item reports its own progress from zero.
        lastExportProgress = 0;

        if (trackId == -1L) {
            exportTotalMix();
        } else {
            exportSingleTrack(trackId);
        }
    }

    /**
     * Builds the mix file path from the name alone, for example "Song" and MP3 giving
     * folder/Song.mp3, and without a range it exports through the manager's shared editor.
     */
    private void exportTotalMix() {
        String baseName = generateFileNameWithTimeRange(export_name);
        String targetMusicPath = exportFolder + File.separator + baseName + "."
                + audio_format_items[format_position].toLowerCase();

        // With a range, the mix is rebuilt in a separate editor from clipped copies, because the
        // shared project is exported as it stands.
        if (exportStartTime != null && exportEndTime != null) {
            exportTotalMixWithTimeRange(targetMusicPath);
            return;
        }

        HuaweiAudioEditor.ExportAudioCallback callback = new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(long cur, long total) {
                // Percent of the current item; a report is sent only when it is more than 5 above
                // the last one, so from 0 the first report comes at 6.
                int cp = (int) (cur * 100.0 / total);

                if ((cp - lastExportProgress) > 5) {
                    int overallProgress = (int) (((double) currentExportIndex * 100 + cp)
                            / totalExportCount);
                    exportSubscriber.onNext(new ExportBean(overallProgress, null));
                    lastExportProgress = cp;
                }
            }

            @Override
            public void onCompileFinished() {
                // Counts and records the file before moving on, so onCompleted and the metadata
                // pass see every file written.
                exportedCount++;
                exportedFiles.add(targetMusicPath);
                currentExportIndex++;
                exportNextTrack();
            }

            @Override
            public void onCompileFailed(int i, String s) {
                // Only the latest failure message is kept; the run still goes on with the next id.
                lastErrorMsg = s;
                currentExportIndex++;
                exportNextTrack();
            }
        };

        // The callback is installed on the shared editor before exportAudio starts, and every
        // export here is written with two channels.
        HAEAudioManager.getInstance().audioEditor.setExportAudioCallback(callback);
        HAEAudioProperty exportProperty = new HAEAudioProperty();
        exportProperty.setEncodeFormat(audio_format_params[format_position]);
        exportProperty.setSampleRate(audio_rate_params[rate_position]);
        exportProperty.setChannels(2);
        HAEAudioManager.getInstance().audioEditor.exportAudio(exportProperty, targetMusicPath);
    }

    /**
     * Creates a separate editor and places each project lane on its own lane in the new timeline,
     * clipped to the range, so exporting that timeline mixes all of them together.
     */
    private void exportTotalMixWithTimeRange(String targetPath) {
        HuaweiAudioEditor editor = HuaweiAudioEditor.create(mActivity.getApplicationContext());
        editor.initEnvironment();
        HAETimeLine timeLine = editor.getTimeLine();
        List<? extends BaseListItem> itemList = HAEAudioManager.getInstance().transformAllLanes();
        for (BaseListItem item : itemList) {
            HAEAudioLane srcLane = null;
            if (item instanceof HAEAudioItem) {
                srcLane = ((HAEAudioItem) item).getHaeAudioLane();
            } else if (item instanceof MixAudioLaneItem) {
                // Mix items are skipped in this pass and added in the second loop, so plain lanes
                // come before the lanes of mix groups.
                continue;
            }

            if (srcLane != null) {
                HAEAudioLane dstLane = timeLine.appendAudioLane();
                // Each new lane gets setMute(0) before its assets are copied, as every new lane in
                // this file does.
                dstLane.setMute(0);
                copyLaneAssetsInTimeRange(srcLane, dstLane, exportStartTime, exportEndTime);
            }
        }

        for (BaseListItem item : itemList) {
            if (item instanceof MixAudioLaneItem) {
                List<HAEAudioLane> lanes = ((MixAudioLaneItem) item).findAllLanes();
                if (!Fusion.isEmpty(lanes)) {
                    for (HAEAudioLane srcLane : lanes) {
                        HAEAudioLane dstLane = timeLine.appendAudioLane();
                        dstLane.setMute(0);
                        copyLaneAssetsInTimeRange(srcLane, dstLane, exportStartTime, exportEndTime);
                    }
                }
            }
        }

        // Kept so each callback can hand this editor to releaseSomeEditor once its export ends,
        // whether it succeeded or failed.
        HuaweiAudioEditor finalEditor = editor;
        editor.setExportAudioCallback(new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(long cur, long total) {
                int cp = (int) (cur * 100.0 / total);
                if ((cp - lastExportProgress) > 5) {
                    int overallProgress = (int) (((double) currentExportIndex * 100 + cp)
                            / totalExportCount);
                    exportSubscriber.onNext(new ExportBean(overallProgress, null));
                    lastExportProgress = cp;
                }
            }

            @Override
            public void onCompileFinished() {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                exportedCount++;
                exportedFiles.add(targetPath);
                currentExportIndex++;
                exportNextTrack();
            }

            @Override
            public void onCompileFailed(int i, String s) {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                lastErrorMsg = s;
                currentExportIndex++;
                exportNextTrack();
            }
        });

        HAEAudioProperty exportProperty = new HAEAudioProperty();
        exportProperty.setEncodeFormat(audio_format_params[format_position]);
        exportProperty.setSampleRate(audio_rate_params[rate_position]);
        exportProperty.setChannels(2);
        editor.exportAudio(exportProperty, targetPath);
    }

    /**
     * Finds the selected id by comparing it with each item's track id, keyed as in the selection
     * screen, stopping at the first match. An id that matches nothing is recorded as an error and
     * skipped.
     */
    private void exportSingleTrack(long trackId) {
        String laneName = null;
        HAEAudioLane targetLane = null;
        MixAudioLaneItem mixAudioLaneItem = null;

        // Matching stops at the first hit, so if an audio lane and a mix item share a number,
        // whichever comes first in the list wins.
        List<? extends BaseListItem> itemList = HAEAudioManager.getInstance().transformAllLanes();
        for (BaseListItem item : itemList) {
            if (item instanceof HAEAudioItem) {
                HAEAudioItem audioItem = (HAEAudioItem) item;
                long itemTrackId = audioItem.getHaeAudioLane() != null
                        ? audioItem.getHaeAudioLane().getIndex()
                        : audioItem.getIndex();
                if (itemTrackId == trackId) {
                    laneName = audioItem.getItem();
                    targetLane = audioItem.getHaeAudioLane();
                    break;
                }
            } else if (item instanceof MixAudioLaneItem) {
                MixAudioLaneItem mixItem = (MixAudioLaneItem) item;
                if (mixItem.getId() == trackId) {
                    laneName = mixItem.getItem();
                    mixAudioLaneItem = mixItem;
                    targetLane = null;
                    break;
                }
            }
        }

        // A mix item takes precedence; if neither kind matched, the id is recorded as an error and
        // the chain moves on.
        if (mixAudioLaneItem != null) {
            exportMixTrack(laneName, mixAudioLaneItem);
        } else if (targetLane != null) {
            exportNormalTrack(laneName, targetLane);
        } else {
            lastErrorMsg = "找不到指定的轨道";
            currentExportIndex++;
            exportNextTrack();
            return;
        }

    }

    private void exportNormalTrack(String laneName, HAEAudioLane targetLane) {
        // Numbers track files by position, for example the second export of lane "Vocal" in
        // project "Song" becomes Song_2_Vocal, plus any time suffix.
        String trackFileName = export_name + "_" + (currentExportIndex + 1) + "_" + laneName;
        trackFileName = generateFileNameWithTimeRange(trackFileName);

        String targetPath = exportFolder + File.separator + trackFileName + "."
                + audio_format_items[format_position].toLowerCase();

        HuaweiAudioEditor editor = HuaweiAudioEditor.create(mActivity.getApplicationContext());
        editor.initEnvironment();
        HAEAudioLane newTargetLane = editor.getTimeLine().appendAudioLane();
        newTargetLane.setMute(0);

        // With a range, copyLaneAssetsInTimeRange decides what goes in; the empty-lane check below
        // applies only to exports without a range.
        if (exportStartTime != null && exportEndTime != null) {
            copyLaneAssetsInTimeRange(targetLane, newTargetLane, exportStartTime, exportEndTime);
        } else {
            List<HAEAsset> assetList = targetLane.getAssets();
            // An empty lane releases the new editor, records an error and moves on, without
            // calling exportAudio.
            if (Fusion.isEmpty(assetList)) {
                HAEAudioManager.getInstance().releaseSomeEditor(editor);
                lastErrorMsg = "轨道为空";
                currentExportIndex++;
                exportNextTrack();
                return;
            }

            List<HAEAudioAsset> copyAssetList = new ArrayList<>();
            // Each asset's copy() result is inserted at position 0 of the new lane instead of the
            // project's own asset object.
            assetList.forEach(asset -> copyAssetList.add((HAEAudioAsset) asset.copy()));
            HAELaneManager.insertAssetToLane(newTargetLane, 0, copyAssetList);
        }

        HuaweiAudioEditor finalEditor = editor;
        editor.setExportAudioCallback(new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(long cur, long total) {
                int cp = (int) (cur * 100.0 / total);
                if ((cp - lastExportProgress) > 5) {
                    int overallProgress = (int) (((double) currentExportIndex * 100 + cp)
                            / totalExportCount);
                    exportSubscriber.onNext(new ExportBean(overallProgress, null));
                    lastExportProgress = cp;
                }
            }

            @Override
            public void onCompileFinished() {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                exportedCount++;
                exportedFiles.add(targetPath);
                currentExportIndex++;
                exportNextTrack();
            }

            @Override
            public void onCompileFailed(int i, String s) {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                lastErrorMsg = s;
                currentExportIndex++;
                exportNextTrack();
            }
        });

        HAEAudioProperty exportProperty = new HAEAudioProperty();
        exportProperty.setEncodeFormat(audio_format_params[format_position]);
        exportProperty.setSampleRate(audio_rate_params[rate_position]);
        exportProperty.setChannels(2);
        editor.exportAudio(exportProperty, targetPath);

    }

    /**
     * Exports one mix group by giving each of its lanes its own lane in a new editor, so the group
     * is mixed into a single file named like a normal track.
     */
    private void exportMixTrack(String laneName, MixAudioLaneItem mixAudioLaneItem) {
        String trackFileName = export_name + "_" + (currentExportIndex + 1) + "_" + laneName;
        trackFileName = generateFileNameWithTimeRange(trackFileName);
        String targetPath = exportFolder + File.separator + trackFileName + "."
                + audio_format_items[format_position].toLowerCase();

        HuaweiAudioEditor editor = HuaweiAudioEditor.create(mActivity.getApplicationContext());
        editor.initEnvironment();

        HAETimeLine timeLine = editor.getTimeLine();
        List<HAEAudioLane> laneList = mixAudioLaneItem.findAllLanes();
        // A group with no lanes releases the editor, records an error and moves on; lanes that are
        // merely empty are skipped in the loop below instead.
        if (Fusion.isEmpty(laneList)) {
            HAEAudioManager.getInstance().releaseSomeEditor(editor);
            lastErrorMsg = "混合轨道为空";
            currentExportIndex++;
            exportNextTrack();
            return;
        }

        for (HAEAudioLane lane : laneList) {
            HAEAudioLane newTargetLane = timeLine.appendAudioLane();
            newTargetLane.setMute(0);

            if (exportStartTime != null && exportEndTime != null) {
                copyLaneAssetsInTimeRange(lane, newTargetLane, exportStartTime, exportEndTime);
            } else {
                List<HAEAsset> assetList = lane.getAssets();
                if (Fusion.isEmpty(assetList)) {
                    continue;
                }

                List<HAEAudioAsset> copyAssetList = new ArrayList<>();
                assetList.forEach(asset -> copyAssetList.add((HAEAudioAsset) asset.copy()));
                HAELaneManager.insertAssetToLane(newTargetLane, 0, copyAssetList);
            }
        }

        HuaweiAudioEditor finalEditor = editor;
        editor.setExportAudioCallback(new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(long cur, long total) {
                int cp = (int) (cur * 100.0 / total);
                if ((cp - lastExportProgress) > 5) {
                    int overallProgress = (int) (((double) currentExportIndex * 100 + cp)
                            / totalExportCount);
                    exportSubscriber.onNext(new ExportBean(overallProgress, null));
                    lastExportProgress = cp;
                }
            }

            @Override
            public void onCompileFinished() {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                exportedCount++;
                exportedFiles.add(targetPath);
                currentExportIndex++;
                exportNextTrack();
            }

            @Override
            public void onCompileFailed(int i, String s) {
                HAEAudioManager.getInstance().releaseSomeEditor(finalEditor);
                lastErrorMsg = s;
                currentExportIndex++;
                exportNextTrack();
            }
        });

        HAEAudioProperty exportProperty = new HAEAudioProperty();
        exportProperty.setEncodeFormat(audio_format_params[format_position]);
        exportProperty.setSampleRate(audio_rate_params[rate_position]);
        exportProperty.setChannels(2);
        editor.exportAudio(exportProperty, targetPath);
    }

    /**
     * lastExportProgress throttles the progress of one item, lastErrorMsg keeps the most recent
     * failure text, and exportedCount counts files written in this run.
     */
    private int lastExportProgress = 0;
    private String lastErrorMsg = null;
    private int exportedCount = 0;

    /**
     * Returns false while an export runs so the back press is held, and asks whether to stop;
     * otherwise returns true so navigation goes on.
     */
    public boolean onBackPressedDialog() {

        if (exportLoadingDialog != null && exportLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行导出任务，是否强制结束？", success -> {
                if (success) {
                    exportLoadingDialog.cancel();
                    // On confirmation the shared editor's export is interrupted and any FFmpeg
                    // metadata command cancelled, then the screen returns to the previous level.
                    HAEAudioManager.getInstance().audioEditor.interruptAudioExport();

                    FFmpegCommand.cancel();

                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Runs last: speaks the count, then passes every written file to the gallery update and the
     * export record service before leaving the screen.
     */
    private void finishExport() {
        Fusion.syncForceTTS("导出成功！共导出" + exportedCount + "个文件");

        for (String file : exportedFiles) {
            FileUtils.updateGallery(mActivity, file);
            ProjectExportService.insertExport(ProjectExportType.EXPORT, new File(file), null);
        }

        back();
    }

    /**
     * Starts the sequential metadata pass at the first file; onComplete, onError, the exception
     * handler and the missing-file case each advance it.
     */
    private void writeMetadataToFiles() {
        if (Fusion.isEmpty(export_artist) || exportedFiles.isEmpty()) {
            finishExport();
            return;
        }

        currentMetadataIndex = 0;
        writeNextMetadataFile();
    }

    private int currentMetadataIndex = 0;

    private void writeNextMetadataFile() {
        if (currentMetadataIndex >= exportedFiles.size()) {
            // Posted to the main thread, since this can be reached from FFmpeg callbacks or the
            // worker thread, and finishExport shows UI and navigates.
            AndroidSchedulers.mainThread().createWorker().schedule(this::finishExport);
            return;
        }

        String filePath = exportedFiles.get(currentMetadataIndex);

        writeMetadataToFile(filePath);
    }

    private void writeMetadataToFile(String filePath) {
        File audioFile = new File(filePath);
        // A file that has disappeared is skipped and the next one is processed directly.
        if (!audioFile.exists()) {
            currentMetadataIndex++;
            writeNextMetadataFile();
            return;
        }

        // Read before the thread starts so the command uses the format chosen for this run.
        String format = audio_format_items[format_position].toLowerCase();

        // Runs FFmpeg on a new thread; the result returns through this fragment's onComplete or
        // onError, which move the chain on.
        new Thread(() -> {
            String inputPath = filePath;
            String outputPath = inputPath + ".tmp";

            try {
                // Paths with spaces or those bracket characters are swapped for a path from
                // FileUtils.getTempPathForConvert, while the output still goes beside the original
                // file with ".tmp" appended.
                boolean needConvert = inputPath.contains(" ") || inputPath.contains("【") || inputPath.contains("】");
                if (needConvert) {
                    inputPath = FileUtils.getTempPathForConvert(inputPath).getAbsolutePath();
                }
        
                String[] cmdArray = buildMetadataCommand(inputPath, outputPath, format);
                // The key carries the file index for logging; this fragment is passed as the
                // callback that receives the FFmpeg results.
                IFFmpegCmdAction cmdCallback = new IFFmpegCmdAction(
                        "写入元数据_" + currentMetadataIndex, this);
        
                FFmpegCommand.setDebug(true);
                FFmpegCommand.runCmd(cmdArray, cmdCallback);

                // The converted input is deleted after runCmd returns, whatever the command's
                // result.
                if(needConvert) {
                    File file = new File(inputPath);
                    if(file.exists()) {
                        file.delete();
                    }
                }
            } catch (Throwable e) {
                Log.e("ProjectExportFragment", "执行FFmpeg命令失败: " + e.getMessage());
                // Any throw skips the file on the main thread, so the remaining files are still
                // tagged.
                AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                    currentMetadataIndex++;
                    writeNextMetadataFile();
                });
            }
        }).start();
    }

    /**
     * Re-muxes without re-encoding and sets artist and title tags, for example /x/Song.mp3 becomes
     * /x/Song.mp3.tmp with -f mp3; -f is needed because FFmpeg cannot infer the format from a
     * ".tmp" extension, and -y overwrites any leftover temp file.
     */
    private String[] buildMetadataCommand(String inputPath, String outputPath, String format) {
        String formatType = getFormatParam(format);

        return new String[] {
                "ffmpeg",
                "-i", inputPath,
                "-metadata", "artist=" + export_artist,
                "-metadata", "title=" + export_name,
                "-codec", "copy",
                "-f", formatType,
                "-y",
                outputPath
        };
    }

    /**
     * Only the three export formats are recognised; anything else falls back to mp3.
     */
    private String getFormatParam(String format) {
        switch (format.toLowerCase()) {
            case "mp3":
                return "mp3";
            case "wav":
                return "wav";
            case "flac":
                return "flac";
            default:
                return "mp3";
        }
    }

    /**
     * The loading dialog was cancelled before metadata writing began, so FFmpeg progress is not
     * shown.
     */
    @Override
    public void onProgress(String key, int progress, long time) {
    }

    @Override
    public void onComplete(String key) {
        // The index check keeps late callbacks from acting after every file is done; the tagged
        // temp replaces the original only if the original could be deleted, otherwise the temp is
        // discarded and the untagged file stays.
        if (currentMetadataIndex < exportedFiles.size()) {
            String originalPath = exportedFiles.get(currentMetadataIndex);
            String tempPath = originalPath + ".tmp";

            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                File originalFile = new File(originalPath);
                if (originalFile.delete()) {
                    tempFile.renameTo(originalFile);
                } else {
                    tempFile.delete();
                }
            }

            currentMetadataIndex++;
            writeNextMetadataFile();
        }
    }

    @Override
    public void onError(String key, int error, String message) {
        Log.e("ProjectExportFragment", "写入元数据失败: " + message);

        // On failure the original file is kept as exported and only the partial temp file is
        // removed before moving to the next file.
        if (currentMetadataIndex < exportedFiles.size()) {
            String originalPath = exportedFiles.get(currentMetadataIndex);
            String tempPath = originalPath + ".tmp";

            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            currentMetadataIndex++;
            writeNextMetadataFile();
        }
    }

    @Override
    public void onStart(String key) {
    }

    @Override
    public void onCancel(String key) {
        // A cancelled command still finishes, posted to the main thread, so the files exported so
        // far are registered and the screen leaves.
        AndroidSchedulers.mainThread().createWorker().schedule(this::finishExport);
    }

    /**
     * The same -1 value that the constructors put in selectedTrackIds and that exportNextTrack
     * checks for the whole mix.
     */
    private static final long TOTAL_MIX_ID = -1L;
    
    /**
     * Adds the range to the name, for example 65000 to 3725000 ms gives "_000105-010205"; without
     * both bounds the name is returned unchanged.
     */
    private String generateFileNameWithTimeRange(String baseName) {
        if (exportStartTime == null || exportEndTime == null) {
            return baseName;
        }

        String startTimeStr = formatTimeForFileName(exportStartTime);
        String endTimeStr = formatTimeForFileName(exportEndTime);

        return baseName + "_" + startTimeStr + "-" + endTimeStr;
    }

    private String formatTimeForFileName(long milliseconds) {
        // Milliseconds are truncated to whole seconds, and hours do not wrap, so ranges over 99
        // hours produce more than two digits.
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        return String.format("%02d%02d%02d", hours, minutes, seconds);
    }

    /**
     * Copies only the parts of audio assets that overlap the range, placing them back to back from
     * time 0, so gaps between clips inside the range are removed.
     */
    private void copyLaneAssetsInTimeRange(HAEAudioLane sourceLane, HAEAudioLane targetLane,
            long startTime, long endTime) {
        if (sourceLane == null || targetLane == null) {
            return;
        }

        List<HAEAsset> allAssets = sourceLane.getAssets();
        if (Fusion.isEmpty(allAssets)) {
            return;
        }

        long currentInsertTime = 0;

        for (HAEAsset asset : allAssets) {
            // Only audio assets are copied; any other asset type on the lane is ignored.
            if (!(asset instanceof HAEAudioAsset)) {
                continue;
            }

            HAEAudioAsset audioAsset = (HAEAudioAsset) asset;
            long assetStart = asset.getStartTime();
            long assetEnd = asset.getEndTime();

            // The overlap test is strict, so an asset ending exactly at the range start, or
            // starting at its end, is left out.
            if (assetStart < endTime && assetEnd > startTime) {
                // For an asset at 2000 to 8000 and a range of 5000 to 10000, the clip runs 5000 to
                // 8000 and lasts 3000.
                long clipStartTime = Math.max(assetStart, startTime);
                long clipEndTime = Math.min(assetEnd, endTime);
                long clipDuration = clipEndTime - clipStartTime;

                if (clipDuration > 0) {
                    HAEAudioAsset copiedAsset = targetLane.appendAudioAsset(audioAsset.getPath(),
                            currentInsertTime);
                    // A null result skips the asset without advancing the insert time, so the next
                    // clip takes its place.
                    if (copiedAsset != null) {
                        copiedAsset.setAudioName(audioAsset.getAudioName());

                        // Only when the range starts inside the asset: the offset, 3000 in the
                        // example, is passed to the call below and the copied asset is moved back
                        // by that amount.
                        if (clipStartTime > assetStart) {
                            long offset = clipStartTime - assetStart;
                            copiedAsset.a(offset);
                            copiedAsset.movePosition(-offset);
                        }

                        // Only when the range ends inside the asset: the end is set to the start
                        // plus the clip length, 3000 in the example.
                        if (clipEndTime < assetEnd) {
                            copiedAsset.setEndTime(copiedAsset.getStartTime() + clipDuration);
                        }

                        // The next clip starts where this one ends, so clips of 3000 and 2000 sit
                        // at 0 and 3000.
                        currentInsertTime += clipDuration;
                    }
                }
            }
        }
    }

    /**
     * Lists the whole mix plus every lane and mix group that holds content, toggles ids in a
     * working set on each tap, and hands the set back on a right fling.
     */
    private static class TrackTypeSelectFragment extends BaseFragment {

        private final Set<Long> selectedIds;
        private final CommonListFragment.RefreshRequestHandler callback;
        private final Map<Integer, Long> cmdIdToLaneIdMap = new HashMap<>();

        private final List<HAEAudioItem> allNormalLanes;
        private final List<MixAudioLaneItem> allMixLanes;

        public TrackTypeSelectFragment(CommonListActivity context, Set<Long> initialSelectedIds,
                CommonListFragment.RefreshRequestHandler callback) {
            super(context, null);
            // Works on a copy, so taps do not change the caller's set until the result is
            // returned.
            this.selectedIds = new HashSet<>(initialSelectedIds);
            this.callback = callback;

            List<? extends BaseListItem> items = HAEAudioManager.getInstance().transformAllLanes();

            allNormalLanes = new ArrayList<>();
            allMixLanes = new ArrayList<>();

            for (BaseListItem item : items) {
                if (item instanceof HAEAudioItem) {
                    HAEAudioItem audioItem = (HAEAudioItem) item;
                    HAEAudioLane lane = audioItem.getHaeAudioLane();
                    // Lanes without assets and mix items without lanes are left out, so they
                    // cannot be selected for export.
                    if (lane != null && !Fusion.isEmpty(lane.getAssets())) {
                        allNormalLanes.add(audioItem);
                    }
                } else if (item instanceof MixAudioLaneItem) {
                    MixAudioLaneItem mixItem = (MixAudioLaneItem) item;
                    if (!Fusion.isEmpty(mixItem.getLanes())) {
                        allMixLanes.add(mixItem);
                    }
                }
            }
        }

        @Override
        public void fillListView(List<ListItem> items) {
            // The map is rebuilt on each fill because row ids are handed out again from 1000 every
            // time.
            cmdIdToLaneIdMap.clear();
            items.add(new CmdListItem(R.string.remark, "分轨类型说明", "选择要导出的分轨，可多选，右滑完成"));
            // Integer.MIN_VALUE is used as the whole-mix row id so it cannot clash with resource
            // ids or the 1000-based lane row ids.
            items.add(new CmdListItem(Integer.MIN_VALUE, "总混音",
                    selectedIds.contains(TOTAL_MIX_ID) ? "已选择" : "未选择"));

            int cmdId = 0;

            for (HAEAudioItem item : allNormalLanes) {
                String laneName = item.getItem();

                // Row ids run 1000, 1001 and so on, plain lanes first and then mix groups; the map
                // turns each row id back into its lane id.
                int finalCmdId = cmdId + 1000;
                // Uses the same lane index, or item index when there is no lane, that
                // exportSingleTrack matches against.
                long laneId = item.getHaeAudioLane() != null ? item.getHaeAudioLane().getIndex()
                        : item.getIndex();

                cmdIdToLaneIdMap.put(finalCmdId, laneId);
                items.add(new CmdListItem(finalCmdId, laneName,
                        selectedIds.contains(laneId) ? "已选择" : "未选择"));
                cmdId++;
            }

            for (MixAudioLaneItem item : allMixLanes) {
                String laneName = item.getItem();

                int finalCmdId = cmdId + 1000;
                long laneId = item.getId();

                cmdIdToLaneIdMap.put(finalCmdId, laneId);
                items.add(new CmdListItem(finalCmdId, laneName,
                        selectedIds.contains(laneId) ? "已选择" : "未选择"));
                cmdId++;
            }
        }

        @Override
        public void onCmdItemClicked(CmdListItem item) {
            switch (item.cmdStrId) {
                case R.string.remark:
                    break;

                case Integer.MIN_VALUE: {
                    // The state is read from the displayed text, so the text and the set are
                    // updated together on every toggle.
                    if ("已选择".equals(item.cmdDes)) {
                        item.cmdDes = "未选择";
                        Fusion.syncForceTTS("未选择");
                        selectedIds.remove(TOTAL_MIX_ID);
                        refreshModel();
                    } else {
                        Fusion.syncForceTTS("已选择");
                        item.cmdDes = "已选择";
                        selectedIds.add(TOTAL_MIX_ID);
                        refreshModel();
                    }
                }
                    break;

                default: {
                    // Row ids missing from the map are ignored.
                    Long laneId = cmdIdToLaneIdMap.get(item.cmdStrId);
                    if (laneId != null) {
                        if ("已选择".equals(item.cmdDes)) {
                            item.cmdDes = "未选择";
                            Fusion.syncForceTTS("未选择");
                            selectedIds.remove(laneId);
                            refreshModel();
                        } else {
                            Fusion.syncForceTTS("已选择");
                            item.cmdDes = "已选择";
                            selectedIds.add(laneId);
                            refreshModel();
                        }
                    }
                }
                    break;
            }
        }

        @Override
        public void onRightFling() {
            // The whole working set is returned, and the parent casts it back to Set<Long> and
            // shows the new summary.
            if (callback != null) {
                callback.onRefreshRequest(selectedIds);
            }
        }

        @Override
        public String getPromptText() {
            return "分轨类型选择，可多选";
        }
    }
}
