/*
 * Collects the inputs for a new persona, namely a reference audio, a name and an introduction, and
 * sends them to the server once the user confirms. The audio is picked on a task list screen, and
 * the choice comes back as a SelectEvent that rxBusEvent stores in the fields. Name and
 * introduction come from validated input dialogs. The start command checks every field, shows the
 * coin cost in a confirm dialog, then calls startGeneratePersona, which posts the fields as JSON
 * and on success opens the persona list.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneratePersonaFragment extends BaseFragment {

    private String audioId;
    private String taskId;
    /**
     * When true the audio is fixed by the constructor: its row has no hint and clicks on it are
     * ignored.
     */
    private boolean creatorByMusic;
    private String audioSourceName ="";
    /**
     * Sent only when non-empty; it is set from the info of a SelectEvent.
     */
    private String audioUrl = "";
    private String name = "";
    private String description = "";
    private String introduction = "";
    public GeneratePersonaFragment(CommonListActivity activity) {
        super(activity);
    }

    public GeneratePersonaFragment(CommonListActivity activity, boolean creatorByMusic, String audioId,String taskId) {
        super(activity);
        this.creatorByMusic = creatorByMusic;
        this.audioId = audioId;
        this.taskId = taskId;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes so that the audio chosen on the task list screen reaches rxBusEvent.
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        super.rxBusEvent(object);
        if (object instanceof SelectEvent) {
            SelectEvent select = (SelectEvent) object;
            this.audioId = select.getId();
            this.taskId = select.getTaskId();
            this.audioSourceName = select.getTitle();
            if (select.getInfo() != null) {
                // audioUrl is taken from the event info, and cleared when the event carries none.
                this.audioUrl = String.valueOf(select.getInfo());
            } else {
                this.audioUrl = "";
            }
            // The row shows the title only when an id came with the event, otherwise "未选择".
            updateItem(R.string.ai_music_audio_source, Fusion.isEmpty(audioId) ? "未选择" : audioSourceName, true);
            // Steps back three times in a row to return to this form; the count has to match how
            // many screens the selection flow opened.
            mActivity.back();
            mActivity.back();
            mActivity.back();
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.help_guide, getPromptText() + "说明", "创建一个可复用的音乐人。建议选择一段代表性的参考音频，并填写清晰的风格/音色描述与详细介绍。"));
        // The hint is null in fixed-audio mode, which matches the click handler ignoring this row.
        list.add(new CmdListItem(R.string.ai_music_audio_source, "音频来源", Fusion.isEmpty(audioId) ? "未选择" : audioSourceName, creatorByMusic ? null : "从任务中心中选择一段参考音频"));
        list.add(new CmdListItem(R.string.ai_music_persona_name, "名称", Fusion.isEmpty(name)?"未填写-必填":name,"音乐人的名称，描述音乐人的风格或音色"));
        list.add(new CmdListItem(R.string.ai_music_persona_introduction, "介绍", Fusion.isEmpty(introduction)?"未填写-必填":introduction,"音乐人的音乐特征、风格和个性的详细描述。请具体说明流派、情绪、乐器使用和人声特质。"));
        String label = mActivity.getString(R.string.ai_music_persona_start_generate);
        list.add(new CmdListItem(R.string.ai_music_persona_start_generate, label));
    }

    @Override
    public void onCmdItemClicked(CmdListItem model) {
        super.onCmdItemClicked(model);
        switch (model.cmdStrId) {
            case R.string.ai_music_audio_source:
                if (creatorByMusic) {
                    return;
                }
                // The chosen audio does not come back through a return value but through the
                // SelectEvent handled in rxBusEvent.
                mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
                break;
            case R.string.ai_music_persona_introduction:
                // The validator rejects empty text and anything over 2000 characters, so a stored
                // introduction is non-empty and within that limit.
                InputDialog.openInput(this, "请输入介绍", introduction, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new Validator() {
                    @Override
                    public String isValid(String text) {
                        if (Fusion.isEmpty(text)) {
                            return "介绍不能为空";
                        }
                        return text.length() > 2000 ? "介绍不能超过2000个字符" : null;
                    }

                    @Override
                    public String getLimitString() {
                        return "介绍不能为空，最多可输入2000个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 2000;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return true;
                    }
                }, intro -> {
                    // A null result is turned into an empty string so the later isEmpty check on
                    // start still works.
                    if (intro == null) {
                        intro = "";
                    }
                    this.introduction = intro;
                    updateItem(R.string.ai_music_persona_introduction, Fusion.isEmpty(this.introduction)?"未填写":introduction);
                });
                break;
            case R.string.ai_music_persona_name:
                InputDialog.openInput(this, "请输入音乐人名称", name, 1, new Validator() {
                    @Override
                    public String isValid(String text) {
                        if (Fusion.isEmpty(text)) {
                            return "名称不能为空";
                        }
                        return text.length() > 40 ? "名称不能超过40个字符" : null;
                    }

                    @Override
                    public String getLimitString() {
                        return "名称不能为空，最多可输入40个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 40;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, nickname -> {
                    // The validator allows only 1 to 40 characters, so the stored name passes the
                    // start check.
                    this.name = nickname;
                    updateItem(R.string.ai_music_persona_name, nickname);
                });
                break;
            case R.string.ai_music_persona_start_generate:
                // Checks run in a fixed order (audio and task id, then name, then introduction),
                // and only the first failure is spoken.
                if (Fusion.isEmpty(audioId) || Fusion.isEmpty(taskId)) {
                    Fusion.syncForceTTS("请先选择参考音频");
                    return;
                }
                if (Fusion.isEmpty(name)) {
                    Fusion.syncForceTTS("名称不能为空");
                    return;
                }
                if (Fusion.isEmpty(introduction)) {
                    Fusion.syncForceTTS("介绍不能为空");
                    return;
                }
                // The price is looked up for this request type and shown in the confirm text
                // before any coins are spent.
                int needCoin = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_GENERATE_PERSONA);
                ConfirmDialog.open(this, getReportContent(needCoin), reportResult -> {
                    if (reportResult) {
                        startGeneratePersona();
                    }
                });
                break;
        }
    }

    /**
     * For value 5 the text reads "即将为您按要求生成音乐人，需消耗5个点币，" followed by the question.
     */
    private String getReportContent(int value){
        StringBuilder sbMsg = new StringBuilder();
        sbMsg.append("即将为您按要求生成音乐人，需消耗")
                .append(value)
                .append("个点币，")
                .append("音乐人作为参考，创作中可以使用它的声音特征来生成新的作品，是否确定生成？");
        return sbMsg.toString();
    }

    private void startGeneratePersona() {
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId);
        data.put("audioId", audioId);
        data.put("name", this.name);
        // The introduction is sent under the key "description".
        data.put("description", this.introduction);
        // audioUrl is left out of the request when empty, so the server gets only the ids in that
        // case.
        if (!Fusion.isEmpty(audioUrl)) {
            data.put("audioUrl", audioUrl);
        }
        String json = JSON.toJSONString(data);
        // When the subscriber reports true through this callback, the whole request is sent again
        // with the current field values.
        AIMusicHttpMethods.getInstance().generatePersona(new BaseSubscriber<ApiResponse>(mActivity, "正在创建音乐人", reportResult -> {
            if (reportResult) {
                startGeneratePersona();
            }
        }) {
            @Override
            protected void onSuccessful(ApiResponse result) {
                Fusion.syncTTS("创建成功，进入音乐人列表");
                // The list is entered from this screen, so the user lands on the persona list
                // after creating one.
                GeneratePersonaFragment.this.mActivity.enter(new SonoAiPersonaListFragment(GeneratePersonaFragment.this.mActivity));
            }
        }, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_persona_generate);
    }
}
