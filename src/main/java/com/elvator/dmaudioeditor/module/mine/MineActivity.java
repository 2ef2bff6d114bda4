/*
 * Opens the personal center by setting its spoken entry text and then showing the main personal
 * center fragment.
 */
package com.elvator.dmaudioeditor.module.mine;

import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;

/**
 * 个人中心页面
 */
public class MineActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so that the value is already in place while the base
        // class's onCreate runs.
        mEnterString = "个人中心";
        super.onCreate(savedInstanceState);
        enter(new MineMainFragment(this));
    }
}
