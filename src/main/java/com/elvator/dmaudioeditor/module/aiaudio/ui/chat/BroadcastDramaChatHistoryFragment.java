/*
 * Lists the user's saved AI chat conversations page by page, behind a one-time billing notice.
 * Until the notice is accepted, fillListView stays empty and fetches the DeepSeek V3 price once.
 * Accepting stores a flag in shared preferences and rebuilds the list; rejecting it, or any query
 * error, leaves the screen. Once accepted, the list holds a new-chat command followed by
 * conversation rows from syncItems. The shared draft and forPrompt flag go into every chat screen
 * opened here, and needRefresh makes onResume reload the current page on return.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.chat;

import android.app.Activity;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.bean.SeedAudioDraft;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class BroadcastDramaChatHistoryFragment extends CommonPageListFragment {
    private static final String PREFS_NAME = "ai_audio_chat";
    private static final String PREF_BILLING_NOTICE_CONFIRMED = "billing_notice_confirmed";
    /**
     * Channel argument passed together with DEEPSEEK_V3 when querying the per-token price.
     */
    private static final int DEEPSEEK_CHANNEL_TYPE = 6;
    /**
     * One draft object shared by every chat screen this list opens. The single-argument
     * constructor creates it empty.
     */
    private final SeedAudioDraft draft;
    private boolean forPrompt;
    private boolean billingNoticeAccepted;
    /**
     * Stays true after the first request, even on failure, because every failure path leaves the
     * screen.
     */
    private boolean billingNoticeRequested;

    public BroadcastDramaChatHistoryFragment(CommonListActivity activity) {
        this(activity, new SeedAudioDraft(), false);
    }

    public BroadcastDramaChatHistoryFragment(CommonListActivity activity, SeedAudioDraft draft, boolean forPrompt) {
        super(activity);
        this.draft = draft;
        this.forPrompt = forPrompt;
        // Loaded once at construction, so a user who accepted earlier sees the list at once with
        // no price query.
        billingNoticeAccepted = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .getBoolean(PREF_BILLING_NOTICE_CONFIRMED, false);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The chat list stays empty until the billing notice has been accepted once
        if (!billingNoticeAccepted) {
            if (!billingNoticeRequested) {
                // Set before the request so that a refresh during the query does not start a
                // second one.
                billingNoticeRequested = true;
                queryBillingNotice();
            }
            return;
        }
        listModel.add(new CmdListItem(R.string.ai_audio_new_chat, "新的对话", "使用AI大模型创建新的提示词对话"));
        super.fillListView(listModel);
    }

    private void queryBillingNotice() {
        AIMusicHttpMethods.getInstance().queryBillingPriceByType(new BaseSubscriber<DataResponse<SonoAiPrice>>(mActivity, "正在查询收费标准", b -> {
            if (b) {
                queryBillingNotice();
            }
        }) {

            @Override
            protected void onSuccessful(DataResponse<SonoAiPrice> t) {
                SonoAiPrice price = t.getObject();
                if (price == null) {
                    leaveForBillingError("未查询到 DeepSeek V3 收费标准");
                    return;
                }

                // A coin value of 2 yields 每1000 tokens消耗2点币…. Zero or a negative value falls back
                // to the fixed 0-coin sentence.
                String chargeText = price.getCoin() > 0
                        ? "每1000 tokens消耗" + price.getCoin() + "点币，不足1000 tokens按1000 tokens计算。"
                        : "当前收费标准为每1000 tokens消耗0点币。";
                ConfirmDialog.open(BroadcastDramaChatHistoryFragment.this,
                        "使用聊天生成功能会按每次对话实际消耗的 tokens 扣除点币。" + chargeText + "是否继续使用？",
                        b -> {
                            if (b) {
                                billingNoticeAccepted = true;
                                // Persisted with apply(), so later instances skip the notice.
                                // refreshListView then reruns fillListView past the gate.
                                mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                                        .edit()
                                        .putBoolean(PREF_BILLING_NOTICE_CONFIRMED, true)
                                        .apply();
                                refreshListView();
                            } else {
                                // Declining closes the screen without saving anything, so the
                                // notice shows again next time.
                                back();
                            }
                        });
            }

            @Override
            protected void onContentNull() {
                leaveForBillingError("未查询到 DeepSeek V3 收费标准");
            }

            @Override
            protected void onFailure(DataResponse<SonoAiPrice> response) {
                // Uses the server's result text when present, otherwise a generic failure message.
                leaveForBillingError(response != null && !Fusion.isEmpty(response.getResult())
                        ? response.getResult()
                        : "收费标准查询失败");
            }

            @Override
            protected void onTimeoutError() {
                leaveForBillingError("收费标准查询超时");
            }
        }, RecognizerType.DEEPSEEK_V3, DEEPSEEK_CHANNEL_TYPE);
    }

    /**
     * Every billing failure path ends here: Fusion.syncForceTTS speaks the message and the screen
     * is left.
     */
    private void leaveForBillingError(String message) {
        Fusion.syncForceTTS(message);
        back();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The base handling runs first, then the new-chat id is handled here.
        super.onCmdItemClicked(item);
        if (item.cmdStrId == R.string.ai_audio_new_chat) {
            // Marks the list stale so that onResume reloads it after the chat screen returns.
            needRefresh = true;
            mActivity.enter(new BroadcastDramaChatFragment(mActivity, draft, null, forPrompt));
        }
    }

    @Override
    protected void syncItems(int page) {
        AIMusicHttpMethods.getInstance().listDramaChats(new BaseSubscriber<QueryResponse<BroadcastDramaChatConversation>>(mActivity, "正在获取对话记录") {

            @Override
            protected void onSuccessful(QueryResponse<BroadcastDramaChatConversation> t) {
                List items = new ArrayList<>();
                if (t.getItems() != null) {
                    for (BroadcastDramaChatConversation chat : t.getItems()) {
                        // An empty scene type or model prints 未设置, for example 未设置，模型：未设置.
                        String subItem = safe(chat.getSceneType()) + "，模型：" + safe(chat.getModel());
                        items.add(new BaseListItem(chat.getTitle(), subItem, chat));
                    }
                }
                // Hands the rows and the response's page data to the base class.
                setItems(items, t.getPage());
            }

            @Override
            protected void onContentNull() {
                // No content shows an empty list with no page data instead of leaving the screen.
                setItems(new ArrayList<>(), null);
            }
        }, page);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        BroadcastDramaChatConversation chat = (BroadcastDramaChatConversation) item.getEntity();
        mActivity.enter(new StringCommonFragment(mActivity, (listItem) -> {
            String label = ((BaseListItem) listItem).getItem();
            // The action menu closes first, so the chat screen or confirm dialog opens over this
            // list.
            back();
            if ("继续对话".equals(label)) {
                openConversation(chat.getId());
            } else if ("删除".equals(label)) {
                ConfirmDialog.open(this, "确定删除这条对话及全部聊天记录吗？", b -> {
                    if (b) {
                        deleteConversation(chat.getId());
                    }
                });
            }
        }, new String[]{"继续对话", "删除"}, "对话操作"));
    }

    private void openConversation(int chatId) {
        AIMusicHttpMethods.getInstance().getDramaChat(new BaseSubscriber<DataResponse<BroadcastDramaChatConversation>>(mActivity, "正在打开对话") {

            @Override
            protected void onSuccessful(DataResponse<BroadcastDramaChatConversation> response) {
                // Set only after the chat loads, so a failed fetch leaves the list as it is.
                needRefresh = true;
                mActivity.enter(new BroadcastDramaChatFragment(mActivity, draft, response.getObject(), forPrompt));
            }
        }, chatId);
    }

    private void deleteConversation(int chatId) {
        AIMusicHttpMethods.getInstance().deleteDramaChat(new BaseSubscriber<ApiResponse>(mActivity, "正在删除对话") {

            @Override
            protected void onSuccessful(ApiResponse response) {
                Fusion.syncForceTTS("对话已删除");
                // Reloads the page in view, or page 1 when no page data exists yet.
                syncItems(currentPagination == null ? 1 : currentPagination.getPage());
            }
        }, chatId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The items check skips the reload when nothing has been loaded yet.
        if (needRefresh && items != null) {
            needRefresh = false;
            syncItems(currentPagination == null ? 1 : currentPagination.getPage());
        }
    }

    private String safe(String value) {
        return Fusion.isEmpty(value) ? "未设置" : value;
    }

    @Override
    public String getPromptText() {
        return "聊天生成记录";
    }
}
