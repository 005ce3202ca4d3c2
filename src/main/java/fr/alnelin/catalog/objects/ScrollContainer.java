/*
 * Scrolls its children vertically by the finger's moves, clamped to the lowest child's bottom;
 * moves never reach the base handler, and a release after a drag past the touch slop does not
 * either.
 */
package fr.alnelin.catalog.objects;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/**
 * Rows in a container that scrolls vertically when dragged; a tap (no drag) goes on as a
 * singleTap in content coordinates.
 */
public abstract class ScrollContainer extends AbstractContainer {

	private float lastY, downY;
	private boolean dragged;
	private final int touchSlop;

	public ScrollContainer(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Bottom of the lowest child: containers by their own y plus height, other views by their
	 * laid-out bottom.
	 */
	private int contentHeight() {
		int bottom = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childBottom = child instanceof AbstractContainer
					? (int) (((AbstractContainer) child).getYPos() + ((AbstractContainer) child).getObjectHeight())
					: child.getBottom();
			bottom = Math.max(bottom, childBottom);
		}
		return bottom;
	}

	/** Called when a drag reached the end of the rows. */
	protected void onScrolledToEnd() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragged = true;
			}
			// For example, content 1200 high in a 500-high view keeps the scroll within 0 to 700;
			// shorter content gives 0.
			int max = Math.max(0, contentHeight() - (int) getObjectHeight());
			int y = Math.max(0, Math.min(max, getScrollY() + (int) (lastY - event.getY())));
			scrollTo(0, y);
			lastY = event.getY();
			// Only when the finger is above where it pressed, so pulling down while at the end
			// does not fire it.
			if (y == max && lastY < downY) {
				onScrolledToEnd();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragged) {
				return true;
			}
			break;
		}
		super.onTouchEvent(event);
		return true;
	}
}
