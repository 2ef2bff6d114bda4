/*
 * Adds an echo to a chosen audio file with FFmpeg's aecho filter, after letting the user set the
 * filter's input gain, output gain, delay and decay from a command list. Clicking a list item
 * opens either the selector activity, for values stored in tenths, or an input dialog for the
 * delay; results come back through onActivityResult or the dialog callback, are written into the
 * fields, and the matching item text is refreshed. generator then builds the output path from the
 * base-class file fields, runs the command on a background thread, and the FFmpegCmdCallback
 * methods drive progress, toasts and completion. generator and onComplete each rebuild the same
 * output path, so those fields must not change while a job runs.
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
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.AbsFileToolFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.List;

/**
 * 音频工具-回声效果fragment
 */
public class EchoEffectFragment extends AbsFileToolFragment implements FFmpegCmdCallback {
    /**
     * 选择器请求码
     */
    private final static int INPUT_GAIN_REQUEST_CODE = 0x1001;
    /**
     * Each request code tags one selector launch so onActivityResult can route the returned value
     * to the right field; the values only need to be distinct from each other.
     */
    private final static int OUTPUT_GAIN_REQUEST_CODE = 0x1002;
    private static final int DECAYS_REQUEST_CODE = 0x1004;
    private static final int PO_BITS_REQUEST_CODE = 0x1005;
    private static final int PO_SAMPLES_REQUEST_CODE = 0x1006;
    private static final int PO_RATE_REQUEST_CODE = 0x1007;
    private static final int PO_MIX_REQUEST_CODE = 0x1008;
    /**
     * The gains and decay are kept as one-decimal floats because the selector works in integer
     * tenths and onActivityResult divides its result by 10.
     */
    private float in_gain = 0.6f; //输入增益
    private float out_gain = 0.3f;//输出增益
    /**
     * Delay in milliseconds; the dialog validator keeps user input within 1 to 10000.
     */
    private int delays = 1;//延迟时间
    private float decays = 0.1f;//衰减系数
    private float po_bits = 0.1f;//位深度
    private float po_mix;//混响程度
    private int po_rate;//抖动速度
    private float po_samples;//采样率

    public EchoEffectFragment(CommonListActivity activity) {
        super(activity);
        // The progress title is set at construction so it is ready before showProgress is first
        // called from generator.
        setProgressTitle("\u6b63\u5728\u6dfb\u52a0\u56de\u58f0\u6548\u679c...");
    }

    /**
     * 直接指定待处理的文件
     */
    public EchoEffectFragment(CommonListActivity activity, String orgFile, String fileName, int action) {
        super(activity);
        setProgressTitle("\u6b63\u5728\u6dfb\u52a0\u56de\u58f0\u6548\u679c...");
        // action is stored before the event is posted, so any handling the event triggers sees the
        // requested action; the event presets the file to process as if the user had picked it.
        this.action = action;
        rxBusEvent(new FileSelectEvents(orgFile, fileName));
    }

    @Override
    protected ProjectExportType getExportType() {
        return ProjectExportType.ECHOEFFECT;
    }


