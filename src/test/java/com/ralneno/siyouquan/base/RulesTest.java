/*
 * Focused tests of the viewer's helpers and failure handling: picture scaling, cropping, rounding
 * and size-capped JPEG encoding, credential expiry, frame stepping by drag in the 3D view, the
 * storage permission gate, and what happens when the server is down, a ware has no frames or an
 * upload is refused. Each test starts from Sample's opened viewer and stops its server afterwards.
 */
package com.ralneno.siyouquan.base;

import static com.ralneno.siyouquan.Sample.await;
import static com.ralneno.siyouquan.Sample.confirm;
import static com.ralneno.siyouquan.Sample.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralneno.siyouquan.R;
import com.ralneno.siyouquan.Sample;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The toast text shown when the server cannot be reached.
     */
    private static final String NETWORK = "服务无法连接，请检查网络";
    private final Sample sample = new Sample();
    private final AppServer server = sample.server;
    private PhotoViewActivity activity;

    @Before
    public void open() throws Exception {
        activity = sample.open();
    }

    @After
    public void close() {
        sample.close();
    }

    /**
     * A red picture with a green band across its middle third, rows height/3 up to 2*height/3.
     */
    private static Bitmap bands(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = height / 3; y < height * 2 / 3; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.GREEN);
            }
        }
        return bitmap;
    }

    @Test
    public void pictureSizingAndCompression() {
        Bitmap photo = Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888);
        // Fits inside the box keeping proportions: min(1080/3000, 1920/4000) = 0.36 gives 1080 x
        // 1440.
        Bitmap fitted = activity.resizeBitmap(photo, 1080, 1920);
        assertEquals(1080, fitted.getWidth());
        assertEquals(1440, fitted.getHeight());
        // min(1080/1000, 1920/3000) = 0.64, so the height limits it: 640 x 1920.
        Bitmap tall = activity.resizeBitmap(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888), 1080, 1920);
        assertEquals(640, tall.getWidth());
        assertEquals(1920, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A picture already inside the box is returned as the same object, not copied.
        assertSame(small, activity.resizeBitmap(small, 1080, 1920));
        // Exactly the box width is left unscaled.
        assertEquals(1080, activity.resizeBitmap(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888), 1080, 1920).getWidth());

        // The middle square of a 1080 x 3240 picture is its green band.
        Bitmap square = activity.resizeBitmaplb(bands(1080, 3240), 1080, 1080);
        assertEquals(1080, square.getWidth());
        assertEquals(1080, square.getHeight());
        // Rows 5 and 1074 lie just inside the top and bottom of the square and both fall in the
        // band of source rows 1080 to 2159, so the crop is centred to the pixel.
        assertEquals(Color.GREEN, square.getPixel(540, 5));
        assertEquals(Color.GREEN, square.getPixel(540, 1074));

        // Crops to the shorter side, 80, and clears outside the circle: the corner is transparent
        // and the centre row 40 lies in the green band, rows 26 to 52.
        Bitmap round = activity.toRoundBitmap(bands(120, 80));
        assertEquals(80, round.getWidth());
        assertEquals(80, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(1, 1)));
        assertEquals(Color.GREEN, round.getPixel(40, 40));

        // Random opaque pixels barely compress, so the JPEG is large enough for a limit to take
        // effect.
        int[] noise = new int[600 * 600];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap noisy = Bitmap.createBitmap(noise, 600, 600, Bitmap.Config.ARGB_8888);
        // A limit of Integer.MAX_VALUE gives the uncapped size; a third of it must then be met.
        int full = PhotoViewActivity.bitmap2Bytes(noisy, Integer.MAX_VALUE).length;
        int limited = PhotoViewActivity.bitmap2Bytes(noisy, full / 3).length;
        assertTrue(limited <= full / 3);
        // Quality stops at 10, so a limit too small still gives a picture.
        int smallest = PhotoViewActivity.bitmap2Bytes(noisy, 1).length;
        assertTrue(smallest > 1 && smallest < limited);
    }

    @Test
    public void credentialsRefreshOnlyOnceExpired() throws Exception {
        // comparetime is true only when the first time is strictly earlier: one second before
        // gives true, equal or later gives false.
        assertTrue(activity.comparetime("2026-12-15T10:00:00Z", "2026-12-15T10:00:01Z"));
        assertFalse(activity.comparetime("2026-12-15T10:00:01Z", "2026-12-15T10:00:01Z"));
        assertFalse(activity.comparetime("2026-12-15T10:00:02Z", "2026-12-15T10:00:01Z"));

        // Credentials issued already a minute expired, so the next checkOSS must fetch again.
        server.credentialSeconds = -60;
        activity.checkOSS();
        await(() -> field(activity, "oss") != null);
        Object expired = field(activity, "AccessKeyId");
        server.credentialSeconds = 3600;
        activity.checkOSS();
        await(() -> !expired.equals(field(activity, "AccessKeyId")));
        // Exactly two fetches so far: the expired one and the fresh one.
        assertEquals(2, server.credentials.size());
        activity.checkOSS();
        // With valid credentials a third check must not ask the server; the sleep gives any stray
        // request time to arrive.
        Thread.sleep(300);
        assertEquals(2, server.credentials.size());
    }

    private void touch(ImageView view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    /**
     * Index of the shown bitmap within frames, or -1 if it is none of them.
     */
    private int frame(ImageView view, ArrayList<Bitmap> frames) {
        return frames.indexOf(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void dragStepsThrough3DFrames() throws Exception {
        ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
        for (int i = 0; i < 8; i++) {
            frames.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        // Eight blank frames go straight into the private list, so no network is needed.
        java.lang.reflect.Field list = PhotoViewActivity.class.getDeclaredField("BitmapList");
        list.setAccessible(true);
        list.set(activity, frames);
        ImageView view = activity.findViewById(R.id.img3d);
        view.setImageBitmap(frames.get(0));
        // Shows the 3D view by hand; only the touch handling is under test.
        activity.findViewById(R.id.photo_3d).setVisibility(View.VISIBLE);

        touch(view, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(50);
        // 1000 px in 50 ms is a fast drag and moves six frames from 0.
        touch(view, MotionEvent.ACTION_MOVE, 1000);
        assertEquals("a fast drag steps six frames", 6, frame(view, frames));
        Thread.sleep(100);
        // A 5 px move back is below the 10 px needed to turn, so nothing changes.
        touch(view, MotionEvent.ACTION_MOVE, 995);
        assertEquals("a turn under 10 px is ignored", 6, frame(view, frames));
        Thread.sleep(100);
        // A further 10 px back over 100 ms is slow and steps one frame back, to 5.
        touch(view, MotionEvent.ACTION_MOVE, 985);
        assertEquals("a slow drag steps one frame", 5, frame(view, frames));
        Thread.sleep(50);
        // 800 px in 50 ms would pass the end; the index stops at 7, the last.
        touch(view, MotionEvent.ACTION_MOVE, 1785);
        assertEquals("clamped at the last frame", 7, frame(view, frames));
        Thread.sleep(50);
        // The same fast drag back moves six frames, from 7 to 1.
        touch(view, MotionEvent.ACTION_MOVE, 985);
        assertEquals(1, frame(view, frames));
        Thread.sleep(50);
        // Six more back would pass the start; the index stops at 0.
        touch(view, MotionEvent.ACTION_MOVE, 185);
        assertEquals("clamped at the first frame", 0, frame(view, frames));

        // Releases 400 ms apart count as separate taps; the third comes right after the second and
        // closes the 3D view.
        touch(view, MotionEvent.ACTION_UP, 185);
        Thread.sleep(400);
        touch(view, MotionEvent.ACTION_UP, 185);
        assertEquals("two taps far apart keep the 3D view", View.VISIBLE, activity.findViewById(R.id.photo_3d).getVisibility());
        touch(view, MotionEvent.ACTION_UP, 185);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_3d).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_show).getVisibility());
    }

    @Test
    public void savesOnlyWithStoragePermission() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // First try without permission: confirming the save triggers a request, which is answered
        // with denial.
        Sample.page(activity).performLongClick();
        confirm();
        activity.onRequestPermissionsResult(PhotoViewActivity.PERMISS_REQUEST_CODE, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denial shows the tips dialog whose message mentions the permission, and no folder is
        // created.
        TextView tips = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(tips.getText().toString().contains("权限"));
        File folder = new File(Environment.getExternalStorageDirectory(), "EnjoyLife");
        assertNull(folder.list());

        // Once granted, the same long press and confirm save straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        Sample.page(activity).performLongClick();
        confirm();
        await(() -> folder.list() != null && folder.list().length == 1);
    }

    @Test
    public void shareWithTheServerDownGoesBackToThePager() throws Exception {
        // With the server stopped, the share fails with the network toast, the 3D view stays
        // hidden and no activity is started.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        await(() -> NETWORK.equals(ShadowToast.getTextOfLatestToast()));
        await(() -> activity.findViewById(R.id.photo_show).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_3d).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Started again so the After method finds a running server to stop.
        server.start();
    }

    @Test
    public void threeDWithoutFramesGoesBackToThePager() throws Exception {
        // Page 0 is marked 3D, but its ware w1 has no frames on the server.
        activity.findViewById(R.id.btd3d).performClick();
        // One task is enough for the 3D view to appear before the failed load sends it back.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_3d).getVisibility());
        await(() -> activity.findViewById(R.id.photo_show).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_3d).getVisibility());
    }

    @Test
    public void aRefusedUploadStopsTheChain() throws Exception {
        Sample.dcim("one.mp4", new byte[]{1, 2, 3});
        Sample.dcim("two.mp4", new byte[]{4, 5, 6});
        // With expired credentials the first upload is refused and logged under
        // uploadFileOSS-ErrorCode.
        server.credentialSeconds = -60;
        Sample.pick(activity, R.id.menu_setting_vidoe, 2);
        await(() -> !ShadowLog.getLogsForTag("uploadFileOSS-ErrorCode").isEmpty());
        // The pause and idle give a second upload time to start if the chain went on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Only w1's sample video remains: no new video URL, no new object under video/, one error
        // logged and no completion toast.
        assertEquals(1, server.videos.size());
        assertFalse(server.objects.keySet().stream().anyMatch(key -> key.startsWith("media-bucket/video/") && !key.endsWith("sample.mp4")));
        assertEquals(1, ShadowLog.getLogsForTag("uploadFileOSS-ErrorCode").size());
        assertNotEquals("完成上传", ShadowToast.getTextOfLatestToast());
    }
}
