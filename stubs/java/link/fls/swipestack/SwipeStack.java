// Stand-in for SwipeStack (link.fls.swipestack, not served here), by the obfuscated names the app
// calls: a small working card stack. It shows up to three cards from its adapter, the top one
// drawn last; dragging the top card moves it (progress -1..1 to listener b), and releasing it past
// a third of the width swipes it away: to the right calls a.Z (like), to the left a.aa (dislike),
// and a.eb when no card is left. mf()/mg() swipe the top card right/left, mh() resets the stack to
// the adapter's first item.
package link.fls.swipestack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

public class SwipeStack extends ViewGroup {

    /** SwipeStackListener. */
    public interface a {
        /** onViewSwipedToRight. */
        void Z(int position);

        /** onViewSwipedToLeft. */
        void aa(int position);

        /** onStackEmpty. */
        void eb();
    }

    /** SwipeProgressListener. */
    public interface b {
        /** onSwipeStart. */
        void ab(int position);

        /** onSwipeProgress: below 0 towards the left, above 0 towards the right. */
        void b(int position, float progress);

        /** onSwipeEnd. */
        void ac(int position);
    }

    private static final int NUMBER_OF_CARDS = 3;
    private static final float SWIPE_THRESHOLD = 1f / 3f;

    private Adapter adapter;
    private a listener;
    private b progressListener;
    private int topPosition;
    private float downX;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStack();
        }

        @Override
        public void onInvalidated() {
            fillStack();
        }
    };

    public SwipeStack(Context context) {
        this(context, null);
    }

    public SwipeStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute set goes only to ViewGroup. The library's own XML attributes, such as stack
     * size and rotation, have no effect in this stub, which always keeps up to three cards.
     */
    public SwipeStack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        topPosition = 0;
        fillStack();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setListener(a listener) {
        this.listener = listener;
    }

    public void setSwipeProgressListener(b listener) {
        this.progressListener = listener;
    }

    /** The top card, or null when the stack is empty. */
    public View getTopView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /** The adapter position of the top card. */
    public int getCurrentPosition() {
        return topPosition;
    }

    /** swipeTopViewToRight. */
    public void mf() {
        swipeTop(true);
    }

    /** swipeTopViewToLeft. */
    public void mg() {
        swipeTop(false);
    }

    /** resetStack. */
    public void mh() {
        topPosition = 0;
        fillStack();
    }

    private void fillStack() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int last = Math.min(adapter.getCount(), topPosition + NUMBER_OF_CARDS) - 1;
        for (int position = last; position >= topPosition; position--) {
            View card = adapter.getView(position, null, this);
            int depth = position - topPosition;
            float scale = 1f - 0.04f * depth;
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationY(depth * 8 * getResources().getDisplayMetrics().density);
            addView(card);
        }
    }

    private void swipeTop(boolean toRight) {
        if (adapter == null || getTopView() == null) {
            return;
        }
        int position = topPosition;
        topPosition++;
        // The card is dropped and the stack rebuilt at once, with no fly-out animation. The
        // library animates the card off screen.
        fillStack();
        if (listener != null) {
            if (toRight) {
                listener.Z(position);
            } else {
                listener.aa(position);
            }
            if (topPosition >= adapter.getCount()) {
                listener.eb();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
        int childHeight = Math.max(height - getPaddingTop() - getPaddingBottom(), 0);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (getTopView() != null && Math.abs(event.getX() - downX) > touchSlop
                        && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
                    startDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = getTopView();
        if (top == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDrag();
                }
                float dx = event.getX() - downX;
                top.setTranslationX(dx);
                top.setRotation(20f * dx / Math.max(getWidth(), 1));
                if (progressListener != null) {
                    progressListener.b(topPosition, Math.max(-1f, Math.min(1f, dx / Math.max(getWidth(), 1))));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = event.getX() - downX;
                boolean wasDragging = dragging;
                dragging = false;
                if (wasDragging && progressListener != null) {
                    progressListener.ac(topPosition);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(moved) > getWidth() * SWIPE_THRESHOLD) {
                    swipeTop(moved > 0);
                } else {
                    // The card snaps back at once, whereas the library animates it back to its
                    // place.
                    top.setTranslationX(0);
                    top.setRotation(0);
                    if (wasDragging && progressListener != null) {
                        progressListener.b(topPosition, 0f);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (progressListener != null) {
            progressListener.ab(topPosition);
        }
    }
}
