/*
 * Builds and submits one AI audio-generation request from a single SeedAudioDraft that this screen
 * and its child fragments edit together. fillListView renders one row per draft setting, and
 * onCmdItemClicked routes each row either to an in-place dialog or to a child fragment that
 * receives the same draft object, so its edits appear here after refreshModel or refreshListView.
 * A reference image is copied to a cache file and uploaded on a worker thread, and the result is
 * posted back to the UI thread. Submission runs validation first, then a cost confirmation, then
 * sends draft.buildRequestBody(). restoreFromRequestBody refills the draft from an earlier
 * request's JSON.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aiaudio.utils.SeedAudioErrorMessageMapper;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.ui.activity.ImageViewerActivity;
import com.elvator.dmaudioeditor.utils.BsYun;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class GenerateAudioFragment extends BaseFragment implements AIMusicTaskEditable {
    /**
     * Ten mebibytes (10,485,760 bytes); both copyUri and uploadImage compare against it so an
     * oversized image is rejected.
     */
    private static final long MAX_IMAGE_SIZE = 10L * 1024L * 1024L;
    /**
     * Request code that onActivityResult matches to pick out results from the image picker started
     * in selectImage.
     */
    private static final int REQUEST_IMAGE = 4601;

    /**
     * The single mutable draft shared by reference with PromptSetupFragment,
     * OutputAudioConfigFragment, WatermarkConfigFragment and the reference pickers, which all
     * write into it.
     */
    private final SeedAudioDraft draft = new SeedAudioDraft();

    public GenerateAudioFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Seeds a plain-text draft (mode 0) whose prompt and manual prompt both start as the given
     * prompt.
     */
    public GenerateAudioFragment(CommonListActivity activity, String workTitle, String prompt) {
        this(activity);
        draft.setTitle(workTitle);
        draft.setMode(0);
        draft.setPrompt(prompt);
        draft.setManualPrompt(prompt);
    }

    @Override
    public void fillListView(List<ListItem> resultList) {
        resultList.add(new CmdListItem(R.string.help_guide, "生成有声作品说明",
                "支持纯文本、参考音频和参考图片；最长生成120秒音频。"));
        resultList.add(new CmdListItem(R.string.ai_audio_work_title, "有声标题",
                Fusion.isEmpty(draft.getTitle()) ? "未填写，必填，最多100个字符" : draft.getTitle()));
        resultList.add(new CmdListItem(R.string.ai_audio_mode, "模式", draft.getModeName()));
        if (draft.getMode() != 0) {
            resultList.add(new CmdListItem(R.string.ai_audio_reference_select,
                    draft.getMode() == 1 ? "选择音频" : "选择图片", draft.getReferenceSummary()));
        }
        String promptTitle = draft.getMode() == 2 ? "文本内容" : "提示词";
        resultList.add(new CmdListItem(R.string.ai_audio_text, promptTitle,
                Fusion.isEmpty(draft.getPrompt()) ? "未填写，必填，最多3000个字符" : draft.getPrompt()));
        resultList.add(new CmdListItem(R.string.ai_audio_output_config, "输出音频配置", draft.getOutputSummary()));
        resultList.add(new CmdListItem(R.string.ai_audio_watermark, "水印配置", draft.getWatermarkSummary()));
        resultList.add(new CmdListItem(R.string.confirm, "创建生成任务"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.ai_audio_work_title:
                inputTitle(cmdItem);
                break;
            case R.string.ai_audio_mode:
                selectMode(cmdItem);
                break;
            case R.string.ai_audio_reference_select:
                // This row exists only when mode is not 0, so the else branch means mode 2 and the
                // image flow.
                if (draft.getMode() == 1) {
                    selectReferenceAudioSource();
                } else {
                    openImageSelection();
                }
                break;
            case R.string.ai_audio_text:
                if (draft.getMode() == 2) {
                    inputImageText(cmdItem);
                } else {
                    // Modes 0 and 1 edit the prompt in a separate setup fragment, while mode 2
                    // uses a simple text dialog.
                    mActivity.enter(new PromptSetupFragment(mActivity, draft));
                }
                break;
            case R.string.ai_audio_output_config:
                mActivity.enter(new OutputAudioConfigFragment(mActivity, draft));
                break;
            case R.string.ai_audio_watermark:
                mActivity.enter(new WatermarkConfigFragment(mActivity, draft));
                break;
            case R.string.confirm:
                validateAndSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * Two steps: a source menu, then an audio picker seeded with the current references. Both
     * pickers report through the same callback, which replaces the whole reference list.
     */
    private void selectReferenceAudioSource() {
        StringCommonFragment select = new StringCommonFragment(mActivity, storedObj -> {
            int sourceType = (int) ((BaseListItem) storedObj).getEntity();
            mActivity.back();
            ReferenceAudioSelectFragment.SelectionCallback callback = selections -> {
                draft.getAudioReferences().clear();
                draft.getAudioReferences().addAll(selections);
                // Arrangements point into the reference list by index, so any index past the new
                // list is cleared; with 3 selections, index 3 becomes null while index 2 is kept.
                for (SeedAudioDraft.ArrangementItem arrangement : draft.getArrangements()) {
                    Integer index = arrangement.getReferenceIndex();
                    if (index != null && index >= selections.size()) {
                        arrangement.setReferenceIndex(null);
                    }
                }
                refreshListView();
            };
            // sourceType 0 opens OfficialSpeakerSelectFragment; any other value opens
            // ReferenceAudioSelectFragment.
            if (sourceType == 0) {
                mActivity.enter(new OfficialSpeakerSelectFragment(mActivity, draft.getAudioReferences(), callback));
            } else {
                mActivity.enter(new ReferenceAudioSelectFragment(mActivity, draft.getAudioReferences(), callback));
            }
        }, new String[]{"从官方音色库中选择", "从我的音色库中选择"}, "选择参考音频来源");
        mActivity.enter(select);
    }

    private void inputTitle(CmdListItem cmdItem) {
        InputDialog.openInput(this, "请输入有声标题", draft.getTitle(),
                InputType.TYPE_CLASS_TEXT, new TitleTextValidator(), value -> {
                    // The title is stored trimmed. The row's description is updated directly so
                    // the list shows the new value on refreshModel.
                    draft.setTitle(value.trim());
                    cmdItem.cmdDes = Fusion.isEmpty(draft.getTitle()) ? "未填写，必填，最多100个字符" : draft.getTitle();
                    refreshModel();
                });
    }

    private void selectMode(CmdListItem cmdItem) {
        String[] names = {"纯文本", "参考音频", "参考图片"};
        StringCommonFragment select = new StringCommonFragment(mActivity, storedObj -> {
            int mode = (int) ((BaseListItem) storedObj).getEntity();
            // References and arrangements from one mode do not carry over to another, so a real
            // change clears all three lists; picking the current mode again keeps them.
            if (mode != draft.getMode()) {
                draft.setMode(mode);
                draft.getAudioReferences().clear();
                draft.getImageReferences().clear();
                draft.getArrangements().clear();
            }
            mActivity.back();
            cmdItem.cmdDes = draft.getModeName();
            refreshModel();
        }, names, "选择生成模式", draft.getMode());
        mActivity.enter(select);
    }

    private void inputImageText(CmdListItem cmdItem) {
        InputDialog.openInput(this, "请输入文本内容", draft.getPrompt(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new RequiredTextValidator(), value -> {
                    // The prompt is stored trimmed, while RequiredTextValidator checks the
                    // untrimmed length.
                    draft.setPrompt(value.trim());
                    cmdItem.cmdDes = Fusion.isEmpty(draft.getPrompt()) ? "未填写，必填，最多3000个字符" : draft.getPrompt();
                    refreshModel();
                });
    }

    private void selectImage() {
        // Multiple selection is allowed, but onActivityResult keeps only the first image.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mActivity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void openImageSelection() {
        // With no image yet, the picker opens straight away; otherwise a menu offers viewing the
        // first image (entity 0) or choosing again.
        if (draft.getImageReferences().isEmpty()) {
            selectImage();
            return;
        }
        StringCommonFragment select = new StringCommonFragment(mActivity, storedObj -> {
            int index = (int) ((BaseListItem) storedObj).getEntity();
            mActivity.back();
            if (index == 0) {
                ImageViewerActivity.start(mActivity, draft.getImageReferences().get(0).getUrl());
            } else {
                selectImage();
            }
        }, new String[]{"查看图片", "重新选择"}, "参考图片");
        mActivity.enter(select);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores results from other requests, cancelled picks and results with no intent.
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        Uri uri = intent.getData();
        ClipData clipData = intent.getClipData();
        // A single pick arrives in getData and a multiple pick in ClipData; when getData is null,
        // the first clip item is used.
        if (uri == null && clipData != null && clipData.getItemCount() > 0) {
            uri = clipData.getItemAt(0).getUri();
        }
        // When more than one image was chosen, the user is told that only the first is kept; the
        // upload still goes ahead.
        if (clipData != null && clipData.getItemCount() > 1) {
            Fusion.syncForceTTS("最多支持1张参考图片，已选择第一张");
        }
        if (uri != null) {
            uploadImage(uri);
        }
    }

    private void uploadImage(Uri uri) {
        // The loading dialog is shown on the caller's thread, and every later UI change from the
        // worker goes through runOnUiThread.
        LoadingDialog dialog = new LoadingDialog(mActivity, true);
        dialog.setProgressDefaultText("正在上传参考图片...");
        dialog.show();
        new Thread(() -> {
            File cacheFile = null;
            try {
                String mimeType = mActivity.getContentResolver().getType(uri);
                // The extension comes from the MIME type: "image/png" gives .png, "image/webp"
                // gives .webp, and anything else, including a null type, gives .jpg.
                String extension = mimeType != null && mimeType.contains("png") ? ".png"
                        : mimeType != null && mimeType.contains("webp") ? ".webp" : ".jpg";
                // A timestamped name keeps uploads in quick succession from writing to the same
                // cache file.
                cacheFile = new File(mActivity.getCacheDir(), "seed_audio_" + System.currentTimeMillis() + extension);
                long size = copyUri(uri, cacheFile);
                // copyUri stops early and returns a count above the limit, so this check turns an
                // oversized image into an error before any upload.
                if (size > MAX_IMAGE_SIZE) {
                    throw new IllegalArgumentException("图片不能超过10兆");
                }
                String imageUrl = BsYun.getInstance().upload(cacheFile);
                if (Fusion.isEmpty(imageUrl)) {
                    throw new IllegalStateException("未获取到图片链接");
                }
                // The display name is looked up after the upload and falls back to the cache file
                // name.
                String displayName = getDisplayName(uri, cacheFile.getName());
                mActivity.runOnUiThread(() -> {
                    dialog.cancel();
                    // Only one image reference is kept, so the list is cleared before the new one
                    // is added.
                    draft.getImageReferences().clear();
                    draft.getImageReferences().add(new SeedAudioDraft.ImageReference(displayName, imageUrl));
                    refreshListView();
                    Fusion.syncForceTTS("参考图片上传成功");
                });
            } catch (Exception e) {
                // The message is read here so the UI lambda can use it, and an empty message is
                // shown as an unknown error.
                String message = e.getMessage();
                mActivity.runOnUiThread(() -> {
                    dialog.cancel();
                    Fusion.syncForceTTS("参考图片上传失败：" + (Fusion.isEmpty(message) ? "未知错误" : message));
                });
            } finally {
                // Runs on success and on failure; the cache file is needed only for the upload and
                // is removed once it finishes or fails.
                if (cacheFile != null) {
                    cacheFile.delete();
                }
            }
        }, "seed-image-upload").start();
    }

    /**
     * Copies in 8 KB chunks and keeps a running byte count. Once the total passes MAX_IMAGE_SIZE
     * it returns without writing that chunk or reading further; a file of exactly 10,485,760 bytes
     * copies fully, while one byte more returns 10,485,761.
     */
    private long copyUri(Uri uri, File file) throws Exception {
        try (InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            // The output file is already created by this point, and uploadImage's finally block
            // deletes it when this exception is thrown.
            if (inputStream == null) {
                throw new IllegalArgumentException("无法读取图片");
            }
            byte[] buffer = new byte[8192];
            long size = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                size += read;
                if (size > MAX_IMAGE_SIZE) {
                    return size;
                }
                outputStream.write(buffer, 0, read);
            }
            return size;
        }
    }

    /**
     * Returns the provider's display name, or the fallback when there is no cursor, no row, no
     * column, an empty name or any exception during the query.
     */
    private String getDisplayName(Uri uri, String fallback) {
        try (Cursor cursor = mActivity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (!Fusion.isEmpty(name)) {
                        return name;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private void validateAndSubmit() {
        // Checks run in a fixed order, and the first failure speaks its message and stops. The
        // title rules match TitleTextValidator and use the trimmed length.
        if (Fusion.isEmpty(draft.getTitle()) || Fusion.isEmpty(draft.getTitle().trim())) {
            Fusion.syncForceTTS("请填写有声标题");
            return;
        }
        if (draft.getTitle().trim().length() > 100) {
            Fusion.syncForceTTS("有声标题不能超过100个字符");
            return;
        }
        // Mode 1 needs at least one audio reference and mode 2 needs an image; mode 0 needs
        // neither.
        if (draft.getMode() == 1 && draft.getAudioReferences().isEmpty()) {
            Fusion.syncForceTTS("请至少选择1条参考音频");
            return;
        }
        if (draft.getMode() == 2 && draft.getImageReferences().isEmpty()) {
            Fusion.syncForceTTS("请选择参考图片");
            return;
        }
        if (Fusion.isEmpty(draft.getPrompt())) {
            Fusion.syncForceTTS(draft.getMode() == 2 ? "请填写文本内容" : "请填写提示词");
            return;
        }
        // The prompt limit counts the stored string as it is, which is trimmed when set by the
        // text dialog.
        if (draft.getPrompt().length() > 3000) {
            Fusion.syncForceTTS("提示词或文本内容不能超过3000个字符");
            return;
        }
        // A price above zero is shown as a coin cost in the confirmation text; otherwise a plain
        // confirmation is used.
        int aiMusicPriceByType = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SEED_AUDIO_GENERATE);
        String message = aiMusicPriceByType > 0
                ? "本次生成AI有声作品需消耗" + aiMusicPriceByType + "点币，确定创建任务吗？"
                : "确定创建AI有声生成任务吗？";
        ConfirmDialog.open(this, message, isOk -> {
            if (isOk) {
                submit();
            }
        });
    }

    private void submit() {
        // On success the completion heartbeat starts, this fragment is closed, and the user is
        // offered the task list filtered to SEED_AUDIO_GENERATE.
        AIMusicHttpMethods.getInstance().generateAudio(new BaseSubscriber<DataResponse<String>>(mActivity, "正在创建AI有声任务") {
            @Override
            protected void onSuccessful(DataResponse<String> dataResponse) {
                TaskCompletionChecker.getInstance().startHeartbeat();
                GenerateAudioFragment.this.back();
                ConfirmDialog.open(GenerateAudioFragment.this.mActivity, "AI有声任务已提交，是否查看任务列表？", isOk -> {
                    if (isOk) {
                        GenerateAudioFragment.this.mActivity.enter(new AIMusicTaskListFragment(GenerateAudioFragment.this.mActivity,
                                RecognizerType.SEED_AUDIO_GENERATE, false, null, false, null, 1));
                    }
                });
            }

            @Override
            protected void onFailure(DataResponse<String> dataResponse) {
                // A null response falls back to the base subscriber's generic handling; otherwise
                // the code and result are mapped to a user-facing message.
                if (dataResponse == null) {
                    super.onFailure(null);
                    return;
                }
                Fusion.syncForceTTS("AI有声生成失败：" + SeedAudioErrorMessageMapper.toUserMessage(
                        dataResponse.getCode(), dataResponse.getResult()));
            }
        }, draft.buildRequestBody(), true);
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        // When parsing fails, the draft is left unchanged.
        JSONObject root = AIMusicTaskRequestParser.parse(requestBody);
        if (root == null) {
            return;
        }
        String prompt = root.getString("text_prompt");
        draft.setTitle(root.getString("service_audio_name"));
        draft.setPrompt(prompt);
        draft.setManualPrompt(prompt);

        // References are restored before the audio config and watermark, and they also set the
        // mode.
        restoreReferences(root.getJSONArray("references"));

        JSONObject audioConfig = root.getJSONObject("audio_config");
        // Config values are applied only when present, so missing keys leave the draft's current
        // values. The rates are converted back from request units into the draft's levels.
        if (audioConfig != null) {
            String format = audioConfig.getString("format");
            if (!Fusion.isEmpty(format)) {
                draft.setFormat(format);
            }
            Integer sampleRate = audioConfig.getInteger("sample_rate");
            if (sampleRate != null) {
                draft.setSampleRate(sampleRate);
            }
            Integer speechRate = audioConfig.getInteger("speech_rate");
            if (speechRate != null) {
                draft.setSpeechRate(SeedAudioDraft.rateToLevel(speechRate));
            }
            Integer loudnessRate = audioConfig.getInteger("loudness_rate");
            if (loudnessRate != null) {
                draft.setLoudnessRate(SeedAudioDraft.rateToLevel(loudnessRate));
            }
            Integer pitchRate = audioConfig.getInteger("pitch_rate");
            if (pitchRate != null) {
                draft.setPitchRate(SeedAudioDraft.pitchToLevel(pitchRate));
            }
            // Boolean.TRUE.equals treats a missing or null flag as false, and the watermark flags
            // below follow the same rule.
            draft.setSubtitle(Boolean.TRUE.equals(audioConfig.getBoolean("enable_subtitle")));
        }

        JSONObject watermark = root.getJSONObject("watermark");
        if (watermark != null) {
            draft.setExplicitWatermark(Boolean.TRUE.equals(watermark.getBoolean("aigc_watermark")));
            JSONObject metadata = watermark.getJSONObject("aigc_metadata");
            if (metadata != null) {
                draft.setMetadataWatermark(Boolean.TRUE.equals(metadata.getBoolean("enable")));
                draft.setContentProducer(metadata.getString("content_producer"));
                draft.setProduceId(metadata.getString("produce_id"));
                draft.setContentPropagator(metadata.getString("content_propagator"));
                draft.setPropagateId(metadata.getString("propagate_id"));
            }
        }
    }

    /**
     * Starts from mode 0 with both reference lists empty, so a request without references restores
     * as plain text.
     */
    private void restoreReferences(JSONArray references) {
        draft.getAudioReferences().clear();
        draft.getImageReferences().clear();
        draft.setMode(0);
        if (references == null) {
            return;
        }
        for (int i = 0; i < references.size(); i++) {
            JSONObject reference = references.getJSONObject(i);
            if (reference == null) {
                continue;
            }
            String audioUrl = reference.getString("audio_url");
            String speaker = reference.getString("speaker");
            String imageUrl = reference.getString("image_url");
            // An entry with an audio URL or a speaker becomes an audio reference named by its
            // position and marked official when a speaker is present; an entry with only an image
            // URL becomes an image reference. The mode ends up as the kind of the last entry
            // added, so [audio, image] gives mode 2 with one of each.
            if (!Fusion.isEmpty(audioUrl) || !Fusion.isEmpty(speaker)) {
                UploadedAudioData audioData = new UploadedAudioData();
                audioData.setTitle("音频" + (draft.getAudioReferences().size() + 1));
                audioData.setUrl(audioUrl);
                audioData.setSpeaker(speaker);
                audioData.setOfficial(!Fusion.isEmpty(speaker));
                draft.getAudioReferences().add(audioData);
                draft.setMode(1);
            } else if (!Fusion.isEmpty(imageUrl)) {
                draft.getImageReferences().add(new SeedAudioDraft.ImageReference(
                        "图片" + (draft.getImageReferences().size() + 1), imageUrl));
                draft.setMode(2);
            }
        }
    }

    @Override
    public String getPromptText() {
        return "生成有声作品";
    }

    /**
     * Title rule: the trimmed text must be non-empty and at most 100 characters; single-line
     * input.
     */
    private static class TitleTextValidator implements Validator {
        @Override
        public String isValid(String text) {
            if (Fusion.isEmpty(text) || Fusion.isEmpty(text.trim())) {
                return "有声标题不能为空";
            }
            return text.trim().length() > 100 ? "最多输入100个字符" : null;
        }

        @Override
        public String getLimitString() {
            return "标题不能为空，最多输入100个字符";
        }

        @Override
        public int getMaxLength() {
            return 100;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }
    }

    /**
     * Content rule: non-empty after trimming, with the 3000-character limit counted on the
     * untrimmed text; multi-line input.
     */
    private static class RequiredTextValidator implements Validator {
        @Override
        public String isValid(String text) {
            if (Fusion.isEmpty(text) || Fusion.isEmpty(text.trim())) {
                return "内容不能为空";
            }
            return text.length() > 3000 ? "最多输入3000个字符" : null;
        }

        @Override
        public String getLimitString() {
            return "内容不能为空，最多输入3000个字符";
        }

        @Override
        public int getMaxLength() {
            return 3000;
        }

        @Override
        public boolean isMultiLine() {
            return true;
        }
    }
}
