/*
 * Moves and renames one exported work. The target folder comes from FileSelectorActivity, which
 * answers with a FileSelectEvents on RxBus, and the new base name comes from an input dialog.
 * Saving keeps the original extension, renames the file on disk, updates the stored export record,
 * and posts a type-0 ProjectManagerOperationEvent with the result so the operation screen can
 * refresh. The change flag records unsaved edits and makes a back press ask whether to save.
 */
package com.elvator.dmaudioeditor.module.manager.fragment;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.ProjectManagerOperationEvent;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.List;

public class ProjectManagerUpdateFragment extends BaseFragment {
    private final ProjectExportType type;
    private final int id;
    private final File file;
    /**
     * Set by any folder pick or name edit; onBackPressed reads it to decide whether to prompt.
     */
    private boolean change;
    private String dstDirPath;
    private String dstFileName;

    public ProjectManagerUpdateFragment(CommonListActivity activity, ProjectExportInfo info) {
        super(activity);
        // The stored int is used as the enum ordinal, so it must be between 0 and the enum's size
        // minus one, or this throws ArrayIndexOutOfBoundsException.
        this.type = ProjectExportType.values()[info.getType()];
        this.id = info.getId();
        this.file = new File(info.getFilePath());
        // Defaults to the file's current folder, so saving with no edits targets the same path.
        this.dstDirPath = file.getParent();
        // save appends the extension to this value, so it is treated as the base name.
        this.dstFileName = info.getName();
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if(event instanceof FileSelectEvents) {
            FileSelectEvents events = (FileSelectEvents) event;
            String filePath = events.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }

            // 类型 2 表示选择的是目录
            if (events.getType() == 2) {
                // Only type-2 events that point at an existing directory change the target; empty
                // paths, missing files and other types are ignored.
                if (!file.isDirectory()) {
                    return;
                }
                change = true;
                dstDirPath = file.getAbsolutePath();
                // Refreshes the folder row in place to show the newly picked path.
                updateItem(R.string.file_output_dir, dstDirPath, true);
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // If the folder is empty, the row shows help text instead of a path.
        itemList.add(new CmdListItem(R.string.file_output_dir, "保存路径", Fusion.isEmpty(dstDirPath) ? getOutputDefaultDesc() : dstDirPath));
        itemList.add(new CmdListItem(R.string.file_output_name, "文件名", dstFileName + "，点击可修改"));
        itemList.add(new CmdListItem(R.string.save, mActivity.getString(R.string.save)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.save:
                save();
                break;

            case R.string.file_output_dir:
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;

            case R.string.file_output_name:
                // The callback runs only when input is accepted; it rewrites the row text,
                // refreshes the list and marks the screen as changed.
                InputDialog.openInput(this, "请输入输出文件名(不含后缀)", dstFileName, 1, InputDialog.DefaultValidator, filename -> {
                    dstFileName = filename;
                    cmdListItem.cmdDes = dstFileName + "，点击可修改";
                    refreshModel();
                    change = true;
                });
                break;
        }
    }

    /**
     * Extension comes from the last '.' of the full path. Example: /a/song.mp3 renamed to "mix" in
     * /b becomes /b/mix.mp3. A path with no '.' gives no extension.
     */
    private void save(){
        String path = this.file.getAbsolutePath();
        int index = path.lastIndexOf('.');
        String extName = index < 0 ? "" : path.substring(index);
        String filename = dstFileName + extName;
        String dst = dstDirPath + File.separator + filename;
        // If the target equals the current path, no rename is attempted, but the record is still
        // updated and the event still posted.
        if(this.file.getAbsolutePath().equals(dst)){
            ToolUtil.syncForcePrompt("保存成功！");
            FileUtils.updateGallery(mActivity, dst);
            // The event is posted from the update callback, so listeners receive the updated
            // record rt.
            ProjectExportService.updateExport(this.id, this.type, new File(dst),
                    rt -> RxBus.getInstance().post(ProjectManagerOperationEvent.class,
                            new ProjectManagerOperationEvent(this.id, 0, rt)));
            back();
            return;
        }
        File toFile = new File(dst);
        // An existing file at the target is never overwritten; the save stops and the screen stays
        // open.
        if(toFile.exists()){
            ToolUtil.syncForcePrompt("保存失败，目标文件已存在！");
            return;
        }
        // File.renameTo returns false instead of throwing, for example when the folder is missing
        // or the move crosses file systems; the failure prompt covers these cases.
        if(this.file.renameTo(toFile)){
            ToolUtil.syncForcePrompt("保存成功！");
            FileUtils.updateGallery(mActivity, dst);
            ProjectExportService.updateExport(this.id, this.type, new File(dst),
                    rt -> RxBus.getInstance().post(ProjectManagerOperationEvent.class,
                            new ProjectManagerOperationEvent(this.id, 0, rt)));
            back();
        }
        else{
            ToolUtil.syncForcePrompt("保存失败，请检查保存路径是否正确！");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press. The dialog then saves or leaves, and if the save
        // fails the screen stays open.
        if(change) {
            ConfirmDialog.open(mActivity, "当前修改未保存，是否需要保存？", (flag) -> {
                if(flag) {
                    save();
                } else {
                    back();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Protected, so a subclass can override this help text.
     */
    protected String getOutputDefaultDesc() {
        return "点击进入某个文件夹后，右划选择当前文件夹作为目标文件夹";
    }

    @Override
    public String getPromptText() {
        return "作品修改界面";
    }
}
