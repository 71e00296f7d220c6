package cn.obrotec.sa.ui.view;

import android.graphics.Bitmap;

import cn.obrotec.sa.App;
import cn.obrotec.sa.util.ImageUtil;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation for the full-screen viewer: an image wider than the screen is scaled
 * down to the screen width, keeping its aspect ratio; a narrower one is left as it is.
 */
public class ImageShowTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int screenWidth = App.getApp().screenWidth;
        if (source.getWidth() <= screenWidth) {
            return source;
        }
        Bitmap result = ImageUtil.imageZoom(source, screenWidth, screenWidth * source.getHeight() / source.getWidth());
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "imageShow";
    }
}
