/*
 * Template for screens: onCreate inflates the subclass's layout before calling its setup hook, so
 * views already exist when onInitialization runs. It also wraps runtime permission checks and
 * requests, shows a storage permission tip, and ties RxJava subscriptions to the screen's life.
 */
package com.ralneno.siyouquan.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens: sets the layout that the subclass names, then hands over to
 * onInitialization. Keeps the subscriptions of the screen and ends them with it.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Collects every subscription passed to addSubscription; all are cut off together in
     * onDestroy.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        onInitialization(savedInstanceState);
    }

    protected abstract int getLayoutResource();

    protected abstract void onInitialization(Bundle savedInstanceState);

    /**
     * True only if every permission is already granted; an empty array gives true.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer comes later through the activity's onRequestPermissionsResult with this
     * requestCode.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    public void showTipsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("保存图片需要存储权限，请在 设置-应用-权限 中打开存储权限。")
                .setPositiveButton("确定", null)
                .show();
    }

    public void addSubscription(Subscription subscription) {
        mCompositeSubscription.add(subscription);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy keeps pending results from reaching a dying screen;
        // anything added after this is unsubscribed at once.
        mCompositeSubscription.unsubscribe();
        super.onDestroy();
    }
}
