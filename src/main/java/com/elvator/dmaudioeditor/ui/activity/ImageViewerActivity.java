/*
 * Shows one image whose URL arrives in the EXTRA_IMAGE_URL intent extra, loaded by Glide into a
 * single ImageView. A left fling on that view, detected through TouchActionObserver, triggers back
 * navigation, so start is the only entry that supplies the URL.
 */
package com.elvator.dmaudioeditor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseActivity;

/**
 * 图片查看页面
 */
public class ImageViewerActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URL = "image_url";

    private ImageView imageView;
    private TouchActionObserver gestureObserver;

    public static void start(Activity context, String imageUrl) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when BaseActivity's onCreate
        // runs.
        mEnterString = "图片查看界面";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // initViews must run first because both loadImage and registerGestureObserver use
        // imageView.
        initViews();
        loadImage();
        registerGestureObserver();
    }

    private void initViews() {
        imageView = findViewById(R.id.iv_image);
    }

    private void loadImage() {
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // A null or empty URL skips loading, leaving the view as the layout inflated it.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_launcher_background)
                    .error(R.drawable.ic_launcher_background)
                    .into(imageView);
        }
    }

    private void registerGestureObserver() {
        // The observer is bound to imageView, so gestures are only seen on the image.
        gestureObserver = new TouchActionObserver(this, imageView);
        // 手势动作 3：返回原页面
        gestureObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (v, event) -> {
            onBackPressed();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gestureObserver != null) {
            // Drops the observer reference when the activity is destroyed.
            gestureObserver = null;
        }
    }
}
