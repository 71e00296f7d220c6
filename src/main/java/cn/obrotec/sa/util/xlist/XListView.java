/*
 * A ListView that turns a downward drag at the top into a growing header and an upward drag at the
 * bottom into a growing footer margin, and turns their release into onRefresh or onLoadMore calls
 * on an IXListViewListener. onTouchEvent measures the raw Y change between move events and applies
 * it, divided by PULL_RATIO, to the header container's layout height or to the footer content's
 * bottom margin. On release it decides whether to call the listener, then starts the one shared
 * Scroller, and computeScroll feeds its current Y back into whichever of the two scrollingHeader
 * names. The refreshing and loading flags block repeat calls until the caller ends them with
 * stopRefresh or stopLoadMore.
 */
package cn.obrotec.sa.util.xlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.obrotec.sa.service.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with pull-down-to-refresh and pull-up (or tap) to load more. The header is always
 * list position 0 and the footer follows the items. Item clicks are reported with the item's index,
 * not counting the header, and taps on the header or footer are not reported.
 */
@SuppressLint("SimpleDateFormat")
public class XListView extends ListView {

    /**
     * Callbacks of a pull: onRefresh when the header is released taller than its content,
     * onLoadMore when the footer is released past PULL_LOAD_DELTA or tapped. Both are called
     * directly on the listener field, so set it with setXListViewListener before a pull can
     * happen; refresh is enabled from construction.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Finger travel per pixel of header or footer growth. */
    private static final float PULL_RATIO = 1.8f;
    /** How far the footer must be pulled up to load more. */
    private static final int PULL_LOAD_DELTA = 50;
    /**
     * Length of the spring-back animation in milliseconds, as passed to Scroller.startScroll.
     */
    private static final int SCROLL_DURATION = 400;

    /**
     * States shared by header and footer: READY means a release now would start a refresh or load,
     * LOADING means the listener has been called and the caller has not yet stopped it.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private IXListViewListener listener;

    /** The header's container, whose height is the pulled-out part, and its content. */
    private View headerContainer;
    private View headerContent;
    private View headerArrow;
    private View headerProgress;
    private TextView headerHint;
    private TextView headerTime;

    private View footerView;
    private View footerContent;
    private View footerProgress;
    private TextView footerHint;

    /**
     * Refresh is on by default, but loading more is off, so the footer content stays hidden until
     * setPullLoadEnable(true).
     */
    private boolean enableRefresh = true;
    private boolean enableLoad;
    /**
     * Set when the listener is called and cleared only by stopRefresh and stopLoadMore (loading
     * also by setPullLoadEnable), so a second pull cannot fire while one is running.
     */
    private boolean refreshing;
    private boolean loading;
    private boolean footerAdded;

