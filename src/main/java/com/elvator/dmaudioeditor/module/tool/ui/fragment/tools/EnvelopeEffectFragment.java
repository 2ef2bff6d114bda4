/*
 * Lets the user pick an audio file, set a start and an end volume in tenths of a decibel, and set
 * a start and an end time in seconds. It then runs FFmpeg with a volume filter that ramps the gain
 * linearly in decibels between the two times and holds the end gain afterwards. Volumes come back
 * from SelectorWidgetActivity through onActivityResult. Times come back as PosSelectEvent
 * messages, which clickItemId routes to the right field. The FFmpeg run happens on a background
 * thread and reports back through the FFmpegCmdCallback methods, which drive the progress UI.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.activity.HAESinglePlayUiActivity;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class EnvelopeEffectFragment extends AbsFileToolFragment implements FFmpegCmdCallback {
    /**
     * Volumes are stored as tenths of a decibel in the selector's range of -300 to 300, so -25
     * means -2.5 dB.
     */
    private int startVolume = 0;
    private int endVolume = 0;
    /**
     * Times are whole seconds; the millisecond position from the player is truncated by integer
     * division.
     */
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Holds the string id of the last clicked item, so rxBusEvent knows whether an incoming
     * position belongs to the start or the end time; any other id makes the event do nothing.
     */
    private int clickItemId = 0;

    /**
     * Asset loaded for previewing the selected file; testPlay and release keep at most one loaded
     * at a time.
     */
    protected HAEAudioAsset audioAsset;

    public EnvelopeEffectFragment(CommonListActivity activity) {
        super(activity);
    }

    public EnvelopeEffectFragment(CommonListActivity activity, File file, int action) {
        super(activity);
        // Feeds the given file through rxBusEvent as a FileSelectEvents before storing the action.
        rxBusEvent(new FileSelectEvents(file.getAbsolutePath(), file.getName()));
        this.action = action;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to positions chosen in the playback activity that selectTimePos opens.
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        super.rxBusEvent(event);
        if (event instanceof PosSelectEvent) {
            PosSelectEvent posSelectEvent = (PosSelectEvent) event;
            // For example, a position of 12750 ms becomes 12 s and is also announced by speech.
            switch (clickItemId){
                case R.string.start_time:
                    startTime = (int) (posSelectEvent.getPosition() / 1000);
                    updateItem(R.string.start_time, TimeUtil.formatTimeTask(startTime));
                    Fusion.syncForceTTS( "开始时间已修改为" + TimeUtil.formatTimeTask(startTime));
                    break;
                case R.string.end_time:
                    endTime = (int) (posSelectEvent.getPosition() / 1000);
                    updateItem(R.string.end_time, TimeUtil.formatTimeTask(endTime));
                    Fusion.syncForceTTS( "结束时间已修改为" + TimeUtil.formatTimeTask(endTime));
                    break;
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> listItemList) {
        // Added before the base items so the help entry is listed first, with the value items
        // after them.
        listItemList.add(new CmdListItem(R.string.help_guide, "音量包络说明", mActivity.getString(R.string.remark_append_envelop_effect)));
        super.fillListView(listItemList);

        // Shows the stored tenths as decibels, e.g. 65 is displayed as 6.5.
        listItemList.add(new CmdListItem(R.string.start_volume, mActivity.getString(R.string.start_volume), String.format("%.1f分贝", startVolume /10f)));
        listItemList.add(new CmdListItem(R.string.end_volume, mActivity.getString(R.string.end_volume), String.format("%.1f分贝", endVolume /10f)));
        listItemList.add(new CmdListItem(R.string.start_time, mActivity.getString(R.string.start_time), startTime + "秒"));
        listItemList.add(new CmdListItem(R.string.end_time, mActivity.getString(R.string.end_time), endTime + "秒"));
        listItemList.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.ENVELOPE_EFFECT;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Recorded before dispatch because the position result arrives later, asynchronously,
        // through rxBusEvent.
        clickItemId = item.cmdStrId;
        switch (item.cmdStrId) {
            case R.string.start_time:
                selectTimePos(startTime);
                break;
            case R.string.end_time:
                selectTimePos(endTime);
                break;
            case R.string.start_volume:
                setValue(item.cmdStrId, startVolume, ",请设置初始音量，当前音量为");
                break;
            case R.string.end_volume:
                setValue(item.cmdStrId, endVolume, ",请设置结束音量，当前音量为");
                break;
            case R.string.file_generator:
                generator();
                break;
            default:
                super.onCmdItemClicked(item);
                break;
        }
    }


    /**
     * The current value is in seconds and is multiplied by 1000 for the player, whose upper bound
     * is the timeline end time read after the file is loaded through testPlay.
     */
    private void selectTimePos(long current){
        if (Fusion.isEmpty(originFilePath)) {
            Fusion.syncForceTTS("请先选择音频文件");
            return;
        }
        File file = new File(originFilePath);
        if (file.exists()) {
            testPlay(file);
            HAESinglePlayUiActivity.intentActivity(getBaseActivity(), current * 1000, HAELaneManager.getInstance().timeLine.getEndTime(), true, false);
        } else {
            Fusion.syncForceTTS("所选音频文件不存在");
        }
    }


    /**
     * Opens a one-counter selector from -300 to 300 with multiplier 10, using the item's string id
     * as the request code so onActivityResult can tell which volume returned.
     */
    private void setValue(int cmdStrId, int n, String tips) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 10);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", -300);
        intent.putExtra("EndValue1", 300);
        intent.putExtra("CurrentValue1", n);
        intent.putExtra("CounterPrompt1", tips);
        intent.putExtra("PromptSuffix1", "分贝");
        mActivity.startActivityForResult(intent, cmdStrId);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, and a missing extra keeps the current value.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case R.string.start_volume:
                    startVolume = data.getIntExtra("SelectResult1", startVolume);
                    String startVolumeText = String.format("%.1f分贝",  startVolume/10f);
                    updateItem(R.string.start_volume, startVolumeText);
                    Fusion.syncForceTTS("初始音量已修改为" + startVolumeText);
                    break;
                case R.string.end_volume:
                    endVolume = data.getIntExtra("SelectResult1", endVolume);
                    String endVolumeText = String.format("%.1f分贝", endVolume /10f);
                    updateItem(R.string.end_volume, endVolumeText);
                    Fusion.syncForceTTS("结束音量已修改为" + endVolumeText);
                    break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return "添加音量包络";
    }

    /**
     * Rounds half up to the given number of decimals through BigDecimal, e.g. 2.46 with scale 1
     * gives 2.5.
     */
    public static float getShortFloat(float f, int scale)  {
        BigDecimal bigDecimal = new BigDecimal(f);
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);//四舍五入
        return bigDecimal.floatValue();
    }

    private void generator() {
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("请先选一个音频！");
            return;
        }

        if(!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("该文件为系统文件，无法修改！");
            return;
        }
        // The extension keeps its dot and is empty when the path has none, so the output reuses
        // the input's format under dstDirPath/dstFileName.
        int dot = originFilePath.lastIndexOf('.');
        String ext = dot < 0 ? "" : originFilePath.substring(dot);
        String endFilePath = dstDirPath + "/" + dstFileName + ext;
        if(originFilePath.equals(endFilePath)){
            ToolUtil.syncForcePrompt("源文件和目标文件一致，无法转换");
            return;
        }
        // These checks make endTime - startTime positive, so the slope below never divides by
        // zero.
        if (endTime <= 0) {
            ToolUtil.syncForcePrompt("请选择结束时间！");
            return;
        }
        if (endTime <= startTime) {
            ToolUtil.syncForcePrompt("结束时间必须大于开始时间！");
            return;
        }
        // Removes any earlier output so FFmpeg writes a fresh file at that path.
        FileUtils.deleteFile(new File(endFilePath));
        showProgress();
        new Thread(() -> {
            IFFmpegCmdAction fmpegCmdCallback = new IFFmpegCmdAction("音量包络", this);
            File tempFile = null;
            try{
                String inputPath = originFilePath;
                // A path containing a space is replaced by a temporary path, which the finally
                // block deletes.
                if (originFilePath.contains(" ")) {
                    tempFile = FileUtils.getTempPathForConvert(originFilePath);
                    inputPath = tempFile.getAbsolutePath();
                }
                float startDb = getShortFloat(startVolume /10f,1);
                float endDb = getShortFloat(endVolume /10f,1);
                // The slope is in decibels per second. For example, -10.0 dB to 5.0 dB over 10 s
                // to 20 s gives 1.5, so at t=14 the gain is -10+1.5*4 = -4 dB.
                double slope = (double) (endDb - startDb) / (endTime - startTime);

                String ffmpegCmd;
                // With a later start, three chained volume filters apply unity gain up to
                // startTime, a per-frame ramp between startTime and endTime, and a constant
                // endLinear from endTime onwards.
                if (startTime > 0) {
                    // 保留0秒到startTime的原始音量，使用between函数精确控制
                    // 从startTime到endTime进行音量渐变调整
                    // 从endTime开始完全修改音量（计算后的endDb音量）
                    double endLinear = Math.pow(10, endDb / 20.0);
                    ffmpegCmd = "volume=1:enable='between(t,0," + startTime + ")',volume='if(between(t," + startTime + "," + endTime + ")," +
                        "pow(10,(" + startDb + "+(" + slope + "*(t-" + startTime + ")))/20)," +
                        endLinear + ")':enable='between(t," + startTime + "," + endTime + ")':eval=frame," +
                        "volume=" + endLinear + ":enable='gte(t," + endTime + ")'";
                } else {
                    // 从startTime到endTime进行音量渐变调整（应用到整个音频）
                    double endLinear = Math.pow(10, endDb / 20.0);
                    // With a start of 0, a single per-frame filter applies the ramp inside [0,
                    // endTime] and endLinear everywhere after it.
                    ffmpegCmd = "volume='if(between(t," + startTime + "," + endTime + ")," +
                        "pow(10,(" + startDb + "+(" + slope + "*(t-" + startTime + ")))/20)," +
                        endLinear + ")':eval=frame";
                }

                // The arguments are passed as an argument vector with "ffmpeg" as the program
                // name, and the filter string goes after -af.
                FFmpegCommand.setDebug(true);
                FFmpegCommand.runCmd(new String[]{
                    "ffmpeg",
                    "-i",
                    inputPath,
                    "-af",
                    ffmpegCmd,
                    endFilePath
                }, fmpegCmdCallback);
            } catch ( Throwable e ){
                e.printStackTrace();
                // Any failure, including one while preparing the temporary file, is reported
                // through the action's onError with code 0.
                fmpegCmdCallback.onError(0, "执行失败，文件名中可能包含空格或不可修改的文件");
            } finally {
                if(tempFile != null){
                    FileUtils.deleteFile(tempFile);
                }
            }
        }).start();
    }

    @Override
    public void onCancel(String tag) {
        // Each callback ends or updates the progress dialog opened by showProgress in generator.
        safeShowToast("已取消生成操作");
        dismissProgress();
    }

    @Override
    public void onComplete(String tag) {
        dismissProgress();
        safeShowToast("操作成功！");
        // Rebuilds the output path exactly as generator does, so the two must change together.
        int dot = originFilePath.lastIndexOf('.');
        String ext = dot < 0 ? "" : originFilePath.substring(dot);
        completeTask(dstDirPath + "/" + dstFileName + ext, mActivity.getString(R.string.tool_envelope_effect));
    }

    @Override
    public void onError(String tag, int progress, String message) {
        // The tag is used as a prefix to build the failure toast.
        safeShowToast(tag + "失败");
        dismissProgress();
    }

    @Override
    public void onProgress(String tag, int progress, long total) {
        setSafeProgress(tag + "进度", progress);
    }

    @Override
    public void onStart(String tag) {
        setSafeProgress(tag + "开始", 0);
    }

    /**
     * Releases any previously loaded asset before loading the file, so only one stays in the lane
     * manager.
     */
    protected void testPlay(File file) {
        if (audioAsset != null) {
            release();
        }
        audioAsset = HAELaneManager.getInstance().initialize(getBaseActivity(), file.getAbsolutePath(), file.getName());
    }


    @Override
    public boolean onBackPressed() {
        // Releases the preview asset before the base class handles navigation.
        release();
        return super.onBackPressed();
    }

    @Override
    protected boolean checkCancel() {
        // Always reports that there is nothing to cancel.
        return false;
    }

    @Override
    protected String getPrefix() {
        return "音量包络_";
    }

    @Override
    protected void release() {
        // Releases the shared lane manager and clears the reference, so testPlay will not release
        // it a second time.
        HAELaneManager.getInstance().release();
        audioAsset = null;
    }
}
