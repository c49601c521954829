/*
 * Wraps blocking network and file work in cold RxJava Observables that do nothing until subscribed
 * and then run on the io scheduler. One copies a picture's bytes unchanged from its URL into a
 * public folder and announces the file to the media scanner; the other decodes the picture and
 * sets it as the wallpaper. An exception ends the stream with onError.
 */
package com.ralneno.siyouquan.base;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Picture downloads for the viewer, done off the main thread.
 */
public class RxImage {

    /**
     * Downloads the picture into EnjoyLife/ on external storage, tells the media scanner and
     * emits the saved file's Uri.
     */
    public static Observable<Uri> saveImageAndGetPathObservable(final Context context, final String url) {
        return Observable.fromCallable(new Callable<Uri>() {
            public Uri call() throws Exception {
                File appDir = new File(Environment.getExternalStorageDirectory(), "EnjoyLife");
                // mkdirs also returns false when the folder already exists, so its result is not
                // checked; a folder that cannot be made fails at the FileOutputStream below.
                appDir.mkdirs();
                // The millisecond prefix keeps repeated saves of one URL apart: a URL ending in
                // /pic/p1.jpg is saved as <millis>_p1.jpg.
                File file = new File(appDir, System.currentTimeMillis() + "_" + Uri.parse(url).getLastPathSegment());
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                Uri uri = Uri.fromFile(file);
                // The broadcast lets the gallery index the new file without a full rescan.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                return uri;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true once the wallpaper is set; a failed download ends the stream with onError.
     */
    public static Observable<Boolean> setWallPaper(final Context context, final String url) {
        return Observable.fromCallable(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                InputStream in = new URL(url).openStream();
                try {
                    WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }
}