    /**
     * -1 marks that no gesture is being tracked; it is reset at the end of every gesture.
     */
    private float lastY = -1;
    private Scroller scroller;
    /**
     * The header and footer share one Scroller; this flag tells computeScroll whether its Y is a
     * header height (true) or a footer margin (false).
     */
    private boolean scrollingHeader;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout header = new LinearLayout(context);
        headerContainer = inflater.inflate(R.layout.common_xlistview_header, null);
        // The header row is a wrapper holding the container at height 0, so the header takes no
        // space until a pull sets a height on the container's layout params.
        header.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerContent = headerContainer.findViewById(R.id.xlistview_header_content);
        headerArrow = headerContainer.findViewById(R.id.xlistview_header_arrow);
        headerProgress = headerContainer.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) headerContainer.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerContainer.findViewById(R.id.xlistview_header_time);
        // The time line shows the creation time until the first stopRefresh replaces it.
        headerTime.setText(now());
        addHeaderView(header);

        footerView = inflater.inflate(R.layout.common_xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        // GONE rather than INVISIBLE, so the footer row takes no height while loading more is
        // disabled.
        footerContent.setVisibility(View.GONE);
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap loads more just like a pull; startLoadMore ignores it when loading is
                // disabled or already running.
                startLoadMore();
            }
        });
    }

    private static String now() {
        // Month-day hour:minute in the device's default time zone, shown as the time of the last
        // update.
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes in once, as the last row
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        // The footer has to be added before the adapter is set: the check keeps a second
        // setAdapter from adding it twice.
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener l) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header row, so one is subtracted for it. With one header,
                // three items and the footer (count 5): position 1 gives index 0, position 0 gives
                // -1, position 4 gives 3, which is not below 5 - 1 - 1 = 3; those two are dropped.
                int index = position - getHeaderViewsCount();
                if (index >= 0 && index < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                    l.onItemClick(parent, view, index, id);
                }
            }
        });
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        enableRefresh = enable;
        // INVISIBLE keeps the content's height in the layout, while the pull branch of
        // onTouchEvent is skipped once refresh is disabled.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enableLoad = enable;
        // Enabling or disabling forgets any load in progress and puts the footer back to its
        // normal text, so a stale LOADING footer cannot survive the switch.
        loading = false;
        setFooterState(STATE_NORMAL);
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Ends a refresh: the header slides back and shows the current time as the last update. */
    public void stopRefresh() {
        // The time is updated on every call, even when no refresh was running.
        headerTime.setText(now());
        if (refreshing) {
            refreshing = false;
            setHeaderState(STATE_NORMAL);
            // refreshing is already false here, so resetHeaderHeight animates the header down to
            // 0.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    private void setHeaderState(int state) {
        // The arrow shows except while loading, when the progress bar takes its place; in READY it
        // is turned 180 degrees to show that a release will refresh.
        headerArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        headerArrow.setRotation(state == STATE_READY ? 180 : 0);
        headerHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
                : state == STATE_LOADING ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
    }

    private void setFooterState(int state) {
        // LOADING hides the hint and shows the progress bar; the hint text is the ready text only
        // in READY, otherwise the normal text.
        footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }

    private int getHeaderHeight() {
        // The height is read from the layout params, not the measured height, so it returns the
        // value last set here even before layout has run.
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Clamped at 0, so dragging back past the closed header leaves it closed rather than
        // giving it a negative height.
        headerContainer.getLayoutParams().height = Math.max(height, 0);
        headerContainer.requestLayout();
    }

    private int getFooterMargin() {
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin = Math.max(margin, 0);
        footerContent.requestLayout();
    }

    private void resetHeaderHeight() {
        int height = getHeaderHeight();
        // While refreshing, the header settles at its content height so the loading row stays
        // visible; otherwise it closes. Example: height 240, content 120, refreshing: the scroll
        // runs from 240 by -120 over 400 ms.
        int target = refreshing ? headerContent.getHeight() : 0;
        if (height != target) {
            scrollingHeader = true;
            scroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);
            invalidate();
        }
    }

    private void resetFooterMargin() {
        int margin = getFooterMargin();
        // Only an open footer is animated, back to a margin of 0; the Scroller's Y carries the
        // margin.
        if (margin > 0) {
            scrollingHeader = false;
            scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        // The guard keeps a tap and a pull, or two pulls, from calling onLoadMore twice for one
        // load.
        if (enableLoad && !loading) {
            loading = true;
            setFooterState(STATE_LOADING);
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no ACTION_DOWN was seen since the last reset, this event's own position becomes the
        // start, so the first move gives dy 0 instead of a jump from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved down since the last event.
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header follows the finger only while the list shows its first row and the
                // header is already open or the finger moves down, so an upward drag first closes
                // an open header. With PULL_RATIO 1.8, 90 px of finger travel adds 50 px of
                // height.
                if (enableRefresh && !refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + dy / PULL_RATIO));
                    setHeaderState(getHeaderHeight() > headerContent.getHeight() ? STATE_READY : STATE_NORMAL);
                    // Keeps the list pinned at the header while the header's height changes.
                    setSelection(0);
                } else if (enableLoad && !loading && getLastVisiblePosition() == getCount() - 1
                        && (getFooterMargin() > 0 || dy < 0)) {
                    // Moving up (negative dy) grows the margin: dy -90 adds 50 px; above
                    // PULL_LOAD_DELTA (50) the footer shows READY.
                    setFooterMargin((int) (getFooterMargin() - dy / PULL_RATIO));
                    setFooterState(getFooterMargin() > PULL_LOAD_DELTA ? STATE_READY : STATE_NORMAL);
                }
                break;
            default:
                // Every other action code, including up and cancel, ends the gesture.
                lastY = -1;
                if (getHeaderHeight() > 0) {
                    // A refresh starts only when the header is released taller than its content;
                    // resetHeaderHeight then settles it at content height, or closes it when no
                    // refresh started.
                    if (enableRefresh && !refreshing && getHeaderHeight() > headerContent.getHeight()) {
                        refreshing = true;
                        setHeaderState(STATE_LOADING);
                        listener.onRefresh();
                    }
                    resetHeaderHeight();
                } else if (getFooterMargin() > 0) {
                    // Past 50 px the release loads more; either way the margin animates back to 0,
                    // and the LOADING footer stays until stopLoadMore.
                    if (getFooterMargin() > PULL_LOAD_DELTA) {
                        startLoadMore();
                    } else {
                        setFooterState(STATE_NORMAL);
                    }
                    resetFooterMargin();
                }
                break;
        }
        // The event always reaches ListView too, so normal scrolling and item clicks keep working
        // during a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; each frame writes the current Y
        // to the header or footer and posts another redraw, which calls computeScroll again until
        // the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollingHeader) {
                setHeaderHeight(scroller.getCurrY());
            } else {
                setFooterMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }
}
