/*
 * A Picasso transformation that shrinks an image to at most half the screen width and cuts it into
 * a chat bubble. The bubble is a rounded rectangle with a small triangular arrow on its left or
 * right edge. Both shapes are drawn with the same image shader, so the arrow shows the image
 * pixels under it.
 */
package cn.obrotec.sa.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import cn.obrotec.sa.App;
import cn.obrotec.sa.util.ImageUtil;

import com.squareup.picasso.Transformation;

/**
 * 将图片裁剪为带箭头的圆角气泡形状
 */
public class FeedbackTransform implements Transformation {

    private boolean isLeft;

    public FeedbackTransform(boolean isLeft) {
        this.isLeft = isLeft;
    }

    @Override public Bitmap transform(Bitmap source) {
        int targetWidth = source.getWidth();
        int targetHeight = source.getHeight();

        // Height is scaled with the width in integer math. With a screen width of 1080 and an
        // 800x600 source, the target becomes 540 by 540 * 600 / 800 = 405.
        if (targetWidth > App.getApp().screenWidth / 2) {
            targetWidth = App.getApp().screenWidth / 2;
            targetHeight = App.getApp().screenWidth / 2 * source.getHeight() / source.getWidth();
        }

        Bitmap squaredBitmap = ImageUtil.imageZoom(source, targetWidth, targetHeight);
        // The source is recycled only when zooming produced a different bitmap; otherwise it is
        // the bitmap the shader draws from.
        if (squaredBitmap != source) {
            source.recycle();
        }
        int length = 8;
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);

        if (isLeft) {
            // The rectangle starts about 13.86 px in, leaving room for an arrow whose tip is at
            // (0, 18) and whose base runs from y 10 to 26 along the rectangle's left edge.
            RectF rectf = new RectF(length * 1.732f, 0.0f, targetWidth, targetHeight);
            Path path = new Path();
            path.moveTo(0, 10 + length);
            path.lineTo(1.732f * length, 10);
            path.lineTo(1.732f * length, 10 + 2 * length);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawRoundRect(rectf, 10, 10, paint);
        } else {
            // This mirrors the left case: the rectangle stops about 13.86 px short of the right
            // edge, and the arrow tip sits at (targetWidth, 18).
            RectF rectf = new RectF(0.0f, 0.0f, targetWidth - 1.732f * length, targetHeight);
            Path path = new Path();
            path.moveTo(targetWidth, 10 + length);
            path.lineTo(targetWidth - 1.732f * length, 10);
            path.lineTo(targetWidth - 1.732f * length, 10 + 2 * length);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawRoundRect(rectf, 10, 10, paint);
        }


        squaredBitmap.recycle();
        return output;
    }

    /**
     * Picasso uses this string to tell transformed results apart in its cache; the arrow side is
     * part of it.
     */
    @Override public String key() {
        return "feedback" + (isLeft ? "_left" : "_right");
    }
}
