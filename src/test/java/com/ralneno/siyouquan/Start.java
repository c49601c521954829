/*
 * Runs the viewer once as a demonstration, not a check: after opening Sample's data it waits for
 * the first picture, prints the caption and button states, then draws the whole window into a PNG.
 * The fixture is closed in finally, so the server stops even when a step throws.
 */
package com.ralneno.siyouquan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ralneno.siyouquan.base.PhotoViewActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=Start): Robolectric is the device. Opens the viewer on
 * the sample seller, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Sample sample = new Sample();
        try {
            PhotoViewActivity activity = sample.open();
            // Without this wait the screenshot would show an empty page, since Glide loads in the
            // background.
            Sample.await(() -> Sample.page(activity).getDrawable() != null);
            View screen = activity.getWindow().getDecorView();
            System.out.println("indicator: " + ((TextView) activity.findViewById(R.id.tv_indicator)).getText());
            System.out.println("play button shown: " + (activity.findViewById(R.id.btplay).getVisibility() == View.VISIBLE));
            System.out.println("3D button shown: " + (activity.findViewById(R.id.btd3d).getVisibility() == View.VISIBLE));
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // target/ must already exist, as it does after a Maven build; try-with-resources
            // closes the file.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            sample.close();
        }
    }
}
