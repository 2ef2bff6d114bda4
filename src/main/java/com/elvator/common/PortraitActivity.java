/*
 * Base activity that locks the screen to portrait as soon as it is created. Subclasses get this by
 * extending it and calling super.onCreate.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * 竖屏界面的基类：所有触摸表单界面都固定为竖屏。
 */
public class PortraitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
