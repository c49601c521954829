/*
 * Test fixture shared by the suites: open fills AppServer with one seller, three pictures, a video
 * for ware w1 and three coloured frames for ware w2, then launches the viewer through MainActivity
 * the way the app does. Static helpers drive Robolectric: they run the main looper while waiting,
 * pick files from DCIM, accept dialogs, find the visible pager page and read private fields.
 */
package com.ralneno.siyouquan;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.lcw.library.imagepicker.ImagePickerActivity;
import com.ralneno.siyouquan.base.PhotoViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.AppServer;

/**
 * One seller's sample pictures on the server stand-in (the first with a video, the second with
 * 3D frames), and the viewer opened on them the way the app does: MainActivity with the extras.
 */
public class Sample {
    public static final String SELLER = "seller-1";
    /**
     * One server per fixture, stopped by close, so each test starts on fresh data.
     */
    public final AppServer server = new AppServer();

    public PhotoViewActivity open() throws Exception {
        // The device checks the certificate's host names by default, as the OSS SDK expects; the
        // JVM's default verifier, which Robolectric leaves in place, refuses every host.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        server.start();
        // The seller's avatar is a solid blue 132 px square, which the share test samples.
        server.objects.put(AppServer.BUCKET + "/avatar/seller-1.jpg", jpeg(132, 132, Color.BLUE));
        server.addSeller(SELLER, "avatar/seller-1.jpg", "小林");
        server.objects.put(AppServer.BUCKET + "/video/sample.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        server.videos.put("w1", AppServer.MEDIA + "video/sample.mp4");
        server.frames.put("w2", Arrays.asList("temp/f1.jpg", "temp/f2.jpg", "temp/f3.jpg"));
        // Frames f1 to f3 are solid red, green and blue in that order, so tests can tell them
        // apart.
        int[] frameColors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            server.objects.put(AppServer.BUCKET + "/temp/f" + (i + 1) + ".jpg", jpeg(60, 80, frameColors[i]));
        }
        // addPicture stores each JPEG and returns its URL for the image list; the other lists
        // follow the same page order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putStringArrayListExtra("image", list(
                        server.addPicture(SELLER, "p1", "pic/p1.jpg", jpeg(1080, 1080, Color.RED)),
                        server.addPicture(SELLER, "p2", "pic/p2.jpg", jpeg(1080, 1920, Color.GREEN)),
                        server.addPicture(SELLER, "p3", "pic/p3.jpg", jpeg(800, 600, Color.YELLOW))))
                .putStringArrayListExtra("isvideo", list("1", "0", "0"))
                .putStringArrayListExtra("is3d", list("1", "0", "1"))
                .putStringArrayListExtra("property", list("红色连衣裙", "", "A"))
                .putStringArrayListExtra("waresId", list("w1", "w2", "w3"))
                .putStringArrayListExtra("Id", list("p1", "p2", "p3"))
                .putExtra("openId", SELLER)
                .putExtra("pos", 0);
        // Robolectric does not follow startActivity, so the viewer is built from the intent that
        // MainActivity recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the seller's avatar path has arrived, which the share tests rely on.
        await(() -> field(activity, "touxiangPath") != null);
        return activity;
    }

    /** Picks the first count files of DCIM in the picker that the menu item opens. */
    public static void pick(PhotoViewActivity activity, int menuItem, int count) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        // The picker was started for a result; its intent is kept so the answer can be routed
        // back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < count; i++) {
            list.performItemClick(null, i, i);
        }
        // Clicking button1 ends the picking; the picker's result code and intent are then read
        // from its shadow.
        picker.findViewById(android.R.id.button1).performClick();
        await(() -> field(activity, "oss") != null);
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static File dcim(String name, byte[] data) throws Exception {
        // Public DCIM on the emulated external storage, created if missing; the picker lists files
        // from there.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Presses the latest dialog's positive button, then runs the main looper so work posted by the
     * click has run on return.
     */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page now shown. */
    public static ImageView page(PhotoViewActivity activity) {
        ViewPager pager = activity.findViewById(R.id.photo_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager lays pages side by side; the one whose left edge equals the scroll offset
            // fills the screen.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    public static Object field(Object object, String name) {
        try {
            // Only the object's own class is searched, not its superclasses; any reflection
            // failure becomes a test failure.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void close() {
        server.stop();
    }

    public static ArrayList<String> list(String... items) {
        // A mutable copy, unlike the fixed-size list that Arrays.asList returns.
        return new ArrayList<String>(Arrays.asList(items));
    }

    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks before each pass, idles the main looper, then sleeps 20 ms so OkHttp and RxJava
        // threads can make progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
