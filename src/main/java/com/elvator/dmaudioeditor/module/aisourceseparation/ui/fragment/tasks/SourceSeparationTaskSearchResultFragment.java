package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.tasks;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * 搜索结果Fragment
 * <p>
 * 显示任务搜索结果列表的页面。
 * 用户可以点击任务项，点击事件交由处理器处理。
 */
public class SourceSeparationTaskSearchResultFragment extends BaseFragment {

    /** 搜索结果数据列表 */
    private final List<BaseListItem> searchResults;
    /** 任务项点击处理器 */
    private final TaskItemClickHandler clickHandler;

    /**
     * 任务项点击事件处理接口
     * <p>
     * 定义任务列表项被点击时的回调方法。
     * 通过接口回调机制将点击事件传递给调用者进行处理。
     */
    public interface TaskItemClickHandler {
        /**
         * 处理任务项点击事件
         * <p>
         * 当用户点击搜索结果列表中的任务项时调用此方法。
         *
         * @param item 被点击的基础列表项，包含任务相关数据
         */
        void onItemClicked(BaseListItem item);
    }

    /**
     * 构造函数
     *
     * @param activity    关联的Activity实例
     * @param searchResults 搜索结果列表
     * @param clickHandler  任务项点击事件处理器
     */
    public SourceSeparationTaskSearchResultFragment(CommonListActivity activity, 
                                                   List<BaseListItem> searchResults, 
                                                   TaskItemClickHandler clickHandler) {
        // The list reference is stored as given, and its items are added to the UI unchanged.
        super(activity);
        this.searchResults = searchResults;
        this.clickHandler = clickHandler;
    }

    /**
     * 填充列表视图数据
     * <p>
     * 将搜索结果列表项添加到UI列表中进行显示。
     * 如果搜索结果为空，列表将保持空白状态。
     *
     * @param listModel 列表项数据集合
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        // A null or empty result leaves the list blank. No placeholder row is added.
        if (searchResults != null && !searchResults.isEmpty()) {
            listModel.addAll(searchResults);
        }
    }

    /**
     * 处理列表项点击事件
     * <p>
     * 当用户点击搜索结果列表中的任意项时触发此方法。
     * 将点击事件转发给注册的TaskItemClickHandler进行具体处理。
     *
     * @param item 被点击的列表项，必须是BaseListItem类型
     */
    @Override
    public void onDataItemClicked(ListItem item) {
        // Clicks are forwarded only for BaseListItem rows, and only when a handler was supplied.
        // Otherwise they are ignored.
        if (item instanceof BaseListItem && clickHandler != null) {
            clickHandler.onItemClicked((BaseListItem) item);
        }
    }

    /**
     * 获取Fragment的提示文本
     *
     * @return 搜索结果页面的提示文本
     */
    @Override
    public String getPromptText() {
        return "搜索结果";
    }
}
