/*
 * Lists the user's saved chat scene prompts page by page, with each row showing the title and
 * scene type. Tapping a row opens a copy-or-delete menu. Copying puts the favorite's content on
 * the clipboard, and deleting asks for confirmation and then reloads the current page.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.chat;

import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaSceneFavorite;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class BroadcastDramaSceneFavoriteListFragment extends CommonPageListFragment {

    public BroadcastDramaSceneFavoriteListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    protected void syncItems(int page) {
        AIMusicHttpMethods.getInstance().listDramaSceneFavorites(new BaseSubscriber<QueryResponse<BroadcastDramaSceneFavorite>>(mActivity, "正在获取场景收藏") {

            @Override
            protected void onSuccessful(QueryResponse<BroadcastDramaSceneFavorite> t) {
                List items = new ArrayList<>();
                if (t.getItems() != null) {
                    for (BroadcastDramaSceneFavorite favorite : t.getItems()) {
                        items.add(new BaseListItem(favorite.getTitle(), favorite.getSceneType(), favorite));
                    }
                }
                setItems(items, t.getPage());
            }

            // Unlike the chat history list, an empty result announces 暂无场景收藏 and leaves the screen
            // instead of showing an empty list.
            @Override
            protected void onContentNull() {
                Fusion.syncForceTTS("暂无场景收藏");
                back();
            }
        }, page);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        BroadcastDramaSceneFavorite favorite = (BroadcastDramaSceneFavorite) item.getEntity();
        mActivity.enter(new StringCommonFragment(mActivity, (listItem) -> {
            String label = ((BaseListItem) listItem).getItem();
            // The menu closes before the chosen action runs, so the confirm dialog opens over this
            // list.
            back();
            if ("复制".equals(label)) {
                // Copies the full prompt content, which the row itself does not show, under a
                // fixed clip label.
                ToolUtil.copyText(mActivity, "Seed Audio 场景提示词", favorite.getContent());
            } else if ("删除".equals(label)) {
                ConfirmDialog.open(this, "确定删除这条场景收藏吗？", b -> {
                    if (b) {
                        deleteFavorite(favorite.getId());
                    }
                });
            }
        }, new String[]{"复制", "删除"}, "场景收藏操作"));
    }

    private void deleteFavorite(int favoriteId) {
        AIMusicHttpMethods.getInstance().deleteDramaSceneFavorite(new BaseSubscriber<ApiResponse>(mActivity, "正在删除收藏") {

            @Override
            protected void onSuccessful(ApiResponse t) {
                Fusion.syncForceTTS("场景收藏已删除");
                // Reloads the page in view, falling back to page 1 when no page data is set.
                syncItems(currentPagination == null ? 1 : currentPagination.getPage());
            }
        }, favoriteId);
    }

    @Override
    public String getPromptText() {
        return "我的场景收藏";
    }
}
