/*
 * Shows the separated tracks made from one source file and lets the user open each one in the
 * completion screen to save it. savedPaths is the shared record: the completion callback adds
 * paths to it, and collectUnsavedPaths checks each list entry against it when the user leaves. On
 * back, confirming registers each unsaved file as a separation export and a gallery item, and
 * declining deletes them.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class SeparationCompleteFragment extends BaseFragment {

    private final String originFilePath;
    /**
     * Holds paths the user has saved, both the original output path and any different path
     * returned by the save; being a set, repeated adds are harmless.
     */
    private final Set<String> savedPaths = new HashSet<>();
    private final List<SeparationBean> separationBeans;

    public SeparationCompleteFragment(CommonListActivity mActivity, String originFilePath, List<SeparationBean> separationBeans) {
        super(mActivity);
        this.separationBeans = separationBeans;
        this.originFilePath = originFilePath;
    }

    @Override
    public void fillListView(List<ListItem> listItems){
        separationBeans.forEach(it -> {
            File file = new File(it.getOutAudioPath());
            // Outputs whose file no longer exists are skipped, so the list can be shorter than
            // separationBeans.
            if (file.exists()){
                SeparationFragment.SeparationSourceType type = SeparationFragment.SeparationSourceType.findByType(it.getInstrument());
                // The entity holds the output path, the title is the source type label and the
                // description is the file name.
                listItems.add(new BaseListItem(type.display, file.getName(), it.getOutAudioPath()));
            }
        });
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        BaseListItem item = (BaseListItem) listItem;
        final String entity = (String) item.getEntity();
        File outFile = new File(entity);
        // If the file was removed in the meantime, the click does nothing.
        if (!outFile.exists()){
            return;
        }
        String dstDirPath = outFile.getParent();
        String mFileName = outFile.getName();
        // Strips only the last extension, so "a.mp3.wav" becomes "a.mp3"; a name with no dot is
        // kept whole.
        mFileName = mFileName.indexOf('.') != -1 ? mFileName.substring(0, mFileName.lastIndexOf('.')) : mFileName;
        mActivity.enter(new CompleteTaskFragment(mActivity, true, originFilePath, outFile, dstDirPath, mFileName, "音源分离-"+item.getItem(), ProjectExportType.SEPARATION, o -> {
            // The original path counts as saved whenever the callback fires, even when the result
            // is not a String.
            savedPaths.add(entity);
            if (o instanceof String){
                String path = (String) o;
                savedPaths.add(path);
                // When saving produced a different path, the item is repointed so that a later
                // back press checks the new file rather than the old one.
                if (!path.equals(entity)){
                    item.setEntity(path);
                    item.setDescription(new File(path).getName());
                    refreshModel();
                }
            }
        }));
    }

    private List<String> collectUnsavedPaths(){
        List<String> list = new ArrayList<>();
        getListModel().forEach(item -> {
            if (item instanceof BaseListItem){
                String entity = (String) ((BaseListItem) item).getEntity();
                // Paths already in savedPaths are left out; for example, three tracks with one
                // saved yield two paths.
                if (!savedPaths.contains(entity)){
                    list.add(entity);
                }
            }
        });
        return list;
    }

    @Override
    public boolean onBackPressed() {
        List<String> list = collectUnsavedPaths();
        // With nothing unsaved, the screen is left at once and no dialog is shown.
        if (list.isEmpty()) {
            back();
            return true;
        }
        ConfirmDialog.open(mActivity, "生成的作品未保存，是否需要保存？", (confirm) -> {
            if (confirm) {
                list.forEach(it -> {
                    FileUtils.updateGallery(mActivity, it);
                    ProjectExportService.insertExport(ProjectExportType.SEPARATION, new File(it), null);
                    savedPaths.add(it);
                });
                ToolUtil.syncForcePrompt("保存成功！");
                back();
            } else {
                // Declining removes every unsaved output file from disk before leaving.
                list.forEach((Consumer<String>) FileUtils::deleteFile);
                ToolUtil.syncForcePrompt("文件已删除！");
                back();
            }
        });
        // Returns true on both paths; when the dialog is shown, leaving happens only from its
        // callback.
        return true;
    }

    @Override
    public String getPromptText() {
        return "音源分离结果界面";
    }
}
