/*
 * A touch-driven vertical number wheel that draws adapter items around the selected index, with an
 * optional label beside them. A GestureDetector turns drags straight into scrollBy calls, while
 * flings run a Scroller that the step runnable advances one frame at a time. scrollBy keeps a
 * pixel offset, turns each whole item height into an index change through setCurrentItem, and
 * stops at the ends unless the wheel is cyclic. When a fling ends or the finger lifts, justify
 * rolls the offset to the nearest item with a second scroller run, then clears the offset and
 * tells scroll listeners the scroll is over. onDraw draws the items shifted by the offset, fading
 * them with distance from the centre.
 */
package com.pridero.ehome.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items with an optional label beside the selected one. A wheel
 * without an adapter shows only its label.
 */
public class WheelView extends View {
	/**
	 * Sets the measured height: five item heights.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Duration in milliseconds of the roll that snaps onto an item.
	 */
	private static final int JUSTIFY_MS = 400;

	private NumericWheelAdapter adapter;
	/**
	 * Index into the adapter, kept within 0..count-1 by setCurrentItem.
	 */
	private int currentItem;
	private boolean cyclic;
	private String label;
	// Pixel shift of the drawn items; positive moves them down, towards the previous item.
	private int offset;
	/**
	 * Scroller Y already applied, so each frame passes only the change to scrollBy; it is reset to
	 * 0 before every fling or roll, since both start at 0.
	 */
	private int lastY;
	/**
	 * Makes the start and finish notices fire once per gesture, not once per event.
	 */
	private boolean scrolling;
	/**
	 * True while the scroller runs the snap roll rather than a fling; step uses it to choose what
	 * follows when the scroller stops.
	 */
	private boolean justifying;
	private Scroller scroller;
	private final GestureDetector detector;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint();
	private final int itemHeight;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/**
	 * One animation frame: advance the scroller, apply the distance moved, then schedule the next
	 * frame, snap after a fling, or finish after a snap.
	 */
	private final Runnable step = new Runnable() {
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			scrollBy(y - lastY);
			lastY = y;
			if (more && !scroller.isFinished()) {
				postDelayed(this, 16); // one frame, so the scroller's time moves on
			} else if (!justifying) {
				justify();
			} else {
				justifying = false;
				// The wheel rests exactly on currentItem, whatever pixels the roll left.
				offset = 0;
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		barPaint.setColor(0x3033B5E5);
		// The text size is the floor where a host reports no font spacing.
		itemHeight = (int) (Math.max(paint.getFontSpacing(), paint.getTextSize()) * 1.6f);
		// A white background is set only when the attributes gave none.
		if (getBackground() == null)
			setBackgroundColor(0xFFFFFFFF);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling or snap already running, so the finger takes over;
				// returning true lets the detector deliver the later scroll and fling events.
				scroller.forceFinished(true);
				removeCallbacks(step);
				justifying = false;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				startScrolling();
				// dy is the distance since the previous event and is positive when the finger
				// moves up; negating it makes the items follow the finger.
				scrollBy((int) -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				startScrolling();
				lastY = 0;
				// The bounds are wide enough never to stop the fling; scrollBy enforces the
				// wheel's own ends.
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				post(step);
				return true;
			}
		});
	}

	/**
	 * Resets the selection without notifying change listeners; layout is requested because the
	 * width depends on the adapter's item length.
	 */
	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		// The running scroller is stopped before it is replaced, so no frame keeps reading a
		// scroller that is no longer in use.
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** The selected index as text. */
	public String getCurrentItem() {
		// This is the index, not the item text: an adapter starting at 1 shows "1" at index 0, but
		// this returns "0".
		return String.valueOf(currentItem);
	}

	/** The selected index. */
	public int getCurrentItems() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (cyclic)
			index = (index % count + count) % count;
		if (index < 0 || index >= count)
			return;
		// Every call, even one that keeps the same index, drops the partial scroll; scrollBy saves
		// and restores it around this call.
		offset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners)
				l.onChanged(this, old, index);
		}
		invalidate();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners)
				l.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners)
				l.onScrollingFinished(this);
		}
		invalidate();
	}

	private void scrollBy(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		offset += delta;
		// Integer division truncates towards zero, so offset stays within one item height of zero;
		// with 80 px items, an offset of 170 gives 2 steps and leaves 10.
		int steps = offset / itemHeight;
		int pos = currentItem - steps;
		if (cyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}
		offset -= steps * itemHeight;
		// Prevents pulling past the first item downward or past the last item upward.
		if (!cyclic && (pos == 0 && offset > 0 || pos == count - 1 && offset < 0))
			offset = 0;
		if (pos != currentItem) {
			// setCurrentItem zeroes offset, so the remainder within the item is kept here and put
			// back.
			int keep = offset;
			setCurrentItem(pos);
			offset = keep;
		}
		invalidate();
	}

	// Rolls to the nearest item, then reports the end of the scroll.
	private void justify() {
		// Drops any queued frame, so only one step chain drives the scroller.
		removeCallbacks(step);
		if (offset == 0) {
			finishScrolling();
			return;
		}
		// With 80 px items, an offset of 50 rolls on to 80, and scrollBy then steps to the
		// previous item; an offset of 30 rolls back to 0.
		int target = Math.abs(offset) > itemHeight / 2 ? (offset > 0 ? itemHeight : -itemHeight) : 0;
		justifying = true;
		lastY = 0;
		// The scroller travels target - offset; step feeds that distance to scrollBy frame by
		// frame.
		scroller.startScroll(0, 0, 0, target - offset, JUSTIFY_MS);
		post(step);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no adapter, the wheel does not react to touch.
		if (adapter == null)
			return super.onTouchEvent(event);
		int action = event.getActionMasked();
		// On a lift that ends in a fling, the detector reports it handled and the fling's own
		// frames snap at the end; any other lift or cancel snaps here.
		if (!detector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
			justify();
		return true;
	}

	private float itemsWidth() {
		// Item width is the width of "0" times the adapter's widest item; for example, 2
		// characters for items formatted with "%02d".
		return adapter == null ? 0 : paint.measureText("0") * adapter.getMaximumLength();
	}

	private float labelWidth() {
		return label == null ? 0 : paint.measureText(label);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int gap = itemHeight / 2;
		// Items and label plus three gaps of half an item height; onDraw uses one gap between them
		// and leaves the rest as margin.
		int width = (int) (itemsWidth() + labelWidth()) + 3 * gap;
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		// Distance from a text line's centre to its baseline, so that text is centred on each
		// row's y.
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		// The gap between items and label appears only when both are present.
		float gap = label != null && adapter != null ? itemHeight / 2 : 0;
		// Centres the block of items, gap and label across the view.
		float left = (getWidth() - itemsWidth() - gap - labelWidth()) / 2;
		if (adapter != null && adapter.getItemsCount() > 0) {
			canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, barPaint);
			int count = adapter.getItemsCount();
			// Three items on each side, one more than the two visible, so items sliding in at the
			// edges are already drawn.
			int half = VISIBLE_ITEMS / 2 + 1;
			for (int i = -half; i <= half; i++) {
				int index = currentItem + i;
				if (cyclic)
					index = (index % count + count) % count;
				else if (index < 0 || index >= count)
					continue;
				float y = centerY + i * itemHeight + offset;
				// Fade is 0 at the centre and reaches 1 at 2.5 item heights away; alpha goes from
				// 255 at the centre down to 51 at that distance.
				float fade = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half - 0.5f)));
				// setColor also sets alpha, so the colour is set first and the fade is applied
				// after it.
				paint.setColor(0xFF111111);
				paint.setAlpha((int) (255 * (1f - 0.8f * fade)));
				canvas.drawText(adapter.getItem(index), left + itemsWidth() / 2, y + baseline, paint);
			}
		}
		if (label != null) {
			// Restores full opacity, which the last faded item would otherwise leave on the label.
			paint.setColor(0xFF111111);
			canvas.drawText(label, left + itemsWidth() + gap + labelWidth() / 2, centerY + baseline, paint);
		}
	}
}
