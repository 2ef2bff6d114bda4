/*
 * Lets the user pick one environment effect for an audio file, preview it, and write a processed
 * copy. fillListView builds the menu rows, and onCmdItemClicked opens a sub-list of
 * EnvironmentType values whose choice is stored in current. That one field then drives the output
 * prefix, the preview's RequestParas and the HAESceneFile used for export. Export runs on a new
 * thread. The SDK reports back through the ChangeSoundCallback methods on this class, which close
 * the progress dialog and, on success, hand the path to completeTask.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAESceneFile;
import com.huawei.hms.audioeditor.sdk.engine.audio.RequestParas;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AppendEnvironmentFragment extends AbsFileToolFragment implements ChangeSoundCallback {
    /**
     * Created anew on the worker thread for each export, so it stays null until the first export
     * starts and onCancelTak then has nothing extra to stop.
     */
    private HAESceneFile scene; // 环境音效类定义

    /**
     * Selected effect, CLOSE until the user picks one; getPrefix, testPlay and generator all read
     * it.
     */
    private EnvironmentType current = EnvironmentType.CLOSE;

    public AppendEnvironmentFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在添加环境效果...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.APPENDENVIRONMENT;
    }

    @Override
    protected String getPrefix() {
        // Output name prefix: "_" when no effect is chosen, otherwise the effect's label followed
        // by "_".
        return (current == EnvironmentType.CLOSE ? "_" : current.info + "_");
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "环境效果说明", mActivity.getString(R.string.remark_append_environment)));
        super.fillListView(listItems);
        // Shows the current effect's label as the row value, so the row reflects current whenever
        // the list is rebuilt.
        listItems.add(new CmdListItem(R.string.file_environment, mActivity.getString(R.string.file_environment), current.info));
        listItems.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        listItems.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.file_environment:
                // The sub-list's row ids are enum ids, not string resources; the callback accepts
                // only an Integer, maps it back through valueOfId and returns to this screen.
                mActivity.enter(new CommonListFragment(mActivity, (selected) -> {
                    if (selected instanceof Integer) {
                        current = EnvironmentType.valueOfId((int) selected);
                        mActivity.back();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        listItems.addAll(Arrays.stream(EnvironmentType.values())
                                .map(type -> new CmdListItem(type.id, type.info))
                                .collect(Collectors.toList()));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem listItem) {
                        // Passes the clicked row's enum id on as the selection value.
                        handler.onRefreshRequest(listItem.cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "环境音效选择界面";
                    }
                });
                break;
            case R.string.record_play:
                testPlay();
                break;
            case R.string.file_generator:
                generator();
                break;
            default:
                super.onCmdItemClicked(cmdListItem);
        }
    }

    @Override
    protected boolean testPlay() {
        // With no source file there is nothing to preview; it prompts and still returns true.
        if (Fusion.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return true;
        }
        super.testPlay();
        RequestParas requestParas = audioAsset.getRequestParas();
        // CLOSE switches the environment module off and any other type switches it on; CLOSE has
        // id -1, so the type written below matches the -1 set here.
        if (current == EnvironmentType.CLOSE) {
            requestParas.setEtModule(0);
            requestParas.setEnvironmentType(-1);
        } else {
            requestParas.setEtModule(1);
        }
        requestParas.setEnvironmentType(current.id);
        audioAsset.setRequestParas(requestParas);
        HAESinglePlayUiActivity.intentActivity(getBaseActivity());
        return true;
    }

    private void generator(){
        if (TextUtils.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)){
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        showProgress();
        new Thread(() -> {
            // Keeps the source extension on the output name: "/music/a.mp3" gives dstFileName +
            // ".mp3", and a path with no dot adds nothing.
            int dot = originFilePath.lastIndexOf('.');
            String fileName = dstFileName + (dot < 0 ? "" : originFilePath.substring(dot));
            scene = new HAESceneFile();
            // The SDK receives the enum id, not the declaration position, so GRAMOPHONE sends 3
            // and UNDERWATER sends 2.
            scene.setTypeOfFile(current.id);
            scene.applyAudioFile(originFilePath, dstDirPath, fileName, AppendEnvironmentFragment.this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        super.onCancelTak();
        if (scene != null) {
            // Stops the SDK run started by generator, after the base class has done its own cancel
            // work.
            scene.cancel();
        }
    }

    @Override
    public void onSuccess(String path) {
        dismissProgress();
        safeShowToast("操作成功！" + path);
        completeTask(path, mActivity.getString(R.string.tool_append_environment));
    }

    @Override
    public void onProgress(int progress) {
        setSafeProgress("已转换:", progress);
    }

    @Override
    public void onFail(int errorCode) {
        dismissProgress();
        safeShowToast("生成失败: " + errorCode);
    }

    @Override
    public void onCancel() {
        dismissProgress();
        safeShowToast("已取消生成操作");
    }

    @Override
    public String getPromptText() {
        return "添加环境效果";
    }

    /**
     * Each constant pairs the id sent to the SDK with the label shown in the menu; values() order
     * sets the sub-list order.
     */
    private enum EnvironmentType {
        CLOSE(-1, "关闭环境效果"),
        BROADCAST(0, "广播效果"),
        EARPIECE(1, "电话听筒"),
        GRAMOPHONE(3, "留声机"),
        UNDERWATER(2, "水下");

        final int id;
        final String info;

        EnvironmentType(int id, String info) {
            this.id = id;
            this.info = info;
        }

        /**
         * Linear search by id; any unmatched id falls back to CLOSE instead of returning null.
         */
        static EnvironmentType valueOfId(int id) {
            for (EnvironmentType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return CLOSE;
        }
    }
}
