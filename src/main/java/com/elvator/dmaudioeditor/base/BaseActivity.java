/*
 * Base list activity that owns an RxEventUtil, which delivers events to rxBusEvent, and keeps the
 * Rx registration of the top BaseFragment page in step with navigation. The activity registers its
 * own events in onCreate and onResume. enter, back and onResume register and resume whichever
 * BaseFragment is on top, and back unregisters the outgoing page before leaving it. Back requests,
 * the right D-pad key and the double downward fling gesture are forwarded to the current page's
 * hooks. Subclasses override initUIConfig and rxBusEvent.
 */
package com.elvator.dmaudioeditor.base;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.dmaudioeditor.rx.RxEventUtil;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import rx.functions.Action1;

/**
 * 基础Activity
 */
public class BaseActivity extends CommonListActivity {
    protected RxEventUtil rxEventUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUIConfig runs after rxEventUtil exists and before the first registerEvents, so a
        // subclass can call addObservable from initUIConfig ahead of registration.
        rxEventUtil = new RxEventUtil(this::rxBusEvent);
        initUIConfig();
        rxEventUtil.registerEvents();
        // The double-down-fling listener is only attached when the list view exists. It finds the
        // current page at the moment the gesture fires, so it always reaches whatever page is
        // showing then.
        if(mListView!=null){
            mListView.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_D, (touchform, ges) ->{
                CommonListLevel currentLevel = getCurrentLevel();
                if (null != currentLevel) {
                    CommonListFragment currentPage = currentLevel.getCurrentPage();
                    if (currentPage instanceof BaseFragment) {
                        ((BaseFragment) currentPage).onDoubleDownFling();
                    }
                }
            });
        }
    }

    public void addObservable(Class<?> clazz) {
        rxEventUtil.addObservable(clazz);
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
     * Both interval overloads pass their arguments unchanged to rxEventUtil; the second also
     * passes cycleCount.
     */
    public void interval(int second2Delay, int second2Interval, Action1<Long> action) {
        rxEventUtil.interval(second2Delay, second2Interval,action);
    }

    public void interval(int second2Delay, int second2Interval, int cycleCount, Action1<Long> action) {
        rxEventUtil.interval(second2Delay, second2Interval,cycleCount,action);
    }

    /**
     * 子类公用初始化UI配置
     */
    protected void initUIConfig(){

    }

    /**
     * Rx事件接收
     * @param event
     */
    public void rxBusEvent(Object event){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity's own events are dropped first. After that, only the current page of each
        // CommonListLevel is unregistered; levels of other types are skipped.
        unRegisterEvents();
        // Every page on the level stack has its events unregistered here.
        for(ListTouchFormActivity.Level level : mLevelList){
            if(level instanceof CommonListLevel){
                CommonListFragment page = ((CommonListLevel)level).getCurrentPage();
                if(page instanceof BaseFragment){
                    ((BaseFragment)page).unRegisterEvents();
                }
            }
        }
    }



    @Override
    public void enter(CommonListFragment fragment) {
        // The top BaseFragment is looked up after super.enter, so the newly entered page is the
        // one activated. enter does not unregister the page that was on top before.
        super.enter(fragment);
        // 激活栈顶的BaseFragment
        activateTopFragment();
    }

    @Override
    public void back() {
        // 停用当前栈顶的BaseFragment
        deactivateTopFragment();
        super.back();
        // When super.back has finished the activity, no page is reactivated.
        if (!isFinishing()) {
            // 激活新的栈顶BaseFragment
            activateTopFragment();
        }

    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity formActivity) {
        // Delegates with forceBack false, so the current page's onBackPressed gets the first
        // chance to consume the back.
        notifyBackToPreviousLevel(formActivity, false);
    }

    /**
     * 通知返回上一级视图
     * @param formActivity
     * @param forceBack
     */
    public void notifyBackToPreviousLevel(ListTouchFormActivity formActivity, boolean forceBack) {
        CommonListLevel currentLevel = getCurrentLevel();
        // With no current level there is nothing to go back to, so the activity finishes.
        if (currentLevel == null) {
            this.finish();
            return;
        }
        CommonListFragment currentPage = currentLevel.getCurrentPage();
        if (currentPage instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)currentPage;
            // On a BaseFragment page, onBackPressed returning true stops here and the default back
            // does not run; forceBack = true skips the page's own handling.
            if (!forceBack && baseFragment.onBackPressed()) {
                return;
            }
        }
        super.notifyBackToPreviousLevel(formActivity);
    }

    private BaseFragment getTopBaseFragment() {
        // Returns null when the current fragment is not a BaseFragment; both callers then do
        // nothing.
        CommonListFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof BaseFragment) {
            return (BaseFragment) currentFragment;
        }
        return null;
    }

    private void activateTopFragment() {
        BaseFragment topBaseFragment = getTopBaseFragment();
        if (topBaseFragment != null) {
            // Events are registered before the page's onResume hook runs, so the hook can rely on
            // them being active.
            topBaseFragment.registerEvents();
            topBaseFragment.onResume();
        }
    }

    private void deactivateTopFragment() {
        BaseFragment topBaseFragment = getTopBaseFragment();
        if (topBaseFragment != null) {
            topBaseFragment.unRegisterEvents();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The activity's events are registered first, then those of the top page.
        registerEvents();
        activateTopFragment();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The page gets onRightFling, and the key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            CommonListLevel currentLevel = getCurrentLevel();
            if(null == currentLevel) {
                // With no current level the key goes straight to super.
                return super.onKeyUp(keyCode, event);
            }
            CommonListFragment currentPage = currentLevel.getCurrentPage();
            if (currentPage instanceof BaseFragment) {
               BaseFragment baseFragment = (BaseFragment) currentPage;
                baseFragment.onRightFling();
            }
            return super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

}
