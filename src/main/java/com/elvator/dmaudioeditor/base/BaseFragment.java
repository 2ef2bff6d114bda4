/*
 * Base list page that holds its own RxEventUtil, which delivers events to rxBusEvent, along with
 * helpers that edit the activity's current list items in place and then call refreshModel.
 * BaseActivity calls registerEvents, unRegisterEvents and onResume on whichever page is on top,
 * and isBackConfirm also unregisters. Subclasses get hooks for back handling, UI setup and the
 * double downward fling. A page that lists a help_guide command keeps it last, and clicking it
 * opens a HelpDocListFragment.
 */
package com.elvator.dmaudioeditor.base;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.help.HelpDocListFragment;
import com.elvator.dmaudioeditor.rx.RxEventUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.util.List;

import rx.Subscription;

public abstract class BaseFragment extends CommonListFragment{
    protected RxEventUtil rxEventUtil;
    /**
     * cmdStrId of the command item clicked most recently; it is set after super.onCmdItemClicked
     * runs.
     */
    protected int currentSelectResId;
    public BaseFragment(CommonListActivity activity) {
        this(activity, null);
    }

    public BaseFragment( CommonListActivity baseActivity, RefreshRequestHandler refreshRequestHandler) {
        super(baseActivity, refreshRequestHandler);
        rxEventUtil = new RxEventUtil(this::rxBusEvent);
        // initUIConfig runs inside this constructor, before any subclass constructor body, so
        // fields a subclass assigns in its constructor are still unset here. For example,
        // BaseListCommonFragment's itemList is null at this point.
        initUIConfig();
    }

    public void addObservable(Class<?> clazz) {
        rxEventUtil.addObservable(clazz);
    }

    public void addSubscribe(Subscription subscribe) {
        rxEventUtil.addSubscribe(subscribe);
    }

    /**
     * Rx事件注册
     */
    public void registerEvents(){
        rxEventUtil.registerEvents();
    }

    /**
     * Rx事件移除
     */
    public void unRegisterEvents() {
        rxEventUtil.unRegisterEvents();
    }

    /**
     *  Rx事件接收
     * @param event
     */
    public void rxBusEvent(Object event){

    }

    /**
     * 子类公用初始化UI配置
     */
    public void initUIConfig(){

    }

    /**
     * 将帮助说明项移至列表末尾
     */
    @Override
    public void doSomethingWithItemList() {
        super.doSomethingWithItemList();
        List<ListItem> list = getListModel();
        // Only the first command item with the help_guide id is moved; any later duplicates stay
        // where they are.
        CmdListItem cmdListItem = (CmdListItem)list.stream()
                .filter(item -> item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == R.string.help_guide)
                .findFirst()
                .orElse(null);
        if (null != cmdListItem) {
            list.remove(cmdListItem);
            // The item's text is reset from the resource before it is appended as the last entry.
            cmdListItem.cmdStr = mActivity.getString(R.string.help_guide);
            list.add(cmdListItem);
        }
    }

    /**
     * Return true to consume the back and stop BaseActivity from leaving the level; the default
     * false lets the normal back run.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isBackConfirm() {
        // Events are dropped before super decides, whatever super's answer is.
        unRegisterEvents();
        return super.isBackConfirm();
    }

    /**
     * Only the first command item whose cmdStrId equals cmdResId changes. itemType -1 sets the
     * title from itemStr, 0 sets cmdDes from itemStr, 1 sets cmdDes2 from item2Str, and any other
     * value sets both descriptions. If nothing matches, nothing is refreshed or spoken.
     */
    public void updateItem(int cmdResId,String itemStr, String item2Str,int itemType,boolean isSpeak) {
        List<ListItem> listItems = mActivity.getListItems();
        if (Fusion.isEmpty(listItems)) {
            return;
        }

        for (ListItem listItem : listItems) {
            if (listItem instanceof CmdListItem) {
                CmdListItem item = (CmdListItem) listItem;
                if (item.cmdStrId == cmdResId) {
                    switch (itemType) {
                        case -1:
                            item.cmdStr = itemStr;
                            break;
                        case 0:
                            item.cmdDes = itemStr;
                            break;
                        case 1:
                            item.cmdDes2 = item2Str;
                            break;
                        default:
                            item.cmdDes = itemStr;
                            item.cmdDes2 = item2Str;
                            break;
                    }
                    refreshModel();

                    if(isSpeak) {
                        // Speech uses the item's text after the update.
                        Fusion.syncTTS(item.getDfCommonSpeakString(mActivity));
                    }

                    return;
                }
            }
        }
    }

