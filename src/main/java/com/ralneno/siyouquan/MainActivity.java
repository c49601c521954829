/*
 * Entry screen that only hands over: each create makes a fresh SDK handle, keeps it in a static
 * field for other classes, and forwards its own launch extras unchanged to PhotoViewActivity.
 */
package com.ralneno.siyouquan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralneno.siyouquan.base.PhotoViewActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's start: registers with WeChat, then opens the picture viewer with the extras it was
 * started with (image, isvideo, is3d, property, waresId, Id, openId, pos).
 */
public class MainActivity extends AppCompatActivity {
    public static final String APP_ID = "wx0000000000000000";
    /**
     * Static and replaced on each onCreate; getapi returns null until this screen has been created
     * once.
     */
    private static IWXAPI api;

    public static IWXAPI getapi() {
        return api;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.registerApp(APP_ID);

        Intent intent = new Intent(this, PhotoViewActivity.class);
        // getExtras is null when the launch carried no extras; the viewer is then started with an
        // intent that has none.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
    }
}
