package cn.obrotec.sa.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.util.LruCache;

import java.io.IOException;

public class ImageCacheUtil {

    /**
     * Decodes the image file so that its longer side is at most maxSize, turned upright by its
     * EXIF orientation (camera photos). When cache is given, key finds or keeps the result there.
     * context and flag are not used for a local file.
     */
    public static Bitmap getResizedBitmap(LruCache<String, Bitmap> cache, String key, Context context,
            String filePath, int maxSize, boolean flag) throws IOException {
        if (cache != null && cache.get(key) != null) {
            return cache.get(key);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // the largest power of two that keeps the longer side at least maxSize
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        Matrix matrix = new Matrix();
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            matrix.postScale(scale, scale);
        }
        switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        if (cache != null) {
            cache.put(key, result);
        }
        return result;
    }
}
