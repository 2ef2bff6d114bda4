/*
 * Fetches the audio-material menus from the HMS audio editor SDK as soon as the fragment is built,
 * showing a loading dialog, and lists them by menu name. The SDK callback is wrapped in an Rx
 * Observable that runs on the io scheduler and delivers results on the main thread. Both SDK
 * outcomes funnel into onNext: an empty or failed result speaks a prompt and leaves the screen,
 * while a good result fills the list. Clicking a menu opens MusicMaterialsColumnFragment with that
 * menu's id and the same HAEMaterialsManageFile instance.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.materials;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialMenu;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MusicMaterialsManageFragment extends BaseFragment {
    /**
     * Filled only by the onNext of syncItems and read by fillListView; cleared at the start of
     * each sync.
     */
    private final List<MaterialMenu> items = new ArrayList<>();

    /**
     * The same instance is handed to the column fragment on click, so child lookups go through
     * this manager.
     */
    private final HAEMaterialsManageFile materialsManageFile = new HAEMaterialsManageFile();

    public MusicMaterialsManageFragment(CommonListActivity activity) {
        super(activity);
        // The fetch starts in the constructor, so the list stays empty until the callback arrives
        // and refreshListView rebuilds it.
        syncItems();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!Fusion.isEmpty(items)) {
            items.forEach(it -> {
                list.add(new BaseListItem<>(it.getMenuName(), it));
            });
        }
    }

    private void syncItems() {
        items.clear();

        final LoadingDialog loadDialog = new LoadingDialog(mActivity);
        loadDialog.show();
        // Each SDK outcome emits exactly one onNext followed by onCompleted, so the subscriber's
        // onError only sees exceptions raised inside the chain itself.
        addSubscribe(Observable.<List<MaterialMenu>>create(subscriber -> {
            materialsManageFile.getFatherId(new MaterialsCallBack<List<MaterialMenu>>() {
                @Override
                public void onFinish(List<MaterialMenu> menus) {
                    subscriber.onNext(menus);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int i) {
                    // The error code is dropped; null sends the failure down the same empty check
                    // in onNext as an empty menu list.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            });
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<MaterialMenu>>() {
            @Override
            public void onCompleted() {
                loadDialog.cancel();
            }

            @Override
            public void onError(Throwable throwable) {
                loadDialog.cancel();
            }

            @Override
            public void onNext(List<MaterialMenu> items) {
                // Catches both the null from an SDK error and an empty list; the dialog is
                // cancelled here before leaving, and onCompleted cancels it again afterwards.
                if (Fusion.isEmpty(items)) {
                    loadDialog.cancel();
                    Fusion.syncForceTTS("素材获取失败");
                    back();
                } else {
                    // The parameter shadows the field, so the outer instance must be named
                    // explicitly.
                    MusicMaterialsManageFragment.this.items.addAll(items);
                    refreshListView();
                }
            }
        }));
    }


    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        // The cast holds because fillListView wraps every entry as a BaseListItem whose entity is
        // a MaterialMenu.
        MaterialMenu materialMenu = (MaterialMenu) ((BaseListItem) item).getEntity();
        mActivity.enter(new MusicMaterialsColumnFragment(mActivity, materialsManageFile, String.valueOf(materialMenu.getMenuId())));
    }

    @Override
    public String getPromptText() {
        return "素材类型选择界面";
    }
}
