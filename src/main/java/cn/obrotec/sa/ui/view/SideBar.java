package cn.obrotec.sa.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.service.R;

import java.util.Arrays;
import java.util.List;

/**
 * The letter index beside a list: A to Z and "#", one under the other. Touching or sliding over
 * it reports the letter under the finger and shows it large in the given TextView until release.
 */
public class SideBar extends View {

    public static final List<String> LETTERS = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#");

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /** Index of the letter being touched, -1 when none. */
    private int choose = -1;
    private Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / LETTERS.size();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.side_bar));
        paint.setTextSize(Math.min(cell * 0.7f, 14 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.size(); i++) {
            String letter = LETTERS.get(i);
            paint.setFakeBoldText(i == choose);
            canvas.drawText(letter, (getWidth() - paint.measureText(letter)) / 2, cell * i + cell * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = (int) (event.getY() / getHeight() * LETTERS.size());
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            choose = -1;
            textView.setVisibility(View.INVISIBLE);
        } else {
            setBackgroundResource(R.drawable.common_side_bar_bg);
            if (index != choose && index >= 0 && index < LETTERS.size()) {
                choose = index;
                listener.onTouchingLetterChanged(LETTERS.get(index));
                textView.setText(LETTERS.get(index));
                textView.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        return true;
    }
}
