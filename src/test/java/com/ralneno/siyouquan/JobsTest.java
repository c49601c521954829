/*
 * End-to-end tests of the viewer's user jobs: each opens PhotoViewActivity through MainActivity on
 * Sample's seller data, drives it the way a user would with clicks, menu items, dialogs and
 * touches, then checks both the screen and what AppServer received or stored. Work on background
 * threads is waited for with Sample.await, which also runs the main looper, so results posted back
 * to the UI are visible to the asserts.
 */
package com.ralneno.siyouquan;

import static com.ralneno.siyouquan.Sample.await;
import static com.ralneno.siyouquan.Sample.confirm;
import static com.ralneno.siyouquan.Sample.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralneno.siyouquan.base.PhotoViewActivity;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** One test a job of shared/JOBS.md, from MainActivity on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Sample sample = new Sample();
    private final AppServer server = sample.server;
    private PhotoViewActivity activity;
    private ViewPager pager;

    @Before
    public void open() throws Exception {
        activity = sample.open();
        pager = activity.findViewById(R.id.photo_viewpager);
    }

    @After
    public void close() {
        sample.close();
    }

    /**
     * True when red, green and blue each differ by under 40, which absorbs the colour shifts of
     * JPEG compression and scaling.
     */
    static boolean near(int color, int pixel) {
        return Math.abs(Color.red(color) - Color.red(pixel)) < 40 && Math.abs(Color.green(color) - Color.green(pixel)) < 40
                && Math.abs(Color.blue(color) - Color.blue(pixel)) < 40;
    }

    private String indicator() {
        return ((TextView) activity.findViewById(R.id.tv_indicator)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void turnTo(int page) throws Exception {
        // false skips the scroll animation; the await runs the main looper until the pager reports
        // the new page.
        pager.setCurrentItem(page, false);
        await(() -> pager.getCurrentItem() == page);
    }

    @Test
    public void openTheViewer() throws Exception {
        // Glide loads asynchronously, so the page has no drawable until the picture arrives.
        await(() -> Sample.page(activity).getDrawable() != null);
        // Draws the page at pager size and samples its centre; the first picture is solid red, so
        // a correctly placed load is red there.
        Bitmap shown = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888);
        Sample.page(activity).draw(new Canvas(shown));
        assertTrue(near(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
        // The first page's non-empty property is shown in place of 1/3.
        assertEquals("红色连衣裙", indicator());
        // Page 0 has a video, so play is shown and 3D is not; page 1 is the reverse.
        assertTrue(shown(R.id.btplay));
        assertFalse(shown(R.id.btd3d));
        turnTo(1);
        assertEquals("2/3", indicator());
        assertFalse(shown(R.id.btplay));
        assertTrue(shown(R.id.btd3d));
        turnTo(2);
        assertEquals("3/3", indicator());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which includes the navigation icon; that must
        // finish the viewer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAPicture() throws Exception {
        // A long press asks to save; confirm accepts the dialog, and with no storage permission
        // yet the viewer requests it.
        Sample.page(activity).performLongClick();
        confirm();
        assertEquals(PhotoViewActivity.PERMISS_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Grants in the shadow first, then delivers the result by hand as the system would after
        // the user agrees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(PhotoViewActivity.PERMISS_REQUEST_CODE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        File folder = new File(Environment.getExternalStorageDirectory(), "EnjoyLife");
        await(() -> folder.list() != null && folder.list().length == 1);
        // Byte-for-byte equal to the server's JPEG, because the save copies the download without
        // decoding it.
        assertArrayEquals(server.objects.get("media-bucket/pic/p1.jpg"), Files.readAllBytes(folder.listFiles()[0].toPath()));
    }

    @Test
    public void shareToWeChatMoments() throws Exception {
        // The share works in the background and ends by starting WeChat's activity, so the test
        // polls for that intent.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        // Reads the share request back out of the intent's extras to get at the image bytes.
        WXMediaMessage message = WXMediaMessage.Builder.fromBundle(sent[0].getExtras());
        byte[] jpeg = ((WXImageObject) message.mediaObject).imageData;
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The shared picture is a 1080 square; sample points check each part: the red product
        // picture above, the orange banner at the bottom left, the dark code block and the
        // seller's blue avatar at the bottom right.
        assertEquals(1080, picture.getWidth());
        assertEquals(1080, picture.getHeight());
        assertTrue("the picture", near(Color.RED, picture.getPixel(500, 400)));
        assertTrue("the banner", near(Color.rgb(240, 140, 20), picture.getPixel(300, 940)));
        int dark = 0;
        // Counts dark pixels in a 50 x 50 block, 2500 in all; more than 300 shows a code was drawn
        // there, not a plain background.
        for (int x = 860; x < 910; x++) {
            for (int y = 860; y < 910; y++) {
                dark += Color.red(picture.getPixel(x, y)) < 60 ? 1 : 0;
            }
        }
        assertTrue("QR code drawn in", dark > 300);
        assertTrue("the avatar", near(Color.BLUE, picture.getPixel(940, 940)));
        // After sharing, the viewer returns to the pager view.
        await(() -> shown(R.id.photo_show));
    }

    @Test
    public void editDetails() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The save menu item opens a dialog with an EditText somewhere inside its decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        editText(dialog).setText("真丝长裙 M码");
        confirm();
        // The new remark replaces the caption on screen and is stored on the server for ware w1.
        await(() -> "真丝长裙 M码".equals(indicator()));
        assertEquals("真丝长裙 M码", server.remarks.get("w1"));
    }

    /**
     * Depth-first search for the first EditText under view; null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deleteAPicture() throws Exception {
        // The pager reads the lists on the main thread, so the server's reply must change them there.
        Thread[] removedOn = new Thread[1];
        // The field is private; reflection swaps in a copy whose remove records the calling
        // thread.
        Field images = PhotoViewActivity.class.getDeclaredField("imageList");
        images.setAccessible(true);
        images.set(activity, new ArrayList<String>((List<String>) images.get(activity)) {
            public String remove(int index) {
                removedOn[0] = Thread.currentThread();
                return super.remove(index);
            }
        });
        // Deletes twice from three pictures, waiting each time for the pager's count to drop: 3 to
        // 2, then 2 to 1.
        for (int left = 3; left > 1; left--) {
            shadowOf(activity).clickMenuItem(R.id.menu_delete);
            confirm();
            int count = left - 1;
            await(() -> pager.getAdapter().getCount() == count);
        }
        // removedOn holds the thread of the latest remove, compared with the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), removedOn[0]);
        assertEquals(1, server.pictures.size());
        assertEquals("1/1", indicator());
        // Deleting the last picture closes the viewer and empties the server's list.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        confirm();
        await(() -> activity.isFinishing());
        assertTrue(server.pictures.isEmpty());
    }

    @Test
    public void uploadAVideo() throws Exception {
        // Arbitrary video bytes; the upload must store exactly these.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Sample.dcim("clip.mp4", video);
        // DCIM holds a picture next to the video, and only one item is picked.
        Sample.dcim("photo.jpg", Sample.jpeg(10, 10, Color.RED));
        // Page 2 has no video yet, so its play button stays hidden until the upload completes.
        turnTo(2);
        assertFalse(shown(R.id.btplay));
        Sample.pick(activity, R.id.menu_setting_vidoe, 1);
        // 完成上传 is the toast at the end of the upload; the server must also have recorded a video
        // for ware w3.
        await(() -> "完成上传".equals(ShadowToast.getTextOfLatestToast()) && server.videos.containsKey("w3"));
        assertTrue(shown(R.id.btplay));
        String url = server.videos.get("w3");
        // The URL is the media base plus video/<number>.mp4, and the object under that key holds
        // the picked bytes unchanged.
        assertTrue(url, url.matches("https://media-bucket\\.example/video/\\d+\\.mp4"));
        assertArrayEquals(video, server.objects.get("media-bucket/" + url.substring(AppServer.MEDIA.length())));
    }

    @Test
    public void upload3DFrames() throws Exception {
        // a.jpg is larger than the upload box and comes back halved to 1080 x 720; b.png holds
        // JPEG data at 600 x 800 despite its name.
        Sample.dcim("a.jpg", Sample.jpeg(2160, 1440, Color.RED));
        Sample.dcim("b.png", Sample.jpeg(600, 800, Color.GREEN));
        turnTo(2);
        assertFalse(shown(R.id.btd3d));
        Sample.pick(activity, R.id.menu_setting_3d, 2);
        await(() -> "完成上传".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.btd3d));
        List<String> keys = server.frames.get("w3");
        assertEquals(2, keys.size());
        byte[] first = server.objects.get("media-bucket/" + keys.get(0));
        Bitmap frame = BitmapFactory.decodeByteArray(first, 0, first.length);
        assertEquals(1080, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // The second frame is stored under temp/ with a numeric name and .jpg extension, although
        // it was picked as b.png.
        assertTrue(keys.get(1), keys.get(1).matches("temp/\\d+\\.jpg") && server.objects.containsKey("media-bucket/" + keys.get(1)));
    }

    @Test
    public void playAVideo() throws Exception {
        // The play button opens a full-screen player inside the content view; its URL must be ware
        // w1's video.
        activity.findViewById(R.id.btplay).performClick();
        View content = activity.findViewById(android.R.id.content);
        await(() -> content.findViewById(JCVideoPlayer.FULLSCREEN_ID) != null);
        JCVideoPlayer player = content.findViewById(JCVideoPlayer.FULLSCREEN_ID);
        assertEquals(server.videos.get("w1"), player.url);
    }

    @Test
    public void view3DFrames() throws Exception {
        // Page 1 belongs to ware w2, whose three frames are on the server.
        turnTo(1);
        activity.findViewById(R.id.btd3d).performClick();
        ImageView frames = activity.findViewById(R.id.img3d);
        ProgressBar progress = activity.findViewById(R.id.progressBar3d);
        // Waits until the 3D view is up and its progress bar has been hidden after loading.
        await(() -> shown(R.id.photo_3d) && progress.getVisibility() == View.GONE);
        assertEquals(5, progress.getProgress());
        assertEquals(5, progress.getMax());
        assertTrue(shown(R.id.img3d));
        // The first frame was made solid red.
        assertTrue(near(Color.RED, ((BitmapDrawable) frames.getDrawable()).getBitmap().getPixel(30, 40)));
        // A 10 px drag to the right after 100 ms steps forward exactly one frame, to the second
        // loaded bitmap.
        frames.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Thread.sleep(100);
        frames.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 100, 0));
        // BitmapList is read by reflection so frames can be compared by identity.
        List<?> loaded = (List<?>) field(activity, "BitmapList");
        assertEquals(loaded.get(1), ((BitmapDrawable) frames.getDrawable()).getBitmap());
        // Two quick releases close the 3D view and bring back the pager.
        frames.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 100, 0));
        frames.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 100, 0));
        assertTrue(shown(R.id.photo_show));
        // Opening 3D again on the same page shows the frames from the earlier load, back at the
        // first.
        activity.findViewById(R.id.btd3d).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.photo_3d) && shown(R.id.img3d));
        assertEquals(loaded.get(0), ((BitmapDrawable) frames.getDrawable()).getBitmap());
    }
}
