/*
 * Stand-in for the CropImage activity of the "simple crop image" library
 * (eu.janmuller.android.simplecropimage), which is not served here. It keeps the library's
 * intent contract as the app uses it, without the library's cropping screen: it crops the image
 * at "image-path" to the asked aspect (a centre crop), writes it back to the same path and
 * returns RESULT_OK with "image-path"; RESULT_CANCELED if the image cannot be read or written.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    private static final String TAG = "CropImage";
    private static final String IMAGE_PATH = "image-path";
    private static final String ASPECT_X = "aspectX";
    private static final String ASPECT_Y = "aspectY";
    /** Like the library, the image is read at most this size on its longer side. */
    private static final int IMAGE_MAX_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app also passes "scale"; in the library it only acts with "outputX"/"outputY",
        // which the app never passes, so the crop keeps its own size.
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra(IMAGE_PATH);
        int aspectX = intent.getIntExtra(ASPECT_X, 0);
        int aspectY = intent.getIntExtra(ASPECT_Y, 0);

        Bitmap image = imagePath != null ? decode(imagePath) : null;
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Bitmap cropped = centreCrop(image, aspectX, aspectY);
        try (OutputStream out = new FileOutputStream(imagePath)) {
            Bitmap.CompressFormat format = imagePath.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            cropped.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + imagePath, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Reads the image, halving its size until the longer side is at most IMAGE_MAX_SIZE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > IMAGE_MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest centred part of the image with the aspect aspectX:aspectY; without an aspect
     * (either value 0 or less) the whole image.
     */
    private static Bitmap centreCrop(Bitmap image, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        cropWidth = Math.max(1, cropWidth);
        cropHeight = Math.max(1, cropHeight);
        return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }
}
