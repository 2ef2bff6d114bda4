/*
 * Shows a preview-and-save screen for a file a tool has just produced. The list plays the result,
 * and the source when one is known; in action 0 it also shows the output directory and name, plus
 * save and save-and-copy. In action 0, saving moves the generated file to directory/name plus its
 * extension, updates the gallery and records the export. Other actions post a RecordEffectEvent
 * instead. Backing out without noDelete asks whether to save the file or delete it, and the
 * refresh handler is told the outcome.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordEffectEvent;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.io.File;
import java.util.List;

public class CompleteTaskFragment extends BaseFragment {
    /**
     * This is the generated file. It is renamed into place on save or deleted when the user
     * declines to save.
     */
    private final File file;
    private final ProjectExportType type;
    /**
     * When true, back is not intercepted and no save-or-delete prompt appears.
     */
    private boolean noDelete = false;
    private final String tag;
    private String dstDirPath;
    private String dstFileName;
    private int action;
    /**
     * Path of the source file; when it is null, the row to play the source is hidden.
     */
    private final String lastFilePath;

    /**
     * The convenience constructors all delegate with action 0. The noDelete variants set the flag
     * after delegating.
     */
    public CompleteTaskFragment(CommonListActivity mainActivity, boolean noDelete, String originPath, File filePath, String dstDirPath, String dstFileName, String tag, ProjectExportType type) {
        this(mainActivity, originPath, filePath, dstDirPath, dstFileName, tag, type, 0, null);
        this.noDelete = noDelete;
    }

    public CompleteTaskFragment(CommonListActivity mainActivity, boolean noDelete, String originPath, File filePath,  String dstDirPath, String dstFileName, String tag, ProjectExportType type, CommonListFragment.RefreshRequestHandler handler) {
        this(mainActivity, originPath, filePath, dstDirPath, dstFileName, tag, type, 0, handler);
        this.noDelete = noDelete;
    }

    public CompleteTaskFragment(CommonListActivity mainActivity,String originPath, File filePath, String dstDirPath, String dstFileName, String tag, ProjectExportType type) {
        this(mainActivity, originPath, filePath, dstDirPath, dstFileName, tag, type, 0, null);
    }

    /**
     * The lastFilePath argument is the source path; completeTask passes originFilePath here.
     */
    public CompleteTaskFragment(CommonListActivity mainActivity, String lastFilePath, File filePath, String dstDirPath, String dstFileName, String tag, ProjectExportType type, int action, CommonListFragment.RefreshRequestHandler handler) {
        super(mainActivity, handler);
        this.file = filePath;
        this.tag = tag;
        this.type = type;
        this.dstDirPath = dstDirPath;
        this.dstFileName = dstFileName;
        this.action = action;
        this.lastFilePath = lastFilePath;
    }

    protected String getOutputDefaultDesc() {
        return "点击进入某个文件夹后，右划选择当前文件夹作为目标文件夹";
    }
    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof FileSelectEvents) {
            String filePath = ((FileSelectEvents) event).getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            // Only directory selections (type 2) matter on this screen; source-file results are
            // ignored.
            if (((FileSelectEvents) event).getType() == 2) {
                if (!file.isDirectory()) {
                    return;
                }
                dstDirPath = file.getAbsolutePath();
                updateItem(R.string.file_output_dir, dstDirPath, true);
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        if (lastFilePath != null) {
            listItems.add(new CmdListItem(R.string.test_play_origin, "试听原音频"));
        }
        // The directory and name rows appear only in action 0, because other actions save through
        // RecordEffectEvent and never use them.
        if (action == 0) {
            listItems.add(new CmdListItem(R.string.file_output_dir, "保存路径", Fusion.isEmpty(dstDirPath) ? getOutputDefaultDesc() : dstDirPath));
            listItems.add(new CmdListItem(R.string.file_output_name, "文件名", dstFileName + "，点击可修改"));
        }
        listItems.add(new CmdListItem(R.string.save, mActivity.getString(R.string.save)));
        listItems.add(new CmdListItem(R.string.save_and_copy, mActivity.getString(R.string.save_and_copy)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.file_output_dir:
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
            case R.string.file_output_name:
                // Unlike the tool screen, the name is stored exactly as entered, under the default
                // validator.
                InputDialog.openInput(this, "请输入输出文件名(不含后缀)", dstFileName, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, t -> {
                    dstFileName = t;
                    item.cmdDes = t + "，点击可修改";
                    refreshModel();
                });
                break;
            case R.string.record_play:
                testPlay(file.getAbsolutePath(), dstFileName);
                break;
             case R.string.test_play_origin:
                 // lastFilePath is non-null here because this row is added only in that case.
                 File originFile = new File(lastFilePath);
                 if (!originFile.exists()) {
                     Fusion.syncForceTTS("原音频文件不存在");
                     return;
                 }
                 testPlay(lastFilePath, originFile.getName());
                 break;
            case R.string.save:
                beginSave(false);
                break;
            case R.string.save_and_copy:
                beginSave(true);
                break;
        }
    }

    public void beginSave(boolean clipboard) {
        // Action 2 saves without asking. Action 1 warns that the original recording will be
        // overwritten. Every other action asks a plain save confirmation.
        if (action == 2){
            save(clipboard);
        } else {
            String tips = action == 1?
                    "确定要为录音添加当前的"+tag+"吗，确定后将会覆盖原录音文件？":"确定要保存生成的作品吗？";
            ConfirmDialog.open(mActivity, tips, value -> {
                if (value) {
                    save(clipboard);
                }
            });
        }
    }

    private void testPlay(String editPath, String dstFileName) {
        HAELaneManager.getInstance().initialize(mActivity, editPath, dstFileName);
        HAESinglePlayUiActivity.intentActivity(mActivity, false, true);
    }

    private void copyToClipboard(String filePath) {
        if (Fusion.isEmpty(filePath)) {
            ToolUtil.syncForcePrompt("请先选择保存路径");
            return;
        }
        String finalFilePath = filePath;
        // The file is loaded to get an asset, a copy of it is added to the audio manager, and the
        // lane manager is released. That release also drops anything loaded there for preview.
        HAEAudioAsset audioAsset = HAELaneManager.getInstance().initialize(getBaseActivity(), finalFilePath, dstFileName);
        HAEAudioManager.getInstance().addCopyHaeAudioAsset(audioAsset.copy());
        HAELaneManager.getInstance().release();
    }


    private void save(boolean isWriteClipboard) {
        String preFilePath = file.getAbsolutePath();
        //以项目产生改变的方式保存
        if (action != 0) {
            // The file is not moved here. The event carries the generated path, name and type, and
            // a tool screen with a nonzero action reacts by going back. The handler receives null.
            RxBus.getInstance().post(RecordEffectEvent.class, new RecordEffectEvent(preFilePath, dstFileName, type));
            if (isWriteClipboard) {
                copyToClipboard(preFilePath);
            }
            if (handler != null) {
                handler.onRefreshRequest(null);
            }
            back();
            return;
        }
        //以生成文件方式保存
        int dot = preFilePath.lastIndexOf('.');
        // The suffix keeps the generated file's extension, dot included. For example,
        // "/tmp/out.mp3" with name "song" and directory "/x" gives "/x/song.mp3"; a path with no
        // dot gets no suffix.
        String fileSuffix = dot < 0 ? "" : preFilePath.substring(dot);
        String newFileName = dstFileName + fileSuffix;
        String dstFilePath = dstDirPath + File.separator + newFileName;
        // A target equal to the source path, or any other existing file at that path, is confirmed
        // here.
        if ((!Fusion.isEmpty(lastFilePath) && lastFilePath.equals(dstFilePath))
                || (!preFilePath.equals(dstFilePath) && new File(dstFilePath).exists())) {
            ConfirmDialog.open(mActivity, "检测到当前路径下存在相同文件名的文件，是否覆盖。" +
                    "右滑覆盖，左滑返回重新修改文件名。？", value-> {
                if(value){
                    beginSave(preFilePath, dstFilePath, isWriteClipboard);
                }
            });
        } else {
            beginSave(preFilePath, dstFilePath, isWriteClipboard);
        }
    }

    private void beginSave(String preFilePath, String dstFilePath, boolean isWriteClipboard) {
        // The file already sits at the target, so no rename happens, but the success message,
        // gallery update and export record still apply.
        if (preFilePath.equals(dstFilePath)) {
            ToolUtil.syncForcePrompt("保存成功！");
            FileUtils.updateGallery(mActivity, dstFilePath);
            ProjectExportService.insertExport(type, new File(dstFilePath), null);

            if (isWriteClipboard) {
                copyToClipboard(dstFilePath);
            }
            if (handler != null) {
                handler.onRefreshRequest(dstFilePath);
            }
            back();
            return;
        }

        File dest = new File(dstFilePath);
        // File.renameTo returns false when the move fails. In that case only an error is
        // announced, and the file stays where it was.
        if (file.renameTo(dest)) {
            if (isWriteClipboard) {
                copyToClipboard(dstFilePath);
                ToolUtil.syncForcePrompt("文件已保存并复制到剪贴板中！");
            } else {
                ToolUtil.syncForcePrompt("保存成功！");
            }
            FileUtils.updateGallery(mActivity, dstFilePath);
            ProjectExportService.insertExport(type, new File(dstFilePath), null);
            if (handler != null) {
                handler.onRefreshRequest(dstFilePath);
            }
            back();
        } else {
            ToolUtil.syncForcePrompt("保存失败，请检查保存路径是否正确！");
        }
    }

    @Override
    public boolean onBackPressed() {
        if (noDelete) {
            return false;
        }
        // Returning true consumes the back press; the dialog then decides the outcome. Accepting
        // runs the normal save. Declining deletes the generated file, notifies the handler with
        // null and leaves the screen.
        ConfirmDialog.open(mActivity, "生成的作品未保存，是否需要保存？",
                value -> {
                    if (value) {
                        save(false);
                    } else {
                        FileUtils.deleteFile(file);
                        ToolUtil.syncForcePrompt("文件已删除！");
                        if (handler != null) {
                            handler.onRefreshRequest(null);
                        }
                        back();
                    }
                });
        return true;
    }

    @Override
    public String getPromptText() {
        // The spoken title is the tag with a fixed preview suffix.
        return tag + "生成预览界面";
    }
}