    /**
     * The argument named item2Str is passed as itemStr with type 0, so it lands in cmdDes, not
     * cmdDes2.
     */
    public void updateItem(int cmdResId,String item2Str) {
        updateItem(cmdResId, item2Str, null,0,false);
    }

    public void updateItem(int cmdResId,String item2Str,boolean isSpeak) {
        updateItem(cmdResId, item2Str, null,0,isSpeak);
    }

    public void updateItemDesc2(int cmdResId,String item2Str) {
        updateItem(cmdResId, null, item2Str,1,false);
    }

    /**
     * 指定位置插入一个列表
     * @param listItem
     * @param index
     */
    public void addItem(ListItem listItem,int index){
        List<ListItem> listItems = mActivity.getListItems();
        // A negative index appends. Otherwise List.add rules apply, so an index above the list
        // size throws IndexOutOfBoundsException.
        if(index<0){
            listItems.add(listItem);
        }else{
            listItems.add(index,listItem);
        }

        refreshModel();
    }

    public void updateItemByPosition(int position,String item,String item1,String item2) {
        List<ListItem> listItems = mActivity.getListItems();
        if (Fusion.isEmpty(listItems)) {
            return;
        }
        // Only the element at position is touched, so an out-of-range position changes nothing.
        // For a command item, cmdStr and cmdDes are overwritten even with null and item2 is
        // ignored. For a BaseListItem, only the non-null arguments are applied.
        for (int index = 0; index < listItems.size(); index++) {
            if (position != index) {
                continue;
            }
            ListItem listItem = listItems.get(index);
            if (listItem instanceof  CmdListItem) {
                CmdListItem cmdListItem = (CmdListItem) listItem;
                cmdListItem.cmdStr = item;
                cmdListItem.cmdDes = item1;
                refreshModel();
                return;
            }

            if (listItem instanceof BaseListItem) {
                BaseListItem baseListItem = (BaseListItem) listItem;
                if (null != item) {
                    baseListItem.setItem(item);
                }
                if (null != item1) {
                    baseListItem.setDescription(item1);
                }
                if (null != item2) {
                    baseListItem.setDescription2(item2);
                }
                refreshModel();
            }
        }
    }

    /**
     * 更新item
     * @param position
     * @param <T> BaseListItem的子类
     */
    public <T extends BaseListItem> void updateItemByBaseListItem(int position,T t) {
        // A null t changes nothing. Otherwise the item, both descriptions and the entity are all
        // copied from t onto the BaseListItem at position, including null values.
        if (null == t) {
            return;
        }
        List<ListItem> listItems = mActivity.getListItems();
        if (Fusion.isEmpty(listItems)) {
            return;
        }

        for (int index = 0; index < listItems.size(); index++) {
            if (position != index) {
                continue;
            }
            ListItem listItem = listItems.get(index);
            if (!(listItem instanceof  BaseListItem)) {
                continue;
            }
            BaseListItem baseListItem = (BaseListItem) listItem;
            baseListItem.setItem(t.getItem());
            baseListItem.setDescription(t.getDescription());
            baseListItem.setDescription2(t.getDescription2());
            baseListItem.setEntity(t.getEntity());
            refreshModel();
        }
    }

    public void back() {
        mActivity.back();
    }

    /**
     * Throws ClassCastException when the hosting activity is not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) mActivity;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        currentSelectResId = item.cmdStrId;
        if (item.cmdStrId == R.string.help_guide) {
            // The help page receives this page's prompt text.
            HelpDocListFragment fragment = new HelpDocListFragment(mActivity, "帮助说明", null, getPromptText());
            mActivity.enter(fragment);
        }
    }


    /**
     * 获取当前选中的item
     */
    public ListItem getSelectedItem() {
        // Returns null when the activity has no list view.
        if( mActivity.mListView == null) {
            return null;
        } else {
            return mActivity.mListView.getSelectedListItem();
        }
    }





    public boolean isCurrentPage() {
        if (null == mActivity) {
            return false;
        }
        CommonListLevel currentLevel = mActivity.getCurrentLevel();
        if (null == currentLevel) {
            return false;
        }
        // The page counts as current only if it is the very instance on the current level.
        return currentLevel.getCurrentPage() == this;
    }

    /**
     * Hook called by BaseActivity when this page becomes the top page again; it is separate from
     * the Android lifecycle.
     */
    public void onResume(){

    }

    /**
     * 双击下甩触发,主要是刷新操作
     */
    public void onDoubleDownFling(){

    }
}
