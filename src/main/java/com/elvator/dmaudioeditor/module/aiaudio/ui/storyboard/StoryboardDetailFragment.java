/*
 * Shows one storyboard's scene, timing, characters, sound settings, validation issues and prompt,
 * followed by two commands. Editing opens a multi-line text dialog, stores the trimmed text, marks
 * the storyboard EDITED and the project NEEDS_REVIEW, and saves the whole project remotely. On a
 * successful save, it copies the returned revision, runs the changed callback and refreshes.
 * Submitting is gated by canSubmit; if the checks pass, it opens audio generation with a title
 * made from the project title and storyboard number, plus the prompt.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.dmaudioeditor.module.aiaudio.ui.generate.GenerateAudioFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

class StoryboardDetailFragment extends BaseFragment {
    private final BroadcastDramaProject project;
    private final BroadcastDramaProject.CompileResult result;
    private final BroadcastDramaProject.Storyboard storyboard;
    private final Runnable changed;

    StoryboardDetailFragment(CommonListActivity activity, BroadcastDramaProject project, BroadcastDramaProject.CompileResult result,
                             BroadcastDramaProject.Storyboard storyboard, Runnable changed) {
        super(activity);
        this.project = project;
        this.result = result;
        this.storyboard = storyboard;
        this.changed = changed;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new BaseListItem("场景", storyboard.getSceneName(), storyboard.getLocation(), null));
        list.add(new BaseListItem("预计时长", storyboard.getEstimatedDuration() + " 秒", null));
        // An empty speaker list joins to an empty string, so the row shows no names.
        list.add(new BaseListItem("说话角色", String.join("、", storyboard.getSpeakingCharacters()), null));

        // 标注"/3"约束，让用户一眼看出限额
        list.add(new BaseListItem("参考声音角色",
                storyboard.getReferenceCharacters().size() + "/3：" + String.join("、", storyboard.getReferenceCharacters()), null));

        list.add(new BaseListItem("统一声场", storyboard.getAmbience(), null));
        list.add(new BaseListItem("BGM 导演", storyboard.getBgmDirection(), null));
        for (BroadcastDramaProject.ValidationIssue issue : storyboard.getIssues()) {
            // One row per issue, with the issue as its entity; no rows when the list is empty.
            list.add(new BaseListItem("校验 " + issue.getLevel(), issue.getMessage(), issue));
        }
        list.add(new BaseListItem("AI有声提示词", storyboard.getPrompt(), null));

        list.add(new CmdListItem(R.string.ai_audio_edit_prompt, "编辑本镜提示词", "人工修改后保存到当前项目版本"));
        // The subtitle is computed when the list is filled, so it reflects the storyboard as of
        // the last refresh.
        list.add(new CmdListItem(R.string.ai_audio_submit_storyboard, "送入AI有声生成",
                canSubmit() ? "约束检查通过，继续选择参考音色与输出配置" : "当前分镜未通过硬约束检查"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        if (cmdListItem.cmdStrId == R.string.ai_audio_edit_prompt) {
            InputDialog.openInput(this, "编辑AI有声提示词", storyboard.getPrompt(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                    new BroadcastDramaWorkspaceFragment.TextValidator(12000, false, true), input -> {
                        // The text is trimmed before storing, so the section-marker checks in
                        // canSubmit see the prompt without its outer whitespace.
                        storyboard.setPrompt(input.trim());
                        storyboard.setStatus("EDITED");
                        project.setStatus("NEEDS_REVIEW");
                        // Reattaches the compile result, so the project sent by saveEdit carries
                        // it.
                        project.setCompileResult(result);
                        saveEdit();
                    });
        } else if (cmdListItem.cmdStrId == R.string.ai_audio_submit_storyboard) {
            // 提交前校验约束，不通过直接提示并拦截
            if (!canSubmit()) {
                Fusion.syncForceTTS("当前分镜未通过时长或参考角色约束，不能提交");
                return;
            }
            // For a project titled "Night" and storyboard 3, the title becomes "Night-分镜3".
            mActivity.enter(new GenerateAudioFragment(mActivity, project.getTitle() + "-分镜" + storyboard.getNumber(), storyboard.getPrompt()));
        }
    }

    // 时长不超过 120 秒、参考角色不超过 3 个，且提示词包含全部必需段落
    private boolean canSubmit() {
        // The limits are inclusive: 120 seconds and 3 references pass, while 121 seconds fails
        // even with a complete prompt. The markers are matched case-sensitively, so "timeline" in
        // lower case does not count.
        return storyboard.getEstimatedDuration() <= 120
                && storyboard.getReferenceCharacters().size() <= 3
                && !Fusion.isEmpty(storyboard.getPrompt())
                && storyboard.getPrompt().contains("GLOBAL SCENE")
                && storyboard.getPrompt().contains("CHARACTERS")
                && storyboard.getPrompt().contains("AUDIO DIRECTION")
                && storyboard.getPrompt().contains("TIMELINE");
    }

    private void saveEdit() {
        AIMusicHttpMethods.getInstance().saveDramaProject(new BaseSubscriber<DataResponse<BroadcastDramaProject>>(mActivity, "正在保存提示词") {
            @Override
            protected void onSuccessful(DataResponse<BroadcastDramaProject> data) {
                // Only the revision is taken from the response; the local project object keeps
                // every other field.
                project.setRevision(data.getObject().getRevision());
                // Runs after the revision update, so the caller sees the new revision.
                changed.run();
                refreshListView();
                Fusion.syncForceTTS("提示词已保存");
            }
        }, project);
    }

    @Override
    public String getPromptText() {
        return "声音分镜 " + storyboard.getNumber();
    }
}
