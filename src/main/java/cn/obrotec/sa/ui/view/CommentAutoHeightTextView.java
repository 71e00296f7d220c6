package cn.obrotec.sa.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import cn.obrotec.sa.App;

/**
 * A reply's text in the nested comment list. The list adds up its rows' heights with measure(0, 0),
 * which gives a plain TextView one unwrapped line; this view then wraps its text at the width the
 * row leaves it (the screen less the avatar and margins) and reports that height.
 */
public class CommentAutoHeightTextView extends TextView {

    /** Room the row takes beside the text: date column, avatar and margins. */
    private static final int ROW_OFFSET_DP = 120;

    public CommentAutoHeightTextView(Context context) {
        super(context);
    }

    public CommentAutoHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentAutoHeightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int width = App.getApp().screenWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    ROW_OFFSET_DP, getResources().getDisplayMetrics());
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
