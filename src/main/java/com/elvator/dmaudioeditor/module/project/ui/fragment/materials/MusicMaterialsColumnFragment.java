/*
 * Shows one level of material columns from the audio editor SDK and walks down the column tree.
 * Given a parent id, it fetches that parent's child columns on an IO thread behind a loading
 * dialog and leaves if none come back. Given a ready list, it shows that list without fetching.
 * Picking a column with children opens another instance of this fragment on those children, and
 * picking one without children opens the material list for it.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.materials;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutColumn;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 素材栏目选择界面
 */
public class MusicMaterialsColumnFragment extends BaseFragment {
    /**
     * Parent column id; only the fetching constructor sets it, and it is passed on to the material
     * list.
     */
    private String fatherId = null;
    private final HAEMaterialsManageFile materialsManageFile;
    private final List<MaterialsCutColumn> items = new ArrayList<>();

    public MusicMaterialsColumnFragment(CommonListActivity activity, HAEMaterialsManageFile materialsManageFile, String fatherId) {
        super(activity);
        this.materialsManageFile = materialsManageFile;
        this.fatherId = fatherId;
        // The fetch starts while the fragment is being built, so rows appear only once onNext
        // refreshes the list.
        syncItems();
    }

    public MusicMaterialsColumnFragment(CommonListActivity activity, HAEMaterialsManageFile materialsManageFile, List<MaterialsCutColumn> items) {
        super(activity);
        this.materialsManageFile = materialsManageFile;
        // The items come from a column the user already opened, so no request is made.
        this.items.addAll(items);
    }

    @Override
    public void fillListView(List<ListItem> items) {
        if (!Fusion.isEmpty(this.items)) {
            this.items.forEach(item -> {
                items.add(new BaseListItem(item.getColumnName(), item));
            });
        }
    }

    /**
     * 同步子节点
     */
    private void syncItems() {
        items.clear();
        LoadingDialog loading = new LoadingDialog(mActivity);
        loading.show();
        // Adapts the SDK callback into a one-value Observable. An error code is emitted as null,
        // so a failed request takes the same path in onNext as an empty result.
        addSubscribe(Observable.create((Subscriber<? super List<MaterialsCutColumn>> subscriber) -> materialsManageFile.getColumnsByFatherColumnId(fatherId, new MaterialsCallBack<List<MaterialsCutColumn>>() {
            @Override
            public void onFinish(List<MaterialsCutColumn> list) {
                subscriber.onNext(list);
                subscriber.onCompleted();
            }

            @Override
            public void onError(int i) {
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<MaterialsCutColumn>>() {
                    @Override
                    public void onCompleted() {
                        // Both completion and error close the loading dialog, so every outcome
                        // closes it.
                        loading.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading.cancel();
                    }

                    @Override
                    public void onNext(List<MaterialsCutColumn> itms) {
                        // An empty or failed result closes the dialog, announces it, and leaves
                        // the screen instead of showing an empty list.
                        if (Fusion.isEmpty(itms)) {
                            loading.cancel();
                            Fusion.syncForceTTS("素材栏目列表为空");
                            back();
                        } else {
                            items.addAll(itms);
                            refreshListView();
                        }
                    }
                }));
    }

    @Override
    public String getPromptText() {
        return "素材栏目选择界面";
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        BaseListItem ii = (BaseListItem) item;
        MaterialsCutColumn itm = (MaterialsCutColumn) ii.getEntity();
        // 子节点不为空，进入子列表，否则进入素材列表
        if (!Fusion.isEmpty(itm.getChildren())) {
            mActivity.enter(new MusicMaterialsColumnFragment(mActivity, materialsManageFile, itm.getChildren()));
        } else {
            mActivity.enter(new MusicMaterialsListFragment(mActivity, materialsManageFile, fatherId, itm.getColumnId()));
        }
    }
}
