/*
 * Builds the music square filter screen: four rows for content type, type, style and sort order,
 * plus clear and confirm commands, each row labelled with the current choice. Picking a row enters
 * a BaseListCommonFragment, whose selection lambda writes one of the current fields and steps
 * back. Clear resets all four fields to null and redraws the list. Confirm hands the four values
 * to the FilterCallback and leaves. Static helpers turn the stored keys into display labels, a
 * CriteriaUtil ordering rule or a numeric content flag, so callers can reuse them outside this
 * screen.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.filter;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.StyleType;
import com.elvator.dmaudioeditor.utils.CriteriaUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐广场筛选Fragment
 */
public class MusicSquareFilterFragment extends BaseFragment {

    /**
     * Sort keys stored in currentOrder and matched by getSortTypeName and getOrderTag; the
     * callback receives these keys, not the display labels.
     */
    private static final String ORDER_LATEST = "latest";
    private static final String ORDER_HOT = "hot";
    private static final String ORDER_REWARD = "reward";
    private static final String ORDER_COLLECTION = "collection";
    private static final String ORDER_DOWNLOAD = "download";
    /**
     * Content-type keys; "all" and a null key are treated alike by both getContentTypeName and
     * getContentType.
     */
    private static final String CONTENT_TYPE_ALL = "all";
    private static final String CONTENT_TYPE_MY_SHARES = "my_shares";
    private static final String CONTENT_TYPE_MY_COLLECTIONS = "my_collections";

    /**
     * The four current selections; null means no choice and is shown as "全部", or as the latest
     * label for the order. The dialog lambdas and clear change them, and they are only reported on
     * confirm.
     */
    private String currentStyle;
    private String currentOrder;
    private String currentContentType;
    private Integer currentType;
    private final FilterCallback callback;

    /**
     * Seeds the selections with the values passed in, so the screen opens showing them; a null
     * callback is allowed and is skipped on confirm.
     */
    public MusicSquareFilterFragment(CommonListActivity mActivity, String currentStyle, String currentOrder,
                                     String currentContentType, Integer currentType,
                                     FilterCallback callback) {
        super(mActivity);
        this.currentStyle = currentStyle;
        this.currentOrder = currentOrder;
        this.currentContentType = currentContentType;
        this.currentType = currentType;
        this.callback = callback;
    }

    /**
     * Each row's command id is the string resource later matched in onCmdItemClicked, and its
     * third argument is the label for the current choice, so changing an id here means changing
     * the dispatch too.
     */
    @Override
    public void fillListView(List<ListItem> listItems) {
        // 内容类型筛选
        String contentTypeName = getContentTypeName(mActivity, currentContentType);
        listItems.add(new CmdListItem(R.string.ai_music_content_type_select, "展示内容", contentTypeName));

        // 类型筛选
        String typeName = getTypeName(currentType);
        listItems.add(new CmdListItem(R.string.ai_music_type_select, "类型", typeName));

        // 风格筛选
        String styleName = Fusion.isEmpty(currentStyle) ? "全部" : getStyleTypeName(currentStyle);
        listItems.add(new CmdListItem(R.string.ai_music_style_select, "风格类型", styleName));

        // 排序筛选
        String orderName = Fusion.isEmpty(currentOrder) ? "最新" : getSortTypeName(mActivity, currentOrder);
        listItems.add(new CmdListItem(R.string.ai_music_sort_select, "排序方式", orderName));

        listItems.add(new CmdListItem(R.string.clear, mActivity.getString(R.string.clear)));

        listItems.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Dispatch is by the resource id stored on the clicked row; an id with no branch does
        // nothing.
        if (cmdItem.cmdStrId == R.string.ai_music_content_type_select) {
            showContentTypeSelectDialog();
        } else if (cmdItem.cmdStrId == R.string.ai_music_type_select) {
            showTypeSelectDialog();
        } else if (cmdItem.cmdStrId == R.string.ai_music_style_select) {
            showStyleSelectDialog();
        } else if (cmdItem.cmdStrId == R.string.ai_music_sort_select) {
            showSortSelectDialog();
        } else if (cmdItem.cmdStrId == R.string.confirm) {
            // Confirm passes raw keys rather than labels, e.g. order "hot" and type 1, then leaves
            // the screen.
            if (callback != null) {
                callback.onFilterSelected(currentStyle, currentOrder, currentContentType, currentType);
            }
            back();
        } else if (cmdItem.cmdStrId == R.string.clear) {
            // Clear nulls all four selections and then calls refreshListView so the rows are
            // rebuilt with default labels; without it the old labels would stay visible.
            currentStyle = null;
            currentOrder = null;
            currentContentType = null;
            currentType = null;
            refreshListView();
            Fusion.syncForceTTS("已清空选择");
        }
    }

