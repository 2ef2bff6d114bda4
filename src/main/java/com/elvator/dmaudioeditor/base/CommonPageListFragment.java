/*
 * Paged list page that caches one page of BaseListItems with its Pagination and wraps them in
 * previous and next command rows. Subclasses load a page in syncItems and store it with setItems.
 * While nothing is cached, filling the list only starts loading page 1. Optional cover images for
 * items whose entity is a SonoAiSongInfo are fetched on background threads and applied on the main
 * thread.
 */
package com.elvator.dmaudioeditor.base;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表界面 . 提供了异步加载，上一页，下一页。item 图片加载等方法，由子类实现不同列表。
 *
 */
public abstract class CommonPageListFragment extends BaseFragment {
    protected List<BaseListItem> items = null;
    protected Pagination currentPagination = null;
    /**
     * Raised by refresh() just before it reloads the current page.
     */
    protected boolean needRefresh = false;

    public CommonPageListFragment(CommonListActivity activity) {
        super(activity);
    }

    public CommonPageListFragment(CommonListActivity activity, RefreshRequestHandler requestHandler) {
        super(activity, requestHandler);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (null == items) {
            // Nothing is shown until syncItems supplies a page through setItems, which calls
            // refreshListView.
            syncItems(1);
        } else {
            // For example, page 2 of a paginated set with both flags true gives previous, the
            // items, then next.
            if (null != currentPagination && currentPagination.isHasPrev()) {
                listModel.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
            }
            listModel.addAll(items);
            if (currentPagination != null && currentPagination.isHasNext()) {
                listModel.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
            }
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof BaseListItem) {
            onItemClicked((BaseListItem)item);
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Only the two paging commands are handled. super is not called here, so the help-guide
        // entry and currentSelectResId do not run for this page. The page number comes from
        // currentPagination, which is set whenever these rows are shown.
        if (item.cmdStrId == R.string.previouspage) {
            syncItems(currentPagination.getPage() - 1);
        } else if (item.cmdStrId == R.string.nextpage) {
            syncItems(currentPagination.getPage() + 1);
        }
    }

    /**
     * 重新加载当前页
     */
    public void reloadCurrentPage() {
        // Falls back to page 1 when no pagination exists or its page is not positive.
        if (currentPagination != null && currentPagination.getPage() > 0) {
            syncItems(currentPagination.getPage());
        } else {
            syncItems(1);
        }
    }

    /**
     * 刷新并重新加载当前页
     */
    public void refresh() {
        needRefresh = true;
        reloadCurrentPage();
    }

    @Override
    public void onDoubleDownFling() {
        // The refresh only happens when the list is scrolled to the top. A null mActivity skips
        // this check.
        if (mActivity != null && !mActivity.mListView.isAtScrollTop()) {
            return;
        }
        refresh();
    }

    /**
     * 点击 item
     * @param listItem
     */
    protected abstract void onItemClicked(BaseListItem listItem);

    /**
     * 同步 items
     * @param page
     */
    protected abstract void syncItems(int page);

    protected void setItems(List<? extends ListItem> items, Pagination pagination) {
        // The cached list is reused and cleared. Its elements are expected to be BaseListItems,
        // because other methods cast them.
        if (null == this.items) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }
        this.items.addAll((List) items);
        currentPagination = pagination;
        refreshListView();
    }

    /**
     * 移除某一个元素
     * @param listItem
     */
    protected void removeAndRefresh(BaseListItem listItem) {
        if (null != items) {
            items.remove(listItem);
            // The item is also removed from the displayed list, so the view and the cache stay in
            // step without a reload.
            mActivity.getListItems().remove(listItem);
            refreshModel();
        }
    }

    /**
     * 异步加载图片
     *
     * @param list 列表
     */
    protected void loadImagesAsync(List<? extends ListItem> list) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final int[] finishedCount = {0};
        // Every element must be a BaseListItem. Items without a SonoAiSongInfo entity, or with an
        // empty image, start no thread.
        for (BaseListItem item : (List<BaseListItem>) list) {
            if (!(item.getEntity() instanceof SonoAiSongInfo)) {
                continue;
            }
            SonoAiSongInfo sonoAiSongInfo = (SonoAiSongInfo) item.getEntity();
            String image = sonoAiSongInfo.getImage();
            if (Fusion.isEmpty(image)) {
                finishedCount[0]++;
            } else {
                new Thread(() -> {
                    try {
                        // This thread blocks on Glide's future for the full-size image with all
                        // disk caching enabled. A failure leaves the item without an image.
                        FutureTarget<Drawable> futureTarget = Glide.with(getBaseActivity())
                                .asDrawable()
                                .load(image)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        Drawable drawable = futureTarget.get();
                        // The item is changed and the model refreshed only on the main thread.
                        handler.post(() -> {
                            item.setImage(drawable);
                            finishedCount[0]++;
                            refreshModel();
                        });
                    } catch (Exception e) {
                        finishedCount[0]++;
                    }
                }).start();
            }
        }
    }
}
