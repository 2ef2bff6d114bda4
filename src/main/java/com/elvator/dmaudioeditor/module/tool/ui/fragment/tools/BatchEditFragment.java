/*
 * Builds a list screen where the user picks local audio files, an output format, one shared set of
 * effects and an output directory, then exports every chosen file in turn through the audio editor
 * SDK. Picker screens opened from onCmdItemClicked return their results through callbacks that
 * overwrite this fragment's fields, and the directory comes back later as a FileSelectEvents bus
 * event. beginBatchProcess wraps exportFiles in an Observable; exportFiles resets the shared
 * counters and builds the task list, then exportNextFile and exportSingleFile step through the
 * files one at a time, with each finished or failed export starting the next. The per-file results
 * collect in shared fields (currentExportIndex, exportedCount, lastErrorMsg, exportedFiles), which
 * the subscriber in beginBatchProcess reads to build the progress text and the final report.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.EqualizerInfo;
import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor.LocalMusicFragment;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioProperty;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatchEditFragment extends BaseFragment {
    /**
     * Files chosen for the batch, kept unique by their getData path; list order is the export
     * order.
     */
    private final List<LocalSongItem> fileList = new ArrayList<>();
    /**
     * Parallel to audio_format_params and indexed by format_position; the lower-cased item also
     * becomes the output file extension.
     */
    private static final String[] audio_format_items = {"MP3", "WAV", "FLAC"};
    // 导出编码格式：MP3、WAV、FLAC
    private static final int[] audio_format_params = {86017, 65536, 86028};
    /**
     * Parallel to audio_rate_params and indexed by rate_position.
     */
    private static final String[] audio_rate_items = {"44100Hz", "48000Hz"};
    private static final int[] audio_rate_params = {44100, 48000};
    /**
     * Set from the entity of the item picked in the format list; the default 0 selects the first
     * format, MP3.
     */
    private int format_position = 0;
    private int rate_position = 0;  // 使用索引0对应的采样率44100Hz
    private boolean reduceNoise = false;
    /**
     * Effect settings returned by BatchEffectSelectFragment; they apply to every file in the batch
     * alike.
     */
    private EqualizerInfo equalizerInfo = null;
    private int stylePosition = 0;
    /**
     * -1 means no environment effect; a value of 0 or more is passed to the SDK as is, and is
     * shifted up by one when its label is read from et_items.
     */
    private int environmentType = -1;
    /**
     * Same convention as environmentType: -1 means off, and labels come from surround_items one
     * index higher.
     */
    private int surroundType = -1;
    private String savePath;
    private LoadingDialog exportLoadingDialog;
    /**
     * Position in exportTasks of the file being exported; it moves on by one per file whether that
     * file succeeds or fails.
     */
    private int currentExportIndex = 0;
    private int totalExportCount = 0;
    private final List<String> exportedFiles = new ArrayList<>();
    /**
     * Holds only the latest failure, so one failed file makes onCompleted report failure even if
     * other files were exported.
     */
    private String lastErrorMsg = null;
    private int exportedCount = 0;
    /**
     * Percent of the current file that was last sent as progress; reset to 0 before each new file.
     */
    private int lastExportProgress = 0; // 用于限制进度更新频率
    private final List<ExportTask> exportTasks = new ArrayList<>(); // 批量处理任务列表
    private ExportTask currentTask = null; // 当前正在处理的任务
    
    public BatchEditFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(FileSelectEvents.class);
        savePath = FileManager.getBatchEditProjectDir();
        FileManager.mkdirs(savePath);
    }
    
    @Override
    public void rxBusEvent(Object event) {
        // Ignores empty paths and paths that do not exist; only type 2 is handled, and only when
        // the path is a directory.
        if (event instanceof FileSelectEvents) {
            FileSelectEvents fse = (FileSelectEvents) event;
            String filePath = fse.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            
            switch (fse.getType()) {
                case 2: // 目录选择（用于输出路径）
                    if (file.isDirectory()) {
                        savePath = file.getAbsolutePath();
                        updateItem(R.string.batch_edit_save_path, savePath, true);
                    }
                    break;
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.batch_edit_add_files,
                mActivity.getString(R.string.batch_edit_add_files), "点击添加，右滑确定"));
        
        String fileStatus = fileList.isEmpty() ? "暂无文件，点击添加" : "已添加" + fileList.size() + "个文件，点击查看";
        listItems.add(new CmdListItem(R.string.batch_edit_file_list,
                mActivity.getString(R.string.batch_edit_file_list), fileStatus));
        
        listItems.add(new CmdListItem(R.string.batch_edit_format,
                mActivity.getString(R.string.batch_edit_format), audio_format_items[format_position]));
        
        String effectDesc = getEffectDescription();
        listItems.add(new CmdListItem(R.string.batch_edit_effects,
                mActivity.getString(R.string.batch_edit_effects), effectDesc));
        
        listItems.add(new CmdListItem(R.string.batch_edit_save_path,
                mActivity.getString(R.string.batch_edit_save_path), savePath));
        
        listItems.add(new CmdListItem(R.string.batch_edit_start_process,
                mActivity.getString(R.string.batch_edit_start_process)));
    }
    
    /**
     * Joins the labels of the active effects with a full-width comma; for example, noise reduction
     * plus stylePosition 2 gives the noise label, then the style label from style_items[2]. With
     * nothing set it returns the not-set text.
     */
    private String getEffectDescription() {
        List<String> effects = new ArrayList<>();
        
        if (reduceNoise) {
            effects.add("降噪");
        }
        
        if (equalizerInfo != null && equalizerInfo.getStyle() != null) {
            effects.add("均衡器:" + equalizerInfo.getStyle().getDescription());
        }
        
        // stylePosition 0 stands for no style, so it gets no label.
        if (stylePosition > 0) {
            effects.add("风格:" + BatchEffectSelectFragment.style_items[stylePosition]);
        }
        
        if (environmentType >= 0) {
            effects.add("环境:" + BatchEffectSelectFragment.et_items[environmentType + 1]);
        }

        if (surroundType >= 0) {
            effects.add("声场:" + BatchEffectSelectFragment.surround_items[surroundType + 1]);
        }
        
        if (effects.isEmpty()) {
            return "未设置";
        }

        return String.join("，", effects);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.batch_edit_add_files:
                // Paths already in the batch are passed to the picker so it knows the current
                // selection.
                Set<String> existingFiles = fileList.stream()
                        .map(LocalSongItem::getData)
                        .collect(Collectors.toSet());
                
                mActivity.enter(new LocalMusicFragment(mActivity, existingFiles, (listItems) -> {
                    List<LocalSongItem> newFiles = (List<LocalSongItem>) listItems;
                    // An empty result clears the whole batch; otherwise only files whose path is
                    // not already present are appended, and files already in the list are kept.
                    if (Fusion.isEmpty(newFiles)) {
                        fileList.clear();
                    } else {
                        Set<String> fileListSet = new HashSet<>();
                        for (LocalSongItem song : fileList) {
                            fileListSet.add(song.getData());
                        }
                        
                        for (LocalSongItem song : newFiles) {
                            if (!fileListSet.contains(song.getData())) {
                                // New entries have their play flag and second description cleared
                                // before they are stored.
                                song.setWithPlay(false);
                                song.setDescription2(null);
                                fileList.add(song);
                            }
                        }
                    }
                }));
                break;
                
            case R.string.batch_edit_file_list:
                if (fileList.isEmpty()) {
                    Fusion.syncForceTTS("暂无文件，请先添加文件");
                } else {
                    // The file list screen is given fileList itself, and a result code of 3
                    // redraws this screen so the file count row stays current.
                    mActivity.enter(new BatchFileListFragment(mActivity, fileList, (resultCode) -> {
                        // 处理BatchFileListFragment返回的退出结果
                        if (resultCode == 3) {
                            // 刷新列表以显示更新后的内容
                            refreshListView();
                        }
                    }));
                }
                break;
                
            case R.string.batch_edit_effects:
                // The effect screen opens with the current values; its callback replaces all five
                // effect fields together, and only when it returns an EffectResult.
                mActivity.enter(new BatchEffectSelectFragment(mActivity, reduceNoise, equalizerInfo, 
                        stylePosition, environmentType, surroundType, (result) -> {
                    if (result instanceof BatchEffectSelectFragment.EffectResult) {
                        BatchEffectSelectFragment.EffectResult effectResult = 
                                (BatchEffectSelectFragment.EffectResult) result;
                        
                        this.reduceNoise = effectResult.reduceNoise;
                        this.equalizerInfo = effectResult.equalizerInfo;
                        this.stylePosition = effectResult.stylePosition;
                        this.environmentType = effectResult.environmentType;
                        this.surroundType = effectResult.surroundType;
                        
                        updateItem(R.string.batch_edit_effects, getEffectDescription());
                    }
                }));
                break;
                
            case R.string.batch_edit_format:
                mActivity.enter(new StringCommonFragment(mActivity, (listItem) -> {
                    // The picked item's entity is an index into audio_format_items; back() then
                    // closes the picker.
                    format_position = (int) ((BaseListItem) listItem).getEntity();
                    updateItem(R.string.batch_edit_format, audio_format_items[format_position]);
                    mActivity.back();
                }, audio_format_items, "格式选择界面"));
                break;
                
            case R.string.batch_edit_save_path:
                // 2：选择目录
                FileSelectorActivity.intentActivity(mActivity, 2);
                // The chosen directory does not return here; it comes back as a type 2
                // FileSelectEvents handled in rxBusEvent.
                break;
                
            case R.string.batch_edit_start_process:
                if (fileList.isEmpty()) {
                    Fusion.syncForceTTS("请先添加文件");
                    return;
                }
                
                ConfirmDialog.open(this, "确定开始批量处理" + fileList.size() + "个文件吗？",
                        (ok) -> {
                            if (ok) {
                                beginBatchProcess();
                            }
                        });
                break;
        }
    }
    
    /**
     * Runs the export chain on the io scheduler and handles its progress and completion on the
     * main thread, where the loading dialog is updated.
     */
    private void beginBatchProcess() {
        exportLoadingDialog = new LoadingDialog(mActivity, true);
        exportLoadingDialog.show();
        exportLoadingDialog.setProgress("正在处理，请稍后");
        Fusion.syncForceTTS("正在处理，请稍后");
        
        // 使用RxJava批量处理
        addSubscribe(Observable.<ExportProgress>create(this::exportFiles)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportProgress>() {
                    @Override
                    public void onCompleted() {
                        exportLoadingDialog.cancel();
                        
                        // Success needs both no recorded error and at least one exported file;
                        // only then are the exported paths sent to the media library and the
                        // screen closed. A mixed result reports just the last error.
                        if (lastErrorMsg == null && exportedCount > 0) {
                            Fusion.syncForceTTS("批量处理成功！共处理" + exportedCount + "个文件");
                            // 通知媒体库更新
                            for (String path : exportedFiles) {
                                FileUtils.updateGallery(mActivity, path);
                            }
                            back();
                        } else if (lastErrorMsg != null) {
                            Fusion.syncForceTTS("批量处理失败：" + lastErrorMsg);
                        } else {
                            Fusion.syncForceTTS("批量处理完成，但没有成功处理任何文件");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BatchEdit", "批量处理出错", e);
                        exportLoadingDialog.cancel();
                        Fusion.syncForceTTS("批量处理失败：" + e.getMessage());
                    }

                    @Override
                    public void onNext(ExportProgress progress) {
                        // Converts the 0-based index to a 1-based count, capped because
                        // currentExportIndex equals totalExportCount after the last file; with 3
                        // files and index 1 it shows 2/3.
                        int displayIndex = currentExportIndex + 1;
                        if (displayIndex > totalExportCount) {
                            displayIndex = totalExportCount;
                        }
                        
                        String progressText = "正在处理文件" + displayIndex + "/" + totalExportCount;
                        if (progress.progress > 0) {
                            progressText += "，已完成" + progress.progress + "%";
                        } else {
                            progressText += "，准备中...";
                        }
                        exportLoadingDialog.setProgress(progressText);
                    }
                }));
    }
    
    /**
     * Clears every shared counter so a repeated batch starts fresh; an empty list completes at
     * once. It returns once the first file is scheduled, and onCompleted comes later from
     * exportNextFile.
     */
    private void exportFiles(Subscriber<? super ExportProgress> subscriber) {
        totalExportCount = fileList.size();
        currentExportIndex = 0;
        exportedFiles.clear();
        lastErrorMsg = null;
        exportedCount = 0;
        lastExportProgress = 0;
        exportTasks.clear();
        
        if (totalExportCount == 0) {
            subscriber.onCompleted();
            return;
        }
        
        // 初始化进度
        subscriber.onNext(new ExportProgress(0));
        
        // 准备所有导出任务
        for (LocalSongItem file : fileList) {
            // Tasks are built up front so that exportNextFile can walk them by currentExportIndex.
            ExportTask task = new ExportTask(file, subscriber);
            exportTasks.add(task);
        }
        
        // 开始导出第一个任务
        exportNextFile(subscriber);
    }
    
    private void exportNextFile(Subscriber<? super ExportProgress> subscriber) {
        // Reaching the end of the task list is the single place where a non-empty batch completes.
        if (currentExportIndex >= exportTasks.size()) {
            // 所有文件处理完成
            subscriber.onCompleted();
            return;
        }
        
        currentTask = exportTasks.get(currentExportIndex);
        
        // 更新总体进度
        int totalProgress = (int) ((currentExportIndex * 100.0) / totalExportCount);
        subscriber.onNext(new ExportProgress(totalProgress));
        
        // 在新线程中执行导出操作，避免阻塞
        Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(() -> {
            // Reads the shared currentTask field, which was set just before this was scheduled.
            exportSingleFile(currentTask, subscriber);
            // The export itself runs on the editor's thread; the worker is given back for the next file.
            worker.unsubscribe();
        });
    }
    
    private void exportSingleFile(ExportTask task, Subscriber<? super ExportProgress> subscriber) {
        // A missing or unloadable file records an error, moves the index on and goes straight to
        // the next file, so one bad file does not stop the batch.
        LocalSongItem fileItem = task.fileItem;
        
        // 检查文件是否存在
        File inputFile = new File(fileItem.getData());
        if (!inputFile.exists()) {
            lastErrorMsg = "文件不存在：" + fileItem.getDisplayName();
            currentExportIndex++;
            // 继续处理下一个文件
            exportNextFile(subscriber);
            return;
        }
        
        // 生成输出路径
        String outputName = fileItem.getDisplayName();
        // 移除原始扩展名
        int extIndex = outputName.lastIndexOf('.');
        if (extIndex > 0) {
            outputName = outputName.substring(0, extIndex);
        }
        // 添加新的扩展名
        String extension = audio_format_items[format_position].toLowerCase();
        outputName += "." + extension;
        
        String outputPath = savePath + File.separator + outputName;
        
        // 如果文件已存在，添加序号
        File outputFile = new File(outputPath);
        int index = 1;
        // Picks a free name by adding a counter: if song.wav exists it tries song_1.wav, then
        // song_2.wav. outputName always has a dot here, since an extension was just added.
        while (outputFile.exists()) {
            String baseName = outputName.substring(0, outputName.lastIndexOf('.'));
            String ext = audio_format_items[format_position].toLowerCase();
            outputPath = savePath + File.separator + baseName + "_" + index + "." + ext;
            outputFile = new File(outputPath);
            index++;
        }
        
        // 创建编辑器
        final HuaweiAudioEditor editor = HuaweiAudioEditor.create(mActivity.getApplicationContext());
        final String finalOutputPath = outputPath;
        final Subscriber<? super ExportProgress> currentSubscriber = subscriber;
        final int currentIndex = currentExportIndex;
        
        // The environment is set up before the timeline is used to add a lane and asset.
        editor.initEnvironment();
        
        // 添加音轨和资源
        HAEAudioLane lane = editor.getTimeLine().appendAudioLane();
        lane.setMute(0);
        HAEAudioAsset asset = lane.appendAudioAsset(fileItem.getData(), 0L);
        
        if (asset == null) {
            // The editor is released before the next file so each failed load does not keep one
            // alive.
            HAEAudioManager.getInstance().releaseSomeEditor(editor);
            lastErrorMsg = "无法加载文件：" + fileItem.getDisplayName();
            currentExportIndex++;
            exportNextFile(currentSubscriber);
            return;
        }
        
        asset.setAudioName(fileItem.getDisplayName());
        
        // 应用音效到当前资源
        applyEffectsToAsset(asset);
        
        // 设置导出进度回调
        editor.setExportAudioCallback(new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(final long timestamp, final long totalDuration) {
                // 计算当前文件的进度
                int fileProgress = (int) ((timestamp * 100.0) / totalDuration);
                
                // 限制进度更新频率，超过5%才更新
                if (fileProgress - lastExportProgress > 5 || fileProgress == 0) {
                    // 更新总进度（包括已完成文件的进度）
                    int totalProgress = (int) (((currentIndex * 100.0) + fileProgress) / totalExportCount);
                    lastExportProgress = fileProgress;
                    
                    currentSubscriber.onNext(new ExportProgress(totalProgress));
                }
            }

            @Override
            public void onCompileFinished() {
                // 在主线程继续处理
                AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                    // 释放当前文件对应的编辑器
                    HAEAudioManager.getInstance().releaseSomeEditor(editor);
                    exportedCount++;
                    exportedFiles.add(finalOutputPath);
                    currentExportIndex++;
                    lastExportProgress = 0; // 重置进度计数器
                    exportNextFile(currentSubscriber);
                });
            }

            @Override
            public void onCompileFailed(final int errCode, final String errorMsg) {
                // 在主线程继续处理
                AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                    HAEAudioManager.getInstance().releaseSomeEditor(editor);
                    // The message uses the 1-based file position and overwrites any earlier error.
                    lastErrorMsg = "文件" + (currentIndex + 1) + "导出失败：" + errorMsg;
                    currentExportIndex++;
                    lastExportProgress = 0; // 重置进度计数器
                    exportNextFile(currentSubscriber);
                });
            }
        });
        
        // 导出配置
        HAEAudioProperty property = new HAEAudioProperty();
        property.setEncodeFormat(audio_format_params[format_position]);
        property.setSampleRate(audio_rate_params[rate_position]);
        property.setChannels(2);
        
        // 开始导出
        editor.exportAudio(property, outputPath);
    }
    
    /**
     * Noise reduction is set on the asset directly; the equalizer, style, environment and surround
     * settings go through RequestParas, which is only read and written back when at least one of
     * them is set.
     */
    private void applyEffectsToAsset(HAEAudioAsset asset) {
        // 应用降噪
        if (reduceNoise) {
            asset.reduceNoise(true);
        }
        
        // 应用音效（均衡器、风格、环境和声场）
        if (equalizerInfo != null || stylePosition > 0 || environmentType >= 0 || surroundType >= 0) {
            RequestParas requestParas = asset.getRequestParas();
            
            // 应用EQ模式
            if (equalizerInfo != null && equalizerInfo.getValues() != null) {
                // The same band gains are used for the left and the right channel.
                requestParas.setEqModule(1);
                requestParas.setsEQLGain(equalizerInfo.getValues());
                requestParas.setsEQRGain(equalizerInfo.getValues());
            }
            
            // 应用LBA（风格）
            if (stylePosition > 0) {
                // Each module is also switched off when it is not chosen, so the written
                // parameters match the current settings in full.
                requestParas.setLbaModule(1);
            } else {
                requestParas.setLbaModule(0);
            }

            // 应用环境音效
            if (environmentType >= 0) {
                requestParas.setEtModule(1);
                requestParas.setEnvironmentType(environmentType);
            } else {
                requestParas.setEtModule(0);
                requestParas.setEnvironmentType(-1);
            }

            // 应用声场渲染
            if (surroundType >= 0) {
                requestParas.setSurroundModule(1);
                requestParas.setSurroundType(surroundType);
            } else {
                requestParas.setSurroundModule(0);
            }

            asset.setRequestParas(requestParas);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // While an export is running, returning to the screen repeats the spoken notice.
        if (null != exportLoadingDialog && exportLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在处理，请稍后");
        }
    }

    @Override
    public String getPromptText() {
        return "批量编辑界面";
    }
    
    /**
     * Overall batch progress in percent, carried from the export chain to onNext.
     */
    private static class ExportProgress {
        int progress;
        
        ExportProgress(int progress) {
            this.progress = progress;
        }
    }
    
    /**
     * Pairs one file with the batch's subscriber; exportFiles creates one task per entry in
     * fileList.
     */
    private static class ExportTask {
        final LocalSongItem fileItem;
        final Subscriber<? super ExportProgress> subscriber;
        
        ExportTask(LocalSongItem fileItem, Subscriber<? super ExportProgress> subscriber) {
            this.fileItem = fileItem;
            this.subscriber = subscriber;
        }
    }
}