    /**
     * 显示内容类型选择对话框
     */
    private void showContentTypeSelectDialog() {
        List items = new ArrayList<>();
        items.add(new BaseListItem("全部", null, CONTENT_TYPE_ALL));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_my_shares), null, CONTENT_TYPE_MY_SHARES));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_my_collections), null,
                CONTENT_TYPE_MY_COLLECTIONS));

        BaseListCommonFragment fragment = new BaseListCommonFragment(mActivity, item -> {
            // The chosen item's entity is the key string, so picking "全部" stores "all" rather than
            // null.
            currentContentType = (String) ((BaseListItem) item).getEntity();
            mActivity.back();
        }, items, "选择展示内容");
        mActivity.enter(fragment);
    }

    /**
     * 显示类型选择对话框
     */
    private void showTypeSelectDialog() {
        List items = new ArrayList<>();
        // Each item's entity is the numeric type code, null for all, matching getTypeName and the
        // callback's documented codes.
        items.add(new BaseListItem("全部", null, null));
        items.add(new BaseListItem("普通音乐", null, 0));
        items.add(new BaseListItem("纯音乐", null, 1));
        items.add(new BaseListItem("有声", null, 2));

        BaseListCommonFragment fragment = new BaseListCommonFragment(mActivity, item -> {
            BaseListItem baseItem = (BaseListItem) item;
            if (baseItem.getEntity() == null) {
                currentType = null;
            } else {
                currentType = (Integer) baseItem.getEntity();
            }
            mActivity.back();
        }, items, "选择类型");
        mActivity.enter(fragment);
    }

    /**
     * 显示风格选择对话框
     */
    private void showStyleSelectDialog() {
        List items = new ArrayList<>();
        items.add(new BaseListItem("全部", null, null));
        // 添加"灵感"选项
        items.add(new BaseListItem("灵感", null, "灵感"));
        for (StyleType style : StyleType.values()) {
            // Each enum entry stores its display name as the entity, so currentStyle holds names;
            // getStyleTypeName still passes that name to StyleType.fromType and falls back to the
            // raw string.
            items.add(new BaseListItem(style.getName(), null, style.getName()));
        }

        BaseListCommonFragment fragment = new BaseListCommonFragment(mActivity, item -> {
            BaseListItem baseItem = (BaseListItem) item;
            if (baseItem.getEntity() == null) {
                currentStyle = null;
            } else {
                currentStyle = (String) baseItem.getEntity();
            }
            mActivity.back();
            if (!Fusion.isEmpty(currentStyle)) {
                getStyleTypeName(currentStyle);
            }
        }, items, "选择风格");
        mActivity.enter(fragment);
    }

    /**
     * 显示排序方式选择对话框
     */
    private void showSortSelectDialog() {
        List items = new ArrayList<>();
        // The sort list has no "all" entry, so once an order is chosen it returns to null only
        // through clear.
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_sort_latest), "按时间排序", ORDER_LATEST));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_sort_hot), "按播放量排序", ORDER_HOT));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_sort_collection), "按收藏量排序",
                ORDER_COLLECTION));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_sort_download), "按下载量排序", ORDER_DOWNLOAD));
        items.add(new BaseListItem(mActivity.getString(R.string.ai_music_sort_reward), "按打赏量排序", ORDER_REWARD));

        BaseListCommonFragment fragment = new BaseListCommonFragment(mActivity, item -> {
            currentOrder = (String) ((BaseListItem) item).getEntity();
            mActivity.back();
        }, items, "选择排序");
        mActivity.enter(fragment);
    }

    /**
     * 获取风格类型名称
     */
    private String getStyleTypeName(String styleType) {
        if (Fusion.isEmpty(styleType)) {
            return "全部";
        }
        // 优先尝试从枚举获取名称
        StyleType style = StyleType.fromType(styleType);
        if (style != null) {
            return style.getName();
        }
        // 如果不是枚举中的值，直接返回原值
        return styleType;
    }

    /**
     * 获取排序方式名称
     */
    public static String getSortTypeName(CommonListActivity mActivity, String order) {
        // Only null is checked here; an empty or unknown key such as "foo" falls through to the
        // default branch and also gets the latest label.
        if (order == null) {
            return mActivity.getString(R.string.ai_music_sort_latest);
        }
        switch (order) {
            case ORDER_HOT:
                return mActivity.getString(R.string.ai_music_sort_hot);
            case ORDER_REWARD:
                return mActivity.getString(R.string.ai_music_sort_reward);
            case ORDER_COLLECTION:
                return mActivity.getString(R.string.ai_music_sort_collection);
            case ORDER_DOWNLOAD:
                return mActivity.getString(R.string.ai_music_sort_download);
            case ORDER_LATEST:
            default:
                return mActivity.getString(R.string.ai_music_sort_latest);
        }
    }

    /**
     * 获取内容类型名称
     */
    public static String getContentTypeName(CommonListActivity mActivity, String contentType) {
        // Empty, "all" and any unknown key all display "全部".
        if (Fusion.isEmpty(contentType) || CONTENT_TYPE_ALL.equals(contentType)) {
            return "全部";
        }
        if (CONTENT_TYPE_MY_SHARES.equals(contentType)) {
            return mActivity.getString(R.string.ai_music_my_shares);
        }
        if (CONTENT_TYPE_MY_COLLECTIONS.equals(contentType)) {
            return mActivity.getString(R.string.ai_music_my_collections);
        }
        return "全部";
    }

    /**
     * 获取类型名称
     */
    public static String getTypeName(Integer type) {
        if (type == null) {
            return "全部";
        }
        // Codes outside 0 to 2, e.g. 5, fall through to "全部".
        if (type == 0) {
            return "普通音乐";
        } else if (type == 1) {
            return "纯音乐";
        } else if (type == 2) {
            return "有声";
        }
        return "全部";
    }

    /**
     * 获取排序标签
     */
    public static String getOrderTag(String order) {
        // Each known key maps to a count or date field passed to CriteriaUtil.orderByRule with the
        // same second argument 1; e.g. "hot" uses playCount. "latest" yields the shareDate rule,
        // while a null, empty or unknown order gives no rule at all.
        if (Fusion.isEmpty(order)) {
            return null;
        }
        switch (order) {
            case ORDER_HOT:
                return CriteriaUtil.orderByRule("playCount", 1);
            case ORDER_REWARD:
                return CriteriaUtil.orderByRule("rewardCount", 1);
            case ORDER_COLLECTION:
                return CriteriaUtil.orderByRule("collectionCount", 1);
            case ORDER_DOWNLOAD:
                return CriteriaUtil.orderByRule("downloadCount", 1);
            case ORDER_LATEST:
                return CriteriaUtil.orderByRule("shareDate", 1);
            default:
                return null;
        }
    }

    /**
     * 获取内容类型标签
     * 注意：返回的是标记值，不是SQL标签
     */
    public static Integer getContentType(String contentType) {
        // Empty, "all" and unknown keys give null, meaning no content restriction, so callers must
        // handle a null result; "my_shares" gives 1 and "my_collections" gives 2.
        if (Fusion.isEmpty(contentType)) {
            return null;
        }
        switch (contentType) {
            case CONTENT_TYPE_MY_SHARES:
                // 返回标记值1，表示筛选我分享的音乐
                return 1;
            case CONTENT_TYPE_MY_COLLECTIONS:
                // 返回标记值2，表示筛选我收藏的音乐
                return 2;
            case CONTENT_TYPE_ALL:
            default:
                return null;
        }
    }

    @Override
    public String getPromptText() {
        return "分类选择";
    }

    /**
     * 筛选回调接口
     */
    public interface FilterCallback {
        /**
         * 筛选确认
         * @param style 风格类型
         * @param order 排序方式
         * @param contentType 内容类型（all/my_shares/my_collections）
         * @param type 类型（null-全部，0-普通音乐，1-纯音乐，2-有声）
         */
        void onFilterSelected(String style, String order, String contentType, Integer type);
    }
}
