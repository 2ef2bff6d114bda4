/*
 * Runs a chat page where the user asks an AI, over a streamed connection, to write audio drama
 * scene prompts, then reuses the replies. The list always starts with four control rows (scene
 * type, story text, question, send), followed by one row per conversation message and, while a
 * reply streams, one extra row for the partial text. submitTurn adds the user message to the local
 * conversation, sets the generating flag and starts sseClient.chat. Its listener posts each
 * callback to the UI thread to append text, replace the conversation when the reply finishes, or
 * roll back on error. While auto reading is on, streamed text is spoken clause by clause through
 * SessionManager, and most taps stop that reading first.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.chat;

import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatMessage;
import com.elvator.dmaudioeditor.bean.BroadcastDramaSceneFavorite;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.dmaudioeditor.module.aiaudio.request.BroadcastDramaChatSseClient;
import com.elvator.dmaudioeditor.module.aiaudio.ui.generate.GenerateAudioFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BroadcastDramaChatFragment extends BaseFragment {

    /**
     * Starting question, used only when the page opens without an existing conversation.
     */
    private static final String IDEA_DEMO = "帮我生成一个剧情提示词，一般格式为：角色设定、背景音、台词。中间穿插各种音效以丰富场景。";

    /**
     * Options offered by the scene type picker; the constructor's fallback scene type is one of
     * them.
     */
    private static final String[] SCENE_TYPES = {"有声小说", "广播剧", "解说", "漫剧", "广告", "纪录片", "儿童故事", "游戏剧情"};
    /**
     * Number of control rows that fillListView adds before any message row. syncMessageItems puts
     * message i at list index CONTROL_ITEM_COUNT + i, so adding or removing a control row means
     * changing this value.
     */
    private static final int CONTROL_ITEM_COUNT = 4;

    /**
     * Written only by the reply action that sets the current prompt.
     */
    private final SeedAudioDraft draft;
    private final BroadcastDramaChatSseClient sseClient = new BroadcastDramaChatSseClient();

    /**
     * Null until the first submit, unless one is passed in; onFinish replaces it with the
     * conversation returned by the server.
     */
    private BroadcastDramaChatConversation conversation;
    private String sceneType;
    private String storyText;
    private String idea;
    /**
     * True from submitTurn until onFinish or onError. While true, new questions and edits are
     * refused.
     */
    private boolean generating;
    /**
     * Set by each submit and cleared by stopAiReading; decides whether streamed deltas are spoken.
     */
    private boolean autoReadingEnabled;
    /**
     * Text of the reply received so far; an empty string means no streaming row is shown.
     */
    private String streamingReply = "";
    /**
     * Streamed text that has not been spoken yet because no clause separator has arrived.
     */
    private final StringBuilder readingBuffer = new StringBuilder();

    private CmdListItem sceneTypeItem;
    private CmdListItem storyTextItem;
    private CmdListItem ideaItem;
    private CmdListItem confirmItem;
    /**
     * Row showing streamingReply, or null. It must be removed before message rows are resynced, or
     * it would occupy a message slot.
     */
    private BaseListItem streamingItem;
    /**
     * Selects the last reply action: using the reply as the draft's prompt, or opening generation
     * with it.
     */
    private boolean forPrompt;

    /**
     * With no conversation, the page starts with the default scene type, empty story text and the
     * demo question. With a conversation, it takes that conversation's scene type (or the default
     * when empty) and its story text, and leaves the question empty.
     */
    public BroadcastDramaChatFragment(CommonListActivity activity, SeedAudioDraft draft,
                                      BroadcastDramaChatConversation conversation, boolean forPrompt) {
        super(activity);
        this.draft = draft;
        this.conversation = conversation;
        this.sceneType = conversation == null || Fusion.isEmpty(conversation.getSceneType()) ? "广播剧" : conversation.getSceneType();
        this.storyText = conversation == null ? "" : conversation.getStoryText();
        this.idea = conversation == null ? IDEA_DEMO : "";
        this.forPrompt = forPrompt;
    }

    @Override
    public void fillListView(List<ListItem> data) {
        sceneTypeItem = new CmdListItem(R.string.ai_audio_scene_type, "场景类型", sceneType + "，点击选择");
        storyTextItem = new CmdListItem(R.string.ai_audio_story_content, "故事文本内容", getStoryTextDesc());
        ideaItem = new CmdListItem(R.string.ai_audio_chat_idea, hasMessages() ? "继续追问" : "请向我提问吧", getIdeaDesc());
        confirmItem = new CmdListItem(R.string.confirm, generating ? "正在生成" : "确定", generating ? "正在接收 AI 回复" : "发送提问");
        data.add(sceneTypeItem);
        data.add(storyTextItem);
        data.add(ideaItem);
        data.add(confirmItem);

        List<BroadcastDramaChatMessage> messages = conversation == null || conversation.getMessages() == null
                ? Collections.<BroadcastDramaChatMessage>emptyList() : conversation.getMessages();
        for (BroadcastDramaChatMessage message : messages) {
            data.add(toMessageItem(message));
        }
        // Cleared so that later updates never act on a row from an earlier fill.
        streamingItem = null;
        if (generating && !Fusion.isEmpty(streamingReply)) {
            streamingItem = new BaseListItem("AI说（生成中）", streamingReply, null);
            data.add(streamingItem);
        }
    }

    private String getStoryTextDesc() {
        return Fusion.isEmpty(storyText) ? "未填写。可不填写，可输入故事大纲、情节、台词等原文本内容" : storyText;
    }

    private String getIdeaDesc() {
        return Fusion.isEmpty(idea) ? "点击输入需要 AI 帮你完成的内容" : idea;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Speech is stopped before any control acts, so AI reading does not continue over a picker
        // or dialog.
        stopAiReading();
        switch (item.cmdStrId) {
            case R.string.ai_audio_scene_type:
                selectSceneType();
                break;
            case R.string.ai_audio_story_content:
                input(item, "请输入故事文本内容", storyText, 500, value -> storyText = value);
                break;
            case R.string.ai_audio_chat_idea:
                input(item, hasMessages() ? "继续追问" : "请向我提问吧", idea, 500, value -> idea = value);
                break;
            case R.string.confirm:
                submit();
                break;
        }
    }

    private void selectSceneType() {
        // On selection, stores the chosen label, updates the scene row's description and returns
        // from the picker page.
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            sceneType = ((BaseListItem) item).getItem();
            if (sceneTypeItem != null) {
                sceneTypeItem.cmdDes = sceneType + "，点击选择";
            }
            mActivity.back();
        }, SCENE_TYPES, "选择场景类型"));
    }

    /**
     * The dialog result is trimmed (null becomes ""), stored through the callback, and only the
     * row that opened the dialog gets a new description before the list is refreshed.
     */
    private void input(CmdListItem item, String title, String initialValue, int maxLength, ValueCallback callback) {
        InputDialog.openInput(this, title, initialValue, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new TextValidator(maxLength), content -> {
                    callback.onValue(content == null ? "" : content.trim());
                    if (item.cmdStrId == R.string.ai_audio_story_content) {
                        item.cmdDes = getStoryTextDesc();
                    } else if (item.cmdStrId == R.string.ai_audio_chat_idea) {
                        item.cmdDes = getIdeaDesc();
                    }
                    refreshModel();
                });
    }

    private void submit() {
        submitTurn(idea, null);
    }

    /**
     * A null editMessageIndex adds a new turn. Otherwise it is the index of a user message to
     * replace, and every message from that index on is dropped. The previous question and message
     * list are captured before prepareUserMessage so that onError can restore them;
     * prepareUserMessage builds a new list, so the captured list itself stays unchanged.
     */
    private void submitTurn(String content, Integer editMessageIndex) {
        if (generating) {
            Fusion.syncForceTTS("正在生成，请稍候");
            return;
        }
        if (Fusion.isEmpty(content) || Fusion.isEmpty(content.trim())) {
            Fusion.syncForceTTS("请填写需要 AI 帮你完成的内容");
            return;
        }
        // The same trimmed text is stored in the local user message and sent to the server.
        final String finalIdea = content.trim();
        final String previousIdea = idea;
        final List<BroadcastDramaChatMessage> previousMessages = conversation == null ? null : conversation.getMessages();
        if (!prepareUserMessage(finalIdea, editMessageIndex)) {
            Fusion.syncForceTTS("无法重新编辑该条消息");
            return;
        }
        // State changes even when the page is hidden; list rows are touched only when this page is
        // the one showing.
        generating = true;
        idea = "";
        streamingReply = "";
        readingBuffer.setLength(0);
        autoReadingEnabled = true;
        if (isCurrentPage()) {
            updateControlItems();
            syncMessageItems();
            refreshModel();
        }

        // A missing conversation or a non-positive id sends null; onConversation later stores the
        // id the server reports.
        Integer id = conversation == null || conversation.getId() <= 0 ? null : conversation.getId();
        sseClient.chat(id, sceneType, storyText, finalIdea, editMessageIndex, new BroadcastDramaChatSseClient.Listener() {
            @Override
            public void onConversation(int conversationId) {
                // Every callback posts its work to the UI thread before it touches fields or list
                // rows.
                mActivity.runOnUiThread(() -> {
                    if (conversation == null) {
                        conversation = new BroadcastDramaChatConversation();
                    }
                    conversation.setId(conversationId);
                });
            }

            @Override
            public void onDelta(String content) {
                mActivity.runOnUiThread(() -> {
                    String delta = content == null ? "" : content;
                    // Example: deltas "你好" then "，世界" leave streamingReply as "你好，世界". The reading
                    // buffer speaks "你好，" once the comma arrives and keeps "世界".
                    streamingReply += delta;
                    if (autoReadingEnabled) {
                        queueReadableText(delta, false);
                    }
                    if (isCurrentPage()) {
                        updateStreamingItem();
                        refreshModel();
                    }
                });
            }

            @Override
            public void onFinish(BroadcastDramaChatConversation finishedConversation) {
                mActivity.runOnUiThread(() -> {
                    // The returned conversation replaces the local one, including the user message
                    // added earlier. A final flush speaks any trailing text that has no separator.
                    conversation = finishedConversation;
                    idea = "";
                    streamingReply = "";
                    generating = false;
                    if (autoReadingEnabled) {
                        queueReadableText("", true);
                    }
                    // The completion sound plays whether or not this page is showing.
                    SparkAudioPlayerManager.getInstance().playAssetAudioWithDebounce(
                            "ai_ask_complate.mp3", "ai_ask_complate.mp3");
                    if (isCurrentPage()) {
                        updateControlItems();
                        syncMessageItems();
                        refreshModel();
                    }
                });
            }

            @Override
            public void onError(String message) {
                mActivity.runOnUiThread(() -> {
                    // The message list captured before submission is restored, which removes the
                    // added user message and undoes any truncation from an edit. If the
                    // conversation was created by this submit, that list was null. The question is
                    // restored so the user can send it again.
                    generating = false;
                    streamingReply = "";
                    if (conversation != null) {
                        conversation.setMessages(previousMessages);
                    }
                    idea = previousIdea;
                    stopAiReading();
                    if (isCurrentPage()) {
                        updateControlItems();
                        updateStreamingItem();
                        syncMessageItems();
                        refreshModel();
                    }
                    Fusion.syncForceTTS(Fusion.isEmpty(message) ? "生成失败" : message);
                });
            }
        });
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        stopAiReading();
        BaseListItem baseItem = (BaseListItem) item;
        if (!(baseItem.getEntity() instanceof BroadcastDramaChatMessage)) {
            return;
        }
        BroadcastDramaChatMessage message = (BroadcastDramaChatMessage) baseItem.getEntity();
        if (!"assistant".equals(message.getRole())) {
            if (generating) {
                Fusion.syncForceTTS("正在生成，请稍候");
                return;
            }
            // The index is taken when the menu opens, before any later change to the list.
            int messageIndex = findMessageIndex(message);
            mActivity.enter(new StringCommonFragment(mActivity, actionItem -> {
                String action = ((BaseListItem) actionItem).getItem();
                // The picker page is closed before the chosen action opens a detail view or
                // dialog.
                mActivity.back();
                if ("查看".equals(action)) {
                    Fusion.openTextDetail(mActivity, getUserDisplayContent(message.getContent()));
                } else if ("重新编辑".equals(action)) {
                    editUserMessage(messageIndex, message);
                }
            }, new String[]{"查看", "重新编辑"}, "我的消息操作"));
            return;
        }

        String[] actions = forPrompt
                ? new String[]{"查看", "复制", "分享", "场景收藏", "用作当前提示词"}
                : new String[]{"查看", "复制", "分享", "场景收藏", "按此场景生成"};
        mActivity.enter(new StringCommonFragment(mActivity, actionItem -> {
            String action = ((BaseListItem) actionItem).getItem();
            mActivity.back();
            handleReplyAction(action, message.getContent());
        }, actions, "AI回复操作"));
    }

    /**
     * Matches the label chosen in the menu; each label corresponds to one string offered in
     * onDataItemClicked.
     */
    private void handleReplyAction(String action, String content) {
        if ("查看".equals(action)) {
            Fusion.openTextDetail(mActivity, content);
        } else if ("复制".equals(action)) {
            ToolUtil.copyText(mActivity, "Seed Audio 场景提示词", content);
        } else if ("分享".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            mActivity.startActivity(Intent.createChooser(intent, "分享场景提示词"));
        } else if ("场景收藏".equals(action)) {
            // The favorite is saved with the page's current scene type, not the conversation's
            // stored one.
            AIMusicHttpMethods.getInstance().addDramaSceneFavorite(new BaseSubscriber<DataResponse<BroadcastDramaSceneFavorite>>(mActivity, "正在收藏") {
                @Override
                protected void onSuccessful(DataResponse<BroadcastDramaSceneFavorite> response) {
                    Fusion.syncForceTTS("已加入我的场景收藏");
                }
            }, sceneType, content);
        } else if ("按此场景生成".equals(action)) {
            // Cancels the stream and leaves the chat before opening generation with the reply
            // text.
            closeChatPage();
            mActivity.enter(new GenerateAudioFragment(mActivity, null, content));
        } else if ("用作当前提示词".equals(action)) {
            // Both prompt fields of the draft are set. The page then goes back twice: once inside
            // closeChatPage and once here.
            draft.setManualPrompt(content);
            draft.setPrompt(content);
            closeChatPage();
            back();
            Fusion.syncForceTTS("已设为当前提示词");
        }
    }

    private void closeChatPage() {
        // Cancelling first stops listener callbacks for a reply the user has left.
        sseClient.cancel();
        stopAiReading();
        back();
    }

    @Override
    public boolean onBackPressed() {
        sseClient.cancel();
        stopAiReading();
        return false;
    }

    @Override
    public boolean isBackConfirm() {
        sseClient.cancel();
        stopAiReading();
        return super.isBackConfirm();
    }

    private boolean hasMessages() {
        return conversation != null && conversation.getMessages() != null && !conversation.getMessages().isEmpty();
    }

    /**
     * Returns false when editing without a conversation, when the index is out of range, or when
     * the index does not point at a user message. Example: with messages [user, AI, user, AI],
     * editing index 2 keeps [user, AI] and appends the new user message, giving three items. Index
     * 1 is refused because it points at an assistant message.
     */
    private boolean prepareUserMessage(String content, Integer editMessageIndex) {
        if (conversation == null) {
            if (editMessageIndex != null) {
                return false;
            }
            conversation = new BroadcastDramaChatConversation();
            conversation.setSceneType(sceneType);
            conversation.setStoryText(storyText);
        }
        List<BroadcastDramaChatMessage> messages = conversation.getMessages() == null
                ? new ArrayList<>() : new ArrayList<>(conversation.getMessages());
        if (editMessageIndex != null) {
            if (editMessageIndex < 0 || editMessageIndex >= messages.size() || !"user".equals(messages.get(editMessageIndex).getRole())) {
                return false;
            }
            messages = new ArrayList<>(messages.subList(0, editMessageIndex));
        }
        BroadcastDramaChatMessage userMessage = new BroadcastDramaChatMessage();
        userMessage.setRole("user");
        userMessage.setContent(content);
        userMessage.setCreateTime(new Date());
        messages.add(userMessage);
        conversation.setMessages(messages);
        return true;
    }

    /**
     * Matching by identity first finds the exact clicked object even when messages with equal
     * content repeat. indexOf is the equals-based fallback, and the result is -1 when nothing
     * matches.
     */
    private int findMessageIndex(BroadcastDramaChatMessage message) {
        if (conversation == null || conversation.getMessages() == null) {
            return -1;
        }
        List<BroadcastDramaChatMessage> messages = conversation.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == message) {
                return i;
            }
        }
        return messages.indexOf(message);
    }

    /**
     * A negative index is refused. The dialog is prefilled with the message without its appended
     * story text, and the edit is sent through submitTurn, so the generating and empty-text checks
     * still apply.
     */
    private void editUserMessage(int messageIndex, BroadcastDramaChatMessage message) {
        if (messageIndex < 0) {
            Fusion.syncForceTTS("无法重新编辑该条消息");
            return;
        }
        InputDialog.openInput(this, "重新编辑", getUserDisplayContent(message.getContent()),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new TextValidator(500),
                content -> submitTurn(content, messageIndex));
    }

    /**
     * Cuts the message at the marker that introduces the appended story text. For example, "A"
     * followed by that marker and "B" becomes "A". Text without the marker is returned whole.
     */
    private String getUserDisplayContent(String content) {
        String value = content == null ? "" : content;
        int index = value.indexOf("\n\n当前故事文本内容：");
        return index >= 0 ? value.substring(0, index) : value;
    }

    @Override
    public boolean isCurrentPage() {
        return mActivity.getCurrentLevel() != null && mActivity.getCurrentLevel().getCurrentPage() == this;
    }

    /**
     * Updates the existing control rows in place, so their positions in the list never change.
     */
    private void updateControlItems() {
        if (sceneTypeItem != null) {
            sceneTypeItem.cmdDes = sceneType + "，点击选择";
        }
        if (storyTextItem != null) {
            storyTextItem.cmdDes = getStoryTextDesc();
        }
        if (ideaItem != null) {
            ideaItem.cmdStr = hasMessages() ? "继续追问" : "请向我提问吧";
            ideaItem.cmdDes = getIdeaDesc();
        }
        if (confirmItem != null) {
            confirmItem.cmdStr = generating ? "正在生成" : "确定";
            confirmItem.cmdDes = generating ? "正在接收 AI 回复" : "发送提问";
        }
    }

    /**
     * Adds the streaming row at the end of the list, updates its text, or removes it once
     * streamingReply is empty.
     */
    private void updateStreamingItem() {
        List<ListItem> listItems = mActivity.getListItems();
        if (Fusion.isEmpty(streamingReply)) {
            if (streamingItem != null) {
                listItems.remove(streamingItem);
                streamingItem = null;
            }
            return;
        }
        if (streamingItem == null) {
            streamingItem = new BaseListItem("AI说（生成中）", streamingReply, null);
            listItems.add(streamingItem);
        } else {
            streamingItem.setDescription(streamingReply);
        }
    }

    /**
     * The streaming row is removed first so that the list holds only control rows and message
     * rows. Extra rows are then trimmed from the end, existing rows are rewritten in place, and
     * missing rows are appended. Example: with 4 controls and 3 message rows, and a conversation
     * that now has 2 messages, the last row is removed and the other two are rewritten.
     */
    private void syncMessageItems() {
        List<ListItem> listItems = mActivity.getListItems();
        if (streamingItem != null) {
            listItems.remove(streamingItem);
            streamingItem = null;
        }
        List<BroadcastDramaChatMessage> messages = conversation == null || conversation.getMessages() == null
                ? Collections.<BroadcastDramaChatMessage>emptyList() : conversation.getMessages();
        while (listItems.size() > CONTROL_ITEM_COUNT + messages.size()) {
            listItems.remove(listItems.size() - 1);
        }
        for (int i = 0; i < messages.size(); i++) {
            BaseListItem messageItem = toMessageItem(messages.get(i));
            int listIndex = CONTROL_ITEM_COUNT + i;
            if (listIndex < listItems.size() && listItems.get(listIndex) instanceof BaseListItem) {
                BaseListItem existingItem = (BaseListItem) listItems.get(listIndex);
                existingItem.setItem(messageItem.getItem());
                existingItem.setDescription(messageItem.getDescription());
                existingItem.setEntity(messageItem.getEntity());
            } else {
                listItems.add(messageItem);
            }
        }
    }

    /**
     * Any role other than "assistant" is shown as the user's own message, without the appended
     * story text.
     */
    private BaseListItem toMessageItem(BroadcastDramaChatMessage message) {
        String prefix = "assistant".equals(message.getRole()) ? "AI说" : "我说";
        String content = "assistant".equals(message.getRole()) ? message.getContent() : getUserDisplayContent(message.getContent());
        return new BaseListItem(prefix, content, message);
    }

    /**
     * Each complete clause, up to and including its separator, is taken from the front of the
     * buffer and spoken in order. With flush set, the rest is spoken too. Example: the buffer
     * "你好，世界" speaks "你好，" and keeps "世界"; a later flush speaks "世界".
     */
    private void queueReadableText(String delta, boolean flush) {
        if (!Fusion.isEmpty(delta)) {
            readingBuffer.append(delta);
        }
        int sentenceEnd;
        while ((sentenceEnd = findSentenceEnd(readingBuffer)) >= 0) {
            String sentence = readingBuffer.substring(0, sentenceEnd + 1);
            readingBuffer.delete(0, sentenceEnd + 1);
            speakQueued(sentence);
        }
        if (flush && readingBuffer.length() > 0) {
            String remaining = readingBuffer.toString();
            readingBuffer.setLength(0);
            speakQueued(remaining);
        }
    }

    /**
     * Returns the index of the first full-width or ASCII sentence or clause mark, or of a newline,
     * or -1 if there is none. Because commas count, speech starts after each short clause instead
     * of waiting for a whole sentence.
     */
    private int findSentenceEnd(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '。' || current == '！' || current == '？' || current == '；'
                    || current == '，' || current == '!' || current == '?' || current == ';'
                    || current == ',' || current == '\n') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Text is trimmed, and blank pieces such as a lone newline are skipped before reaching
     * SessionManager.
     */
    private void speakQueued(String text) {
        String content = text == null ? "" : text.trim();
        if (!content.isEmpty()) {
            SessionManager.getInstance().speakUninterruptCurrent(0, content, null);
        }
    }

    /**
     * Reading stays off for the rest of the current reply; only the next submitTurn turns it back
     * on. The unspoken buffer is discarded before speakFlush is called.
     */
    private void stopAiReading() {
        autoReadingEnabled = false;
        readingBuffer.setLength(0);
        SessionManager.getInstance().speakFlush(0, " ", null);
    }

    @Override
    public String getPromptText() {
        return conversation != null && conversation.getId() > 0 ? "聊天生成" : "新的对话";
    }

    /**
     * Receives the trimmed dialog text; each field keeps its own callback.
     */
    private interface ValueCallback {
        void onValue(String value);
    }

    /**
     * isValid returns an error message for text longer than maxLength, and null for text that
     * passes, including null text. The same limit is reported to the dialog through getMaxLength
     * and getLimitString.
     */
    private static class TextValidator implements Validator {
        private final int maxLength;

        TextValidator(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public String isValid(String content) {
            return content != null && content.length() > maxLength ? "最多输入" + maxLength + "个字符" : null;
        }

        @Override
        public String getLimitString() {
            return "最多输入" + maxLength + "个字符";
        }

        @Override
        public int getMaxLength() {
            return maxLength;
        }

        @Override
        public boolean isMultiLine() {
            return true;
        }
    }
}
