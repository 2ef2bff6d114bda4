/*
 * Lets the user pick one or more source types and splits the chosen audio file into those tracks
 * with the SDK's local separation service, which reports back through the AudioSeparationCallBack
 * methods here. The inner SeparationTypeSelectFragment edits a copy of currents and returns it on
 * a right fling. generator checks the input and then starts the task off the UI thread. onFinish
 * sends a single result to CompleteTaskFragment and several results to SeparationCompleteFragment.
 * SeparationSourceType maps each shown label to the identifier the SDK expects.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.CompleteTaskFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.AudioSeparationCallBack;
import com.huawei.hms.audioeditor.sdk.HAELocalAudioSeparationFile;
import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SeparationFragment extends AbsFileToolFragment implements AudioSeparationCallBack {

    /**
     * Selected source types in the order they were picked; the whole list is replaced, not edited,
     * when the selection screen returns.
     */
    private List<SeparationSourceType> currents = new ArrayList<>();

    public SeparationFragment(CommonListActivity mActivity) {
        super(mActivity);
        setProgressTitle("正在处理，请稍后...");
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.SEPARATION;
    }

    @Override
    public void fillListView(List<ListItem> listItems){
        listItems.add(new CmdListItem(R.string.help_guide, "音源分离说明", mActivity.getString(R.string.remark_separation)));
        // The superclass items sit between the help entry and the type and generate commands.
        super.fillListView(listItems);
        listItems.add(new CmdListItem(R.string.file_separation_type, mActivity.getString(R.string.file_separation_type), getCurrentTypes()));
        listItems.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    private String getCurrentTypes(){
        if (Fusion.isEmpty(currents)){
            return "未选择";
        }
        StringBuilder builder = new StringBuilder();
        currents.forEach(it -> builder.append(it.display).append("、"));
        // Drops the single trailing separator character, so [BASS, DRUMS] gives the two labels
        // joined by one separator with none at the end.
        return builder.substring(0, builder.length() - 1);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        int cmdStrId = cmdListItem.cmdStrId;
        if (cmdStrId == R.string.file_generator) {
            generator();
        } else if (cmdStrId == R.string.file_separation_type) {
            mActivity.enter(new SeparationTypeSelectFragment(mActivity, o -> {
                // Unchecked cast: this handler is called only from
                // SeparationTypeSelectFragment.onRightFling, which passes its
                // List<SeparationSourceType>.
                currents = (List<SeparationSourceType>) o;
                mActivity.back();
            }));
        } else {
            super.onCmdItemClicked(cmdListItem);
        }
    }

    private void generator(){
        // The checks run in order (a file is chosen, it is writable, at least one type is picked)
        // before any progress is shown.
        if (Fusion.isEmpty(originFilePath)){
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }
        if (!FileUtils.canWrite(originFilePath)){
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        if (Fusion.isEmpty(currents)){
            Fusion.syncForceTTS("请选择需要分离的音源");
            return;
        }
        showProgress();
        // The separation call runs on a worker thread, and its results arrive through the callback
        // methods below.
        new Thread(() -> {
            // Maps the selection to SDK identifiers; for example, [VOCALS, PIANO] becomes
            // ["vocals", "piano"].
            List<String> types = new ArrayList<>();
            currents.forEach(it -> types.add(it.type));
            HAELocalAudioSeparationFile audioSeparationFile = HAELocalAudioSeparationFile.getInstance();
            // Instruments are set on the shared singleton just before the start call, so they
            // apply to this task.
            audioSeparationFile.setInstruments(types);
            audioSeparationFile.startSeparationTask(originFilePath, dstDirPath, dstFileName, this);
        }).start();
    }

    @Override
    protected void onCancelTak() {
        // Cancels every task on the shared instance, not only the one started here.
        HAELocalAudioSeparationFile.getInstance().cancelAllTasks();
    }

    @Override
    public void onResult(SeparationBean separationBean) {
        // An unknown instrument identifier falls back to VOCALS in findByType, so the label is
        // never null.
        String display = SeparationSourceType.findByType(separationBean.getInstrument()).display;
        setSafeProgress("已分离出：" + display, -1);
    }

    @Override
    public void onFinish(List<SeparationBean> list) {
        dismissProgress();
        safeShowToast("分离成功！");
        // A null or empty result list leaves the user on this screen after the success toast.
        if (Fusion.isEmpty(list)){
            return;
        }
        // Navigation is posted to uiHandler so that fragment changes run on the UI thread whatever
        // thread the callback uses.
        uiHandler.post(() -> {
            if (list.size() == 1){
                SeparationBean separationBean = list.get(0);
                String outAudioPath = separationBean.getOutAudioPath();
                File outFile = new File(outAudioPath);
                String dstDirPath = outFile.getParent();
                String mFileName = outFile.getName();
                // Strips the last extension the same way SeparationCompleteFragment does.
                mFileName = mFileName.indexOf('.') != -1 ? mFileName.substring(0, mFileName.lastIndexOf('.')) : mFileName;
                SeparationSourceType type = SeparationSourceType.findByType(separationBean.getInstrument());
                // A single result goes straight to the completion screen, without
                // SeparationCompleteFragment's check for unsaved files.
                mActivity.enter(new CompleteTaskFragment(mActivity, originFilePath, outFile, dstDirPath, mFileName, "音源分离-" + type.display, ProjectExportType.SEPARATION));
            }else {
                mActivity.enter(new SeparationCompleteFragment(mActivity, originFilePath, list));
            }
        });
    }

    @Override
    public void onFail(int i) {
        safeShowToast("分离失败！");
        dismissProgress();
    }

    @Override
    public void onCancel() {
        safeShowToast("任务已取消");
        dismissProgress();
    }

    @Override
    protected String getPrefix() {
        return "音源分离_";
    }

    @Override
    public String getPromptText() {
        return "音源分离界面";
    }

    private class SeparationTypeSelectFragment extends CommonListFragment {

        /**
         * A working copy of the selection, so toggling does not change currents until a right
         * fling confirms it.
         */
        private final List<SeparationSourceType> types = new ArrayList<>();

        public SeparationTypeSelectFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
            super(mActivity, handler);
            types.addAll(currents);
        }

        @Override
        public void fillListView(List<ListItem> listItems){
            listItems.add(new CmdListItem(R.string.remark, "音源类型选择说明", "点击下方某个音源可标记为已选择，右划确定"));
            // Each type's ordinal serves as its command id, which onCmdItemClicked turns back into
            // a type through valueOfOrdinal; the remark item uses a resource id instead.
            listItems.addAll(Arrays.stream(SeparationSourceType.values()).map(it -> new CmdListItem(it.ordinal(), it.display, types.contains(it) ? "已选择" : "未选择")).collect(Collectors.toList()));
        }

        @Override
        public void onCmdItemClicked(CmdListItem listItem) {
            if (listItem.cmdStrId != R.string.remark) {
                SeparationSourceType type = SeparationSourceType.valueOfOrdinal(listItem.cmdStrId);
                // The selection state is read from the item's shown text, so that text and the
                // types list must be changed together.
                if ("已选择".equals(listItem.cmdDes)) {
                    listItem.cmdDes = "未选择";
                    Fusion.syncForceTTS(listItem.cmdStr + "已取消选择");
                    types.remove(type);
                    refreshModel();
                } else {
                    Fusion.syncForceTTS(listItem.cmdStr + "已选择");
                    listItem.cmdDes = "已选择";
                    types.add(type);
                    refreshModel();
                }
            }
        }

        @Override
        public void onRightFling() {
            // Hands over the working list itself, which the parent then stores as currents.
            handler.onRefreshRequest(types);
        }

        @Override
        public String getPromptText() {
            return "音源类型选择，可多选";
        }
    }

    public enum SeparationSourceType{
        ACCOMP("伴奏", "accomp"),
        AGUITAR("木吉他", "aguitar"),
        BASS("贝斯", "bass"),
        BRASS_STRING("管弦乐", "brassstring"),
        DRUMS("鼓", "drums"),
        EGUITAR("电吉他", "eguitar"),
        LEAD_BACK_ACC("带伴唱伴奏", "leadbackacc"),
        LEAD_VOCALS("主唱", "leadvocals"),
        PIANO("钢琴", "piano"),
        STRING("弦乐", "string"),
        VOCALS("人声", "vocals");

        /**
         * type is the identifier passed to the SDK; display is the label shown and spoken.
         */
        final String type;
        final String display;

        SeparationSourceType(String display, String type) {
            this.display = display;
            this.type = type;
        }

        /**
         * Linear scan; an ordinal out of range falls back to VOCALS instead of failing.
         */
        public static SeparationSourceType valueOfOrdinal(int ordinal){
            for (SeparationSourceType it : values()){
                if (it.ordinal() == ordinal) return it;
            }
            return VOCALS;
        }

        /**
         * Exact, case-sensitive match on the SDK identifier; a null or unknown value gives VOCALS.
         */
        public static SeparationSourceType findByType(String type){
            for (SeparationSourceType it : values()){
                if (it.type.equals(type)) return it;
            }
            return VOCALS;
        }
    }
}
