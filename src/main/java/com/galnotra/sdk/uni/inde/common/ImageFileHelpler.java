/*
 * Decodes an image file and draws a watermark bitmap from the app's assets over its bottom-right
 * corner. It writes the result as a PNG into the share directory from
 * ShareImageProvider.shareFile, then opens the system chooser with an ACTION_SEND intent carrying
 * the provider's content URI. The provider maps that URI back to a file by name alone, so the file
 * must stay where shareFile placed it until the receiving app has read it.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shares a screenshot of the game with the watermark drawn in its lower right corner.
 */
public class ImageFileHelpler {
    private static final String TAG = "ImageFileHelpler";

    public static void shareImage(Activity activity, String imagePath, String waterMarkAsset) {
        if (activity == null || TextUtils.isEmpty(imagePath)) {
            return;
        }
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            Log.e(TAG, "no image at " + imagePath);
            return;
        }
        // decodeFile returns an immutable bitmap, and a Canvas can only draw on a mutable one,
        // hence the ARGB_8888 copy.
        Bitmap marked = image.copy(Bitmap.Config.ARGB_8888, true);
        try (InputStream in = activity.getAssets().open(waterMarkAsset)) {
            Bitmap mark = BitmapFactory.decodeStream(in);
            if (mark != null) {
                // The offsets put the mark flush with the right and bottom edges: a 1080x720 image
                // with a 200x50 mark draws it at (880, 670). A mark larger than the image gets
                // negative offsets and is clipped.
                new Canvas(marked).drawBitmap(mark, marked.getWidth() - mark.getWidth(),
                        marked.getHeight() - mark.getHeight(), null);
            }
        } catch (IOException e) {
            // A missing or unreadable watermark only skips the overlay; the unmarked copy is still
            // written and shared.
            Log.e(TAG, "no watermark " + waterMarkAsset, e);
        }
        // ".png" is appended to the whole name, so shot.jpg becomes shot.jpg.png. A file already
        // there with that name is overwritten.
        File file = ShareImageProvider.shareFile(activity, new File(imagePath).getName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            marked.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file, e);
            return;
        }
        Uri uri = ShareImageProvider.uriFor(activity, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not open the content URI through the
        // provider.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
