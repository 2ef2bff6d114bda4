/*
 * Builds the main list screen for one broadcast drama project, with editable text fields, entries
 * that open the character library, compile settings and storyboard detail screens, and commands to
 * save, compile or delete. Each text edit goes straight into the shared project object through a
 * setter callback, and the list is rebuilt afterwards. Compiling first saves the project and
 * copies the server's id, revision, status and update time back, and only then asks the server to
 * compile. The compile result is kept in a field and written into the project before every later
 * save.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class BroadcastDramaWorkspaceFragment extends BaseFragment {
    /**
     * These local command ids are negative, while Android resource ids such as the R.string values
     * matched in the same branch chain are positive, so the two sets cannot collide.
     */
    private static final int CMD_TITLE = -8201;
    private static final int CMD_GENRE = -8202;
    private static final int CMD_STYLE = -8203;
    private static final int CMD_WORLD = -8204;

    private final BroadcastDramaProject project;
    /**
     * Holds the latest compile result. It starts as whatever the project already holds and is
     * replaced by runCompiler. While it is null, the character-match and storyboard entries are
     * not listed.
     */
    private BroadcastDramaProject.CompileResult result;

    public BroadcastDramaWorkspaceFragment(CommonListActivity activity, BroadcastDramaProject project) {
        super(activity);
        this.project = project;
        this.result = project.getCompileResult();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(field(CMD_TITLE, "作品名称", project.getTitle()));
        list.add(field(CMD_GENRE, "故事类型", project.getGenre()));
        list.add(field(CMD_STYLE, "有声风格", project.getDramaStyle()));
        list.add(field(CMD_WORLD, "世界观与作品设定", summary(project.getWorldView(), "未填写")));
        list.add(new CmdListItem(R.string.ai_audio_character_library, "角色设定库",
                project.getCharacters().size() + " 个角色，可设置别名、声线和参考声音"));
        list.add(new CmdListItem(R.string.ai_audio_source_text, "故事原文",
                Fusion.isEmpty(project.getSourceText()) ? "未输入" : project.getSourceText().length() + " 个字符"));
        list.add(new CmdListItem(R.string.ai_audio_compile_settings, "分镜参数", project.getConfig().getSummary()));
        list.add(new CmdListItem(R.string.save, "保存草稿", "当前版本 " + project.getRevision()));
        list.add(new CmdListItem(R.string.ai_audio_compile, "分析并生成声音分镜",
                "执行角色识别、场景切分、约束检查、声音导演和 Prompt 校验"));
        // Each storyboard row carries the Storyboard object as its entity, which onDataItemClicked
        // casts back.
        if (result != null) {
            list.add(new CmdListItem(R.string.ai_audio_character_matches, "角色识别结果",
                    result.getCharacterMatches().size() + " 个匹配，" + result.getLowConfidenceSpeakerCount() + " 个需确认"));
            for (BroadcastDramaProject.Storyboard storyboard : result.getStoryboards()) {
                // The number is padded by twoDigits, so storyboard 3 is shown as "分镜 03 · "
                // followed by its scene name.
                list.add(new BaseListItem("分镜 " + twoDigits(storyboard.getNumber()) + " · " + storyboard.getSceneName(),
                        storyboard.getSummary(), storyboard));
            }
        }
        list.add(new CmdListItem(R.string.audio_delete, "删除项目", "项目将从列表中移除"));
    }

    private CmdListItem field(int id, String title, String value) {
        return new CmdListItem(id, title, summary(value, "未填写"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == CMD_TITLE) {
            input("请输入作品名称", project.getTitle(), 100, false, project::setTitle);
        } else if (cmdStrId == CMD_GENRE) {
            input("请输入故事类型", project.getGenre(), 60, false, project::setGenre);
        } else if (cmdStrId == CMD_STYLE) {
            input("请输入有声风格", project.getDramaStyle(), 80, false, project::setDramaStyle);
        } else if (cmdStrId == CMD_WORLD) {
            input("请输入世界观与作品设定", project.getWorldView(), 5000, true, project::setWorldView);
        } else if (cmdStrId == R.string.ai_audio_character_library) {
            mActivity.enter(new CharacterLibraryFragment(mActivity, project, this::refreshListView));
        } else if (cmdStrId == R.string.ai_audio_source_text) {
            input("请输入小说、剧本或故事原文", project.getSourceText(), 50000, true, project::setSourceText);
        } else if (cmdStrId == R.string.ai_audio_compile_settings) {
            mActivity.enter(new BroadcastDramaConfigFragment(mActivity, project, this::refreshListView));
        } else if (cmdStrId == R.string.save) {
            save(false);
        } else if (cmdStrId == R.string.ai_audio_compile) {
            compile();
        } else if (cmdStrId == R.string.ai_audio_character_matches && result != null) {
            mActivity.enter(new CharacterMatchListFragment(mActivity, project, result));
        } else if (cmdStrId == R.string.audio_delete) {
            confirmDelete();
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Storyboards are the only data rows this fragment adds, so the cast expects a
        // BaseListItem whose entity is a Storyboard.
        BroadcastDramaProject.Storyboard storyboard = (BroadcastDramaProject.Storyboard) ((BaseListItem) item).getEntity();
        mActivity.enter(new StoryboardDetailFragment(mActivity, project, result, storyboard, this::refreshListView));
    }

    /**
     * The current result is pushed into the project first so the saved draft includes it. On
     * success, only server-managed fields are copied back, which leaves local edits in place.
     */
    private void save(boolean silent) {
        project.setCompileResult(result);
        AIMusicHttpMethods.getInstance().saveDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject>>(
                mActivity, silent ? null : "正在保存项目", false, !silent, null) {
            @Override
            protected void onSuccessful(DataResponse<BroadcastDramaProject> data) {
                copyServerFields(data.getObject());
                if (!silent) Fusion.syncForceTTS("项目已保存");
                refreshListView();
            }
        }, project);
    }

    private void compile() {
        // This rejects null, empty and whitespace-only text; for example, "   " trims to empty and
        // stops here with a spoken prompt.
        if (Fusion.isEmpty(project.getSourceText()) || Fusion.isEmpty(project.getSourceText().trim())) {
            Fusion.syncForceTTS("请先输入故事原文");
            return;
        }
        // The save runs first, and compilation starts only from its success callback. A failed
        // save therefore never reaches runCompiler.
        project.setCompileResult(result);
        AIMusicHttpMethods.getInstance().saveDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject>>(
                mActivity, "正在保存并准备分析") {
            @Override
            protected void onSuccessful(DataResponse<BroadcastDramaProject> data) {
                copyServerFields(data.getObject());
                runCompiler();
            }
        }, project);
    }

    private void runCompiler() {
        AIMusicHttpMethods.getInstance().compileDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject.CompileResult>>(
                mActivity, "正在编译声音分镜") {
            @Override
            protected void onSuccessful(DataResponse<BroadcastDramaProject.CompileResult> data) {
                // The compile result replaces the project's character list with the result's
                // characters. The status becomes VALIDATED when the result is valid and
                // NEEDS_REVIEW otherwise.
                result = data.getObject();
                project.setCompileResult(result);
                project.setCharacters(result.getCharacters());
                project.setStatus(result.isValid() ? "VALIDATED" : "NEEDS_REVIEW");
                Fusion.syncForceTTS("已生成" + result.getStoryboards().size() + "个声音分镜，"
                        + result.getLowConfidenceSpeakerCount() + "个角色需要确认");
                refreshListView();
            }
        }, project);
    }

    private void confirmDelete() {
        // Nothing is sent unless the dialog is confirmed. A successful delete leaves this screen
        // with back().
        ConfirmDialog.open(mActivity, "确定删除“" + project.getTitle() + "”吗？", confirmed -> {
            if (!confirmed) return;
            AIMusicHttpMethods.getInstance().deleteDramaProject(new BaseSubscriber<ApiResponse>(
                    mActivity, "正在删除") {
                @Override
                protected void onSuccessful(ApiResponse data) {
                    back();
                }
            }, project.getId());
        });
    }

    /**
     * Only these four server-owned fields are taken from the response. Title, text, characters and
     * other content stay as edited locally.
     */
    private void copyServerFields(BroadcastDramaProject source) {
        project.setId(source.getId());
        project.setRevision(source.getRevision());
        project.setStatus(source.getStatus());
        project.setUpdateTime(source.getUpdateTime());
    }

    /**
     * This is the setter shape used by the method references such as project::setTitle.
     * CharacterEditFragment shares it.
     */
    interface ValueCallback { void onValue(String value); }

    /**
     * The entered text is trimmed and null becomes "" before it reaches the setter. The validator
     * here rejects blank input, and multiLine adds the multi-line input flag and also goes to the
     * validator.
     */
    private void input(String title, String value, int max, boolean multiLine, ValueCallback callback) {
        InputDialog.openInput(this, title, value, InputType.TYPE_CLASS_TEXT
                        | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0),
                new TextValidator(max, false, multiLine),
                input -> {
                    callback.onValue(input == null ? "" : input.trim());
                    refreshListView();
                });
    }

    /**
     * Newlines become spaces, and text longer than 100 characters is cut. For example, a
     * 250-character value shows its first 100 characters plus "...". A null or empty value shows
     * the fallback text.
     */
    private String summary(String value, String empty) {
        if (Fusion.isEmpty(value)) return empty;
        String cleaned = value.replace('\n', ' ').trim();
        return cleaned.length() > 100 ? cleaned.substring(0, 100) + "..." : cleaned;
    }

    private String twoDigits(int value) {
        // Values below 10 get a leading zero, so 7 gives "07" and 12 stays "12".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    @Override
    public String getPromptText() {
        return project.getTitle() + " · 智能分镜";
    }

    /**
     * Validates input by returning an error message, or null when the input is accepted.
     */
    static class TextValidator implements Validator {
        private final int maxLength;
        private final boolean allowEmpty;
        private final boolean multiLine;

        TextValidator(int maxLength, boolean allowEmpty, boolean multiLine) {
            this.maxLength = maxLength;
            this.allowEmpty = allowEmpty;
            this.multiLine = multiLine;
        }

        public String isValid(String input) {
            // Blank input is checked first unless allowEmpty is set. Length is measured on the
            // untrimmed input, so with a maximum of 100, a 101-character entry returns
            // "最多输入100个字符".
            if (!allowEmpty && (Fusion.isEmpty(input) || Fusion.isEmpty(input.trim()))) return "内容不能为空";
            return input != null && input.length() > maxLength ? "最多输入" + maxLength + "个字符" : null;
        }

        public String getLimitString() { return "最多输入" + maxLength + "个字符"; }
        public boolean isMultiLine() { return multiLine; }
        public int getMaxLength() { return maxLength; }
    }
}
