/*
 * Caches the child views of one row. Each getter searches base on first call and keeps the result,
 * so repeated binds skip the tree search. viewType is a tag the caller sets and reads back.
 */
package com.elvator.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

/**
 * common_list_item_*布局的行视图持有者；布局中没有的视图返回null。
 */
public class CommonListDfItemWrapper {
	private final View base;
	private int viewType;
	private TextView title;
	private TextView des;
	private TextView des2;
	private ImageView icon;

	public CommonListDfItemWrapper(View base) {
		this.base = base;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public TextView getTitleView() {
		// A view absent from the layout stays null, so every call for it searches again.
		if (title == null) {
			title = (TextView) base.findViewById(R.id.common_list_item_title);
		}
		return title;
	}

	public TextView getDesView() {
		if (des == null) {
			des = (TextView) base.findViewById(R.id.common_list_item_des);
		}
		return des;
	}

	public TextView getDesView2() {
		if (des2 == null) {
			des2 = (TextView) base.findViewById(R.id.common_list_item_des2);
		}
		return des2;
	}

	public ImageView getIcon() {
		if (icon == null) {
			icon = (ImageView) base.findViewById(R.id.common_list_item_icon);
		}
		return icon;
	}
}