    @Override
    public void fillListView(List<ListItem> items) {
        super.fillListView(items);
        // The string resource id doubles as the item's cmdStrId, which onCmdItemClicked switches
        // on and updateItem uses to find the row to relabel.
        items.add(new CmdListItem(R.string.echo_effect_input_gain, mActivity.getString(R.string.echo_effect_input_gain),
                String.valueOf(in_gain), "\u8f93\u5165\u589e\u76ca\uff0c\u53d6\u503c\u8303\u56f4\u4e3a0~1.0"));
        items.add(new CmdListItem(R.string.echo_effect_output_gain, mActivity.getString(R.string.echo_effect_output_gain),
                String.valueOf(out_gain), "\u8f93\u51fa\u589e\u76ca\uff0c\u53d6\u503c\u8303\u56f4\u4e3a0~1.0"));
        // The delay is shown with a unit suffix, while the two gains and the decay are shown as
        // bare numbers.
        items.add(new CmdListItem(R.string.echo_effect_delay_interval, mActivity.getString(R.string.echo_effect_delay_interval),
                delays + "\u6beb\u79d2", "\u5ef6\u8fdf\u65f6\u95f4\uff0c\u5355\u4f4d\u4e3a\u6beb\u79d2\uff0c\u53d6\u503c\u8303\u56f4\u4e3a1~10000\u6beb\u79d2"));
        items.add(new CmdListItem(R.string.echo_effect_decays, mActivity.getString(R.string.echo_effect_decays),
                String.valueOf(decays), "\u8870\u51cf\u65f6\u95f4\uff0c\u5355\u4f4d\u4e3a\u79d2\uff0c\u53d6\u503c\u8303\u56f4\u4e3a0.1~1.0\u79d2"));
        // The generate entry is added after the parameter rows, so it appears last in the list.
        items.add(new CmdListItem(R.string.file_generator, mActivity.getString(R.string.file_generator)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            // 生成音频
            case R.string.file_generator:
                generator();
                break;
            case R.string.test_play_origin:
                testOriginFilePlay();
                break;
            case R.string.echo_effect_input_gain:
                // A start of 0 with the fixed end of 10 lets the gain range from 0.0 to 1.0 in
                // steps of 0.1; the decay below passes 1, so it cannot go below 0.1.
                setValue(INPUT_GAIN_REQUEST_CODE, in_gain, ",\u8bf7\u8bbe\u7f6e\u8f93\u5165\u589e\u76ca\uff0c\u5f53\u524d\u589e\u76ca\u4e3a", 0);
                break;
            case R.string.echo_effect_output_gain:
                setValue(OUTPUT_GAIN_REQUEST_CODE, out_gain, ",\u8bf7\u8bbe\u7f6e\u8f93\u51fa\u589e\u76ca\uff0c\u5f53\u524d\u589e\u76ca\u4e3a", 0);
                break;
            case R.string.echo_effect_delay_interval:
                // A delay of 0 pre-fills the dialog with an empty string instead of "0".
                InputDialog.openInput(this, "\u8bf7\u8f93\u5165\u5ef6\u8fdf\u65f6\u95f4\uff0c\u5355\u4f4d\uff1a\u6beb\u79d2", delays == 0 ? "" : String.valueOf(delays), 2, new Validator() {
                    @Override
                    public String getLimitString() {
                        return "\u8f93\u5165\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a\uff0c\u5927\u5c0f\u57280\u523010000\u6beb\u79d2\u4e4b\u95f4";
                    }

                    @Override
                    public int getMaxLength() {
                        return 5;
                    }

                    @Override
                    public String isValid(String text) {
                        // Checks run in order: empty text, then length, then numeric range. For
                        // example "10000" passes both, while "123456" is rejected on length before
                        // parseInt is reached.
                        if (Fusion.isEmpty(text)) {
                            return "\u8f93\u5165\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a!";
                        }

                        if (text.length() > 5) {
                            return "\u5ef6\u8fdf\u65f6\u95f4\u5fc5\u987b\u57280\u523010000\u6beb\u79d2\u4e4b\u95f4";
                        }
                        int s = Integer.parseInt(text);

                        // Zero is rejected along with negatives, so the accepted delay is 1 to
                        // 10000 ms.
                        if (s <= 0 || s > 10000) {
                            return "\u5ef6\u8fdf\u65f6\u95f4\u5fc5\u987b\u57280\u523010000\u6beb\u79d2\u4e4b\u95f4";
                        }

                        return null;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, (String result) -> {
                    // The text has already passed isValid, so it is parsed again here to store it;
                    // cmdDes is set to the raw digits and refreshModel redraws the list.
                    delays = Integer.parseInt(result);
                    item.cmdDes = result;
                    refreshModel();
                });
                break;
            case R.string.echo_effect_decays:
                setValue(DECAYS_REQUEST_CODE, decays, ",\u8bf7\u8bbe\u7f6e\u8870\u51cf\u7cfb\u6570\uff0c\u5f53\u524d\u7cfb\u6570\u4e3a", 1);
                break;
            case R.string.echo_effect_po_bits:
                setValue(PO_BITS_REQUEST_CODE, po_bits, ",\u8bf7\u8bbe\u7f6e\u4f4d\u6df1\u5ea6\uff0c\u5f53\u524d\u4f4d\u6df1\u5ea6\u4e3a", 1);
                break;
            case R.string.echo_effect_po_samples:
                setValue(PO_SAMPLES_REQUEST_CODE, po_samples, ",\u8bf7\u8bbe\u7f6e\u91c7\u6837\u7387\uff0c\u5f53\u524d\u91c7\u6837\u7387\u4e3a", 0);
                break;
            case R.string.echo_effect_po_rate:
                // The rate uses the integer overload because it is a whole number from 0 to 100,
                // not a value kept in tenths.
                setValue(PO_RATE_REQUEST_CODE, ",\u8bf7\u8bbe\u7f6e\u6296\u52a8\u901f\u5ea6\uff0c\u5f53\u524d\u901f\u5ea6\u4e3a");
                break;
            case R.string.echo_effect_po_mix:
                setValue(PO_MIX_REQUEST_CODE, po_mix, ",\u8bf7\u8bbe\u7f6e\u6df7\u54cd\u7a0b\u5ea6\uff0c\u5f53\u524d\u7a0b\u5ea6\u4e3a", 0);
                break;
            // Any other item, such as those the base class adds itself, is left to the superclass.
            default:
                super.onCmdItemClicked(item);
        }
    }

    /**
     * The selector counts in integers, so the float is sent as tenths with a multiplier of 10. For
     * example, an input gain of 0.6 is sent as a current value of 6 within start..10.
     */
    private void setValue(int code, float value, String prompt, int start) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 10);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", start);
        intent.putExtra("EndValue1", 10);
        intent.putExtra("CurrentValue1", (int) (value * 10.0F));
        intent.putExtra("CounterPrompt1", prompt);
        mActivity.startActivityForResult(intent, code);
    }

    /**
     * The same selector is used unscaled: multiplier 1, range 0..100, and po_rate passed as is.
     */
    private void setValue(int code, String prompt) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 1);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", po_rate);
        intent.putExtra("CounterPrompt1", prompt);
        mActivity.startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class gets every result first; only the codes below are handled here.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector returns another result code, so the fields keep their old values.
        if (resultCode == Activity.RESULT_OK) {
            String str;
            switch (requestCode) {
                case INPUT_GAIN_REQUEST_CODE:
                    // The selector answers in tenths, so dividing by 10 restores the value: a
                    // result of 8 gives 0.8, shown and spoken as "0.8". If the extra is missing,
                    // the fallback is the current value in tenths, which leaves the gain
                    // unchanged.
                    in_gain = data.getIntExtra("SelectResult1", (int) (in_gain * 10.0F)) / 10f;
                    str = String.format("%.1f", in_gain);
                    updateItem(R.string.echo_effect_input_gain, str);
                    Fusion.syncForceTTS("\u8f93\u5165\u589e\u76ca\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case OUTPUT_GAIN_REQUEST_CODE:
                    out_gain = data.getIntExtra("SelectResult1", (int) (out_gain * 10.0F)) / 10f;
                    str = String.format("%.1f", out_gain);
                    updateItem(R.string.echo_effect_output_gain, str);
                    Fusion.syncForceTTS("\u8f93\u51fa\u589e\u76ca\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case DECAYS_REQUEST_CODE:
                    decays = data.getIntExtra("SelectResult1", (int) (decays * 10.0F)) / 10f;
                    str = String.format("%.1f", decays);
                    updateItem(R.string.echo_effect_decays, str);
                    Fusion.syncForceTTS("\u8870\u51cf\u7cfb\u6570\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case PO_BITS_REQUEST_CODE:
                    po_bits = data.getIntExtra("SelectResult1", (int) po_bits) / 10f;
                    str = String.format("%.1f", po_bits);
                    updateItem(R.string.echo_effect_po_bits, str);
                    Fusion.syncForceTTS("\u7834\u788e\u5316\u4f4d\u6df1\u5ea6\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case PO_SAMPLES_REQUEST_CODE:
                    po_samples = data.getIntExtra("SelectResult1", (int) po_samples) / 10f;
                    str = String.format("%.1f", po_samples);
                    updateItem(R.string.echo_effect_po_samples, str);
                    Fusion.syncForceTTS("\u7834\u788e\u5316\u91c7\u6837\u7387\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case PO_RATE_REQUEST_CODE:
                    // The rate is stored without scaling, matching the multiplier of 1 it was
                    // opened with.
                    po_rate = data.getIntExtra("SelectResult1", po_rate);
                    str = String.valueOf(po_rate);
                    updateItem(R.string.echo_effect_po_rate, str);
                    Fusion.syncForceTTS("\u7834\u788e\u5316\u6296\u52a8\u901f\u5ea6\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                case PO_MIX_REQUEST_CODE:
                    po_mix = data.getIntExtra("SelectResult1", (int) po_mix) / 10f;
                    str = String.format("%.1f", po_mix);
                    updateItem(R.string.echo_effect_po_mix, str);
                    Fusion.syncForceTTS("\u7834\u788e\u5316\u6df7\u5408\u7a0b\u5ea6\u5df2\u4fee\u6539\u4e3a" + str);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 生成音频
     */
    private void generator() {
        // No file has been chosen yet, so there is nothing to process.
        if (TextUtils.isEmpty(originFilePath)) {
            ToolUtil.syncForcePrompt("\u8bf7\u5148\u9009\u4e00\u4e2a\u97f3\u9891\uff01");
            return;
        }
        // Files that FileUtils reports as not writable are refused before any work starts.
        if (!FileUtils.canWrite(originFilePath)) {
            ToolUtil.syncForcePrompt("\u8be5\u6587\u4ef6\u4e3a\u7cfb\u7edf\u6587\u4ef6\uff0c\u65e0\u6cd5\u4fee\u6539\uff01");
            return;
        }

        // The output keeps the source file's extension, so the same container format is written
        // into the chosen folder under the chosen name.
        final String dstFile = dstDirPath + "/" + dstFileName + getOriginExtension();
        // Reading and writing the same path in one FFmpeg run is refused outright.
        if (originFilePath.equals(dstFile)) {
            ToolUtil.syncForcePrompt("\u6e90\u6587\u4ef6\u548c\u76ee\u6807\u6587\u4ef6\u4e00\u81f4\uff0c\u65e0\u6cd5\u8f6c\u6362");
            return;
        }

        // The command passes no overwrite flag, so any leftover output at the target path is
        // removed first.
        FileUtils.deleteFile(new File(dstFile));
        // Progress is shown on the calling thread before the background work begins; the callbacks
        // below close it.
        showProgress();
        new Thread(() -> {
            // A local copy of the path lets the finally block tell whether a temporary copy
            // replaced the user's file.
            String srcFilePath = originFilePath;
            try {
                // 路径含空格时先复制到临时文件再处理
                if (srcFilePath.contains(" ")) {
                    srcFilePath = FileUtils.getTempPathForConvert(originFilePath).getAbsolutePath();
                }
                FFmpegCommand.setDebug(true);
                // %s formats each float with Float.toString, so the defaults give
                // "aecho=0.6:0.3:1:0.1" with dots whatever the locale. The callback action reports
                // back to this fragment through the FFmpegCmdCallback methods.
                FFmpegCommand.runCmd(new String[]{"ffmpeg",
                        "-i", srcFilePath,
                        "-filter_complex",String.format("aecho=%s:%s:%s:%s", in_gain, out_gain,
                                delays,decays),
                        dstFile}, new IFFmpegCmdAction("\u56de\u58f0\u6548\u679c\u6dfb\u52a0", this));
            } catch (Throwable e) {
                e.printStackTrace();
                // Any throwable from the copy or the FFmpeg call is routed to onError, which
                // closes the progress dialog.
                onError("\u56de\u58f0\u6548\u679c\u6dfb\u52a0", 0, "\u8be5\u6587\u4ef6\u53ef\u80fd\u662f\u7cfb\u7edf\u8d44\u6e90\uff0c\u4e0d\u53ef\u4fee\u6539");
            } finally {
                // The delete runs only when a temporary copy was made. The user's own file is
                // never removed here.
                if (!srcFilePath.equals(originFilePath)) {
                    FileUtils.deleteFile(srcFilePath);
                }
            }
        }).start();
    }

    @Override
    protected void onCancelTak() {
        // Cancelling the task stops the running FFmpeg command; the library then reports it
        // through onCancel.
        FFmpegCommand.cancel();
    }

    @Override
    public void onProgress(String action, int index, long time) {
        // The action label from IFFmpegCmdAction is joined with a suffix to form the progress
        // text, and index is passed on as the progress value.
        setSafeProgress(action + "\u8fdb\u5ea6", index);
    }

    @Override
    public void onStart(String action) {
        // Progress restarts at 0 whenever a run begins.
        setSafeProgress(action + "\u5f00\u59cb", 0);
    }

    @Override
    public void onCancel(String action) {
        safeShowToast("\u5df2\u53d6\u6d88\u751f\u6210\u64cd\u4f5c");
        // Cancelling closes the progress dialog; no output is handed on.
        dismissProgress();
    }

    @Override
    public void onComplete(String action) {
        dismissProgress();
        safeShowToast("\u64cd\u4f5c\u6210\u529f\uff01");
        // The path is rebuilt from the same fields generator used, so it names the file FFmpeg
        // just wrote.
        completeTask(dstDirPath + "/" + dstFileName + getOriginExtension(), mActivity.getString(R.string.tool_echo_effect));
    }

    /**
     * The extension includes its dot: "/sdcard/song.mp3" gives ".mp3", and a path with no dot
     * gives "", so the output then has no extension.
     */
    private String getOriginExtension() {
        int dot = originFilePath.lastIndexOf('.');
        return dot < 0 ? "" : originFilePath.substring(dot);
    }

    @Override
    public void onError(String action, int errorCode, String msg) {
        // Only the action name and a fixed suffix are shown; errorCode and msg are not displayed.
        safeShowToast(action + "\u5931\u8d25");
        dismissProgress();
    }

    @Override
    public String getPromptText() {
        return "\u56de\u58f0\u6548\u679c\u754c\u9762";
    }

    @Override
    protected String getPrefix() {
        // The prefix is handed to the base class, which decides how it is used.
        return "\u56de\u58f0_";
    }
}
