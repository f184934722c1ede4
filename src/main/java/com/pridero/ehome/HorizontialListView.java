/*
 * Lays out adapter views in a row that scrolls sideways, keeping only the children that overlap
 * the visible width and recycling removed ones through mRemoved. Touches go to a GestureDetector,
 * which moves mNextX by the scroll distance or starts a Scroller fling. Each onLayout then clamps
 * mNextX to 0..mMaxX, drops children past either edge, fills the gaps and shifts every child by
 * the difference. mMaxX becomes known only once the last item has been added. After each layout
 * the arrow state is compared with the last one sent, and the handler is messaged when it changed.
 */
package com.pridero.ehome;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontally scrolling list. When the arrow state changes it sends the handler what 0/1 (hide/show
 * left arrow) and 2/3 (hide/show right arrow).
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private Handler mHandler;
	/**
	 * mLeftIndex is the adapter position just before the first child and mRightIndex the one just
	 * after the last child. mDisplayOffset is the x of the first child.
	 */
	private int mLeftIndex = -1, mRightIndex = 0, mDisplayOffset = 0;
	/**
	 * mMaxX stays at Integer.MAX_VALUE, so the right arrow shows, until the last item has been
	 * laid out.
	 */
	private int mCurrentX = 0, mNextX = 0, mMaxX = Integer.MAX_VALUE;
	/**
	 * -1 never equals an arrows value (0..3), so the first layout always sends both messages.
	 */
	private int mArrows = -1;
	private boolean mDataChanged = false;
	private final LinkedList<View> mRemoved = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			requestLayout();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mNextX += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The velocity is negated because a rightward fling moves the content toward the
				// start, which lowers the scroll x.
				mScroller.fling(mNextX, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Maps a child to its adapter position: with mLeftIndex 4, the third child
						// (i 2) is position 7.
						int pos = mLeftIndex + 1 + i;
						performItemClick(child, pos, mAdapter.getItemId(pos));
						break;
					}
				}
				return true;
			}
		});
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public boolean showLeftArrow() {
		return mCurrentX > 0;
	}

	public boolean showRightArrow() {
		return mAdapter != null && mAdapter.getCount() > 0 && mCurrentX < mMaxX;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset() {
		mLeftIndex = -1;
		mRightIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mArrows = -1;
		removeAllViewsInLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// When the height is not exact, position 0 is measured unconstrained to size the view's
		// height. The view goes back to mRemoved for reuse.
		if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View v = mAdapter.getView(0, mRemoved.poll(), this);
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRemoved.offer(v);
			setMeasuredDimension(getMeasuredWidth(), resolveSize(v.getMeasuredHeight(), heightSpec));
		}
	}

	/**
	 * index -1 appends at the right and 0 inserts at the left. The child is measured no larger
	 * than this view.
	 */
	private View addChild(int position, int index) {
		View child = mAdapter.getView(position, mRemoved.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		return child;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		int count = mAdapter.getCount();
		if (mDataChanged) {
			// Rebind the same range in place, so a change keeps the scroll position.
			mDataChanged = false;
			mArrows = -1;
			mMaxX = Integer.MAX_VALUE;
			for (int i = 0; i < getChildCount(); i++)
				mRemoved.offer(getChildAt(i));
			removeAllViewsInLayout();
			// Restarting the fill at mLeftIndex + 1 redraws the same first position. When the
			// shrunken adapter no longer reaches it, everything resets to the start.
			mRightIndex = mLeftIndex + 1;
			if (mRightIndex >= count) {
				reset();
			}
		}
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		// A positive dx moves children right. For example, mCurrentX 100 and mNextX 130 give dx
		// -30, shifting every child 30 pixels left.
		int dx = mCurrentX - mNextX;

		View child = getChildAt(0);
		// Adding the removed child's width to mDisplayOffset keeps the next child at the same x.
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			mRemoved.offer(child);
			removeViewInLayout(child);
			mLeftIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemoved.offer(child);
			removeViewInLayout(child);
			mRightIndex--;
			child = getChildAt(getChildCount() - 1);
		}

		int edge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mDisplayOffset;
		// When the last item is added, mMaxX becomes its right edge in scroll space minus the
		// width. With mCurrentX 0, edge 900 and width 600 that gives 300; content shorter than the
		// view gives 0.
		while (edge + dx < getWidth() && mRightIndex < count) {
			edge += addChild(mRightIndex, -1).getMeasuredWidth();
			if (mRightIndex == count - 1)
				mMaxX = Math.max(0, mCurrentX + edge - getWidth());
			mRightIndex++;
		}
		edge = getChildCount() > 0 ? getChildAt(0).getLeft() : mDisplayOffset;
		// Fills the left gap back to position 0, moving mDisplayOffset left by each added width.
		while (edge + dx > 0 && mLeftIndex >= 0) {
			int w = addChild(mLeftIndex, 0).getMeasuredWidth();
			edge -= w;
			mDisplayOffset -= w;
			mLeftIndex--;
		}

		mDisplayOffset += dx;
		int x = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mCurrentX = mNextX;

		// Bit 1 means the left arrow is shown and bit 2 the right arrow. Each change sends two
		// messages, one per arrow.
		int arrows = (showLeftArrow() ? 1 : 0) | (showRightArrow() ? 2 : 0);
		if (arrows != mArrows && mHandler != null) {
			mHandler.sendEmptyMessage((arrows & 1) != 0 ? 1 : 0);
			mHandler.sendEmptyMessage((arrows & 2) != 0 ? 3 : 2);
		}
		mArrows = arrows;
		// While a fling is running, another layout is posted so the scroll keeps advancing frame
		// by frame.
		if (!mScroller.isFinished())
			post(this::requestLayout);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even those a child already handled.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
