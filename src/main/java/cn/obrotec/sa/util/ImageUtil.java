package cn.obrotec.sa.util;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Shows the drawable in grey. It is mutated first, so other views using the same resource keep
     * their colour; setColorFilter(null) on it brings the colour back.
     */
    public static void gray(Drawable d) {
        if (d == null) {
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        d.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Returns src scaled to exactly width x height, or src itself when it already has that size.
     * src is never recycled.
     */
    public static Bitmap imageZoom(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Writes bmp as a JPEG of the given quality to path, creating missing folders. */
    public static boolean saveImage(Bitmap bmp, String path, int quality) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }
}
