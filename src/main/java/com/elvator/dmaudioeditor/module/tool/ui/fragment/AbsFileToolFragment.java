/*
 * Base screen for tools that process one chosen audio or video file into a new output file. The
 * constructor picks an output directory from the subclass's export type and asks for it to be
 * created. The list offers source selection and, for audio, a preview of the source. Picker
 * results come back over the event bus as FileSelectEvents, which set the source path or the
 * output directory and derive a default output name. Subclasses run the work, report progress from
 * worker threads through the posting helpers, and finish with completeTask, which opens
 * CompleteTaskFragment.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordEffectEvent;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.io.File;
import java.util.List;

public abstract class AbsFileToolFragment extends BaseFragment {
    /**
     * Bound to the main looper, so callbacks from worker threads update the dialog, speech and
     * activity on the UI thread.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last percentage spoken by setSafeProgress. showProgress resets it to 0, so each
     * run starts announcing afresh.
     */
    private long lastProgress = 0;

    protected HAEAudioAsset audioAsset;

    protected String dstDirPath;
    protected String originFilePath;
    protected String dstFileName;

    /**
     * Zero means a standalone tool run. Any other value blocks every command click, lets a
     * RecordEffectEvent close this screen, and is handed on to CompleteTaskFragment.
     */
    protected int action = 0;

    private final LoadingDialog dialog;

    public AbsFileToolFragment(CommonListActivity mainActivity) {
        super(mainActivity);
        dialog = new LoadingDialog(mActivity, true);

        // getExportType is called during construction, before subclass field initializers run, so
        // an override must not read subclass instance fields. A record type uses the record
        // project directory; any other type uses a subfolder of the update directory named after
        // the type's description.
        if (ProjectExportType.RECORD == getExportType()) {
            dstDirPath = FileManager.getRecordProjectDir();
        } else {
            dstDirPath = FileManager.getUpdateProjectDir() + File.separator + getExportType().getDescription();
        }
        FileManager.mkdirs(dstDirPath);
    }

    protected abstract ProjectExportType getExportType();

    protected String getPrefix() {
        return "";
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(FileSelectEvents.class);
        addObservable(RecordEffectEvent.class);
    }


    @Override
    public void fillListView(List<ListItem> listItems) {
        // The label switches on isSelectVideo. The description shows the chosen path, or the
        // subclass default, which is null unless overridden.
        listItems.add(new CmdListItem(R.string.file_origin_path, isSelectVideo() ? "选择视频" : "选择音频", Fusion.isEmpty(originFilePath) ? getOriginDefaultDesc() : originFilePath));
        if (!isSelectVideo()) {
            listItems.add(new CmdListItem(R.string.test_play_origin, mActivity.getString(R.string.test_play_origin)));
        }
    }

    protected boolean isSelectVideo() {
        return false;
    }

    protected String getOriginDefaultDesc() {
        return null;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        // This check runs before the switch, so even source selection is ignored while action is
        // nonzero.
        if (action != 0) {
            return;
        }
        switch (item.cmdStrId) {
            case R.string.file_origin_path:
                onSelectFile();
                break;
            case R.string.file_output_dir:
                // Type 2 asks the picker for a directory; the result returns as a FileSelectEvents
                // of type 2.
                onSelectFile(2);
                break;
            case R.string.file_output_name:
                // The validator rejects empty input, input made only of spaces, and more than 30
                // non-space characters.
                InputDialog.openInput(this, "请输入输出文件名(不含后缀)", dstFileName, InputType.TYPE_CLASS_TEXT, new Validator() {
                    @Override
                    public String isValid(String s) {
                        if (Fusion.isEmpty(s)) {
                            return "输入内容不能为空";
                        }
                        String useNoEmpty = s.replace(" ", "");
                        if (Fusion.isEmpty(useNoEmpty)) {
                            return "输入内容不能为空，空格不算哦";
                        }
                        if (useNoEmpty.length() > 30) {
                            return "输入内容不能超过30个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不能为空，最多可输入30个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 30;
                    }

                    @Override
                    public boolean isMultiLine() {
                       return false;
                    }
                }, t -> {
                    // The stored name has its spaces stripped, while the row shows the text as
                    // typed; for example, "my song" is stored as "mysong".
                    dstFileName = t.replace(" ", "");
                    item.cmdDes = t;
                    refreshModel();
                });
                break;
            case R.string.test_play_origin:
                testOriginFilePlay();
                break;
        }
    }

    protected void testOriginFilePlay() {
        if (Fusion.isEmpty(originFilePath)) {
            Fusion.syncForceTTS("请先选择音频文件");
            return;
        }
        File originFile = new File(originFilePath);
        if (!originFile.exists()) {
            Fusion.syncForceTTS("所选音频文件不存在");
            return;
        }
        // The base testPlay loads the source into the lane manager and returns false, so the
        // single-play screen opens. An override that returns true skips opening it.
        if (!testPlay()) {
            HAESinglePlayUiActivity.intentActivity(getBaseActivity(), false, true);
        }
    }

    @Override
    public void rxBusEvent(Object event) {
        // Type 2 results set the output directory; any other type sets the source file. Empty
        // paths, missing files and entries of the wrong kind (file versus directory) are dropped
        // silently.
        if (event instanceof FileSelectEvents) {
            String filePath = ((FileSelectEvents) event).getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            if (((FileSelectEvents) event).getType() == 2) {
                if (!file.isDirectory()) {
                    return;
                }
                dstDirPath = file.getAbsolutePath();
                updateItem(R.string.file_output_dir, dstDirPath, true);
            } else {
                if (file.isDirectory()) {
                    return;
                }
                originFilePath = file.getAbsolutePath();
                // A default name is derived only when none has been set yet: the prefix plus the
                // file name, cut at its last dot, with spaces removed. For example, an empty
                // prefix and "my clip.mp3" give "myclip".
                if (Fusion.isEmpty(dstFileName)) {
                    dstFileName = getPrefix() + file.getName();
                    if (dstFileName.indexOf('.') != -1) {
                        dstFileName = dstFileName.substring(0, dstFileName.lastIndexOf('.')).replace(" ", "");
                    }
                }
                refreshListView();
                Fusion.syncForceTTS(getPromptText());
            }
        } else if (action != 0) {
            if (event instanceof RecordEffectEvent) {
                back();
            }
        }
    }

    protected void onSelectFile() {
        // Both overloads reset the select-file use type to 0 before opening the picker. This one
        // requests type 1 for video and type 0 for audio.
        AEApplication.getInstance().setSelectFileUseType(0);
        FileSelectorActivity.intentActivity(mActivity, isSelectVideo() ? 1 : 0);
    }

    protected void onSelectFile(int type) {
        AEApplication.getInstance().setSelectFileUseType(0);
        FileSelectorActivity.intentActivity(mActivity, type);
    }

    protected void setProgressTitle(String title) {
        dialog.setProgressDefaultText(title);
    }

    protected void showProgress() {
        lastProgress = 0;
        dialog.show();
        dialog.setCancelable(true);
        // The callback's return value decides whether the dialog may close. It returns true only
        // when the dialog is no longer showing. Otherwise it keeps the dialog open and either says
        // the task cannot be cancelled or asks for confirmation. A confirmed cancel calls
        // onCancelTak and then dismisses the dialog.
        dialog.setCancelFunc(() -> {
            if (!dialog.isShowing()) {
                return true;
            }
            if (!checkCancel()) {
                ToolUtil.syncForcePrompt("当前任务不可取消");
                return false;
            }
            ConfirmDialog.open(mActivity, "当前任务正在进行中，确定要结束吗？", value -> {
                if(value){
                    onCancelTak();
                    dialog.dismiss();
                }
            });
            return false;
        });
    }

    /**
     * These are hooks for subclasses: the first allows cancelling by default, and the cancel
     * action does nothing by default.
     */
    protected boolean checkCancel() {
        return true;
    }

    protected void onCancelTak() {
    }

    protected void dismissProgress() {
        uiHandler.post(dialog::dismiss);
    }

    /**
     * Worker threads can call this, because the dialog update is posted to the main handler.
     */
    protected void setSafeProgress(int progress) {
        uiHandler.post(() -> dialog.setProgress("已执行：" + progress + "%"));
    }

    protected void setSafeProgress(String title, int progress) {
        uiHandler.post(() -> {
            // A value of -1 means indeterminate progress and shows only the title with an
            // ellipsis. Other values are also spoken once they exceed the last spoken value by
            // more than 20. For example, 25 is spoken, 40 is not (a gap of 15), and 46 is (a gap
            // of 21).
            if (progress == -1) {
                dialog.setProgress(title + "...");
            } else {
                dialog.setProgress(title + progress + "%");
                if (progress - lastProgress > 20) {
                    ToolUtil.syncForcePrompt("百分之" + progress);
                    lastProgress = progress;
                }
            }
        });
    }

    protected void safeShowToast(String info) {
        uiHandler.post(() -> Fusion.syncForceTTS(info));
    }

    protected void completeTask(String filePath, String title) {
        File originFile = null;
        if (originFilePath != null) {
            originFile = new File(originFilePath);
        }
        String name;
        // The name passed on is the existing source's file name without its extension, such as
        // "talk" for "talk.m4a". If there is no source file, the current output name is used.
        if (originFile != null && originFile.exists()) {
            String fileName = originFile.getName();
            name = fileName.lastIndexOf('.') != -1 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        } else {
            name = dstFileName;
        }
        uiHandler.post(()-> mActivity.enter(new CompleteTaskFragment(mActivity, originFilePath, new File(filePath), dstDirPath,  name, title, getExportType(), action, null)));
    }

    protected boolean testPlay() {
        // The loaded asset is kept in audioAsset for subclasses.
        audioAsset = HAELaneManager.getInstance().initialize(getBaseActivity(), originFilePath, dstFileName);
        return false;
    }

    protected void release() {
        HAELaneManager.getInstance().release();
    }

    @Override
    public boolean onBackPressed() {
        // Releases the lane manager before the default back handling runs.
        release();
        return super.onBackPressed();
    }
}
