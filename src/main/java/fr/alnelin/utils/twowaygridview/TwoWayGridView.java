/*
 * Lays out adapter views in a horizontally scrolling grid and recycles them. mScrollOffset is the
 * one scroll state: drags, flings stepped in computeScroll, and setSelection change it. Each
 * change ends in layoutColumns, which finds the columns in sight, keeps children still in range,
 * returns the others to per-type scrap lists and fetches missing ones through obtainView. Adapter
 * and size changes set mDataChanged so that the next layout rebuilds every child.
 */
package fr.alnelin.utils.twowaygridview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import fr.alnelin.R;

import java.util.ArrayList;

/**
 * A grid that scrolls sideways: the adapter's items fill columns of numRows cells from top to
 * bottom, the columns follow each other from left to right. Only the visible columns hold views;
 * the others go back to the adapter as convertView.
 */
public class TwoWayGridView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * An adapter change only marks the data as changed and asks for layout; the children are
	 * rebuilt in the next onLayout, not here.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private int mNumRows = 1;
	private int mColumnWidth;
	private int mHorizontalSpacing;

	/** pixels scrolled from the first column */
	private int mScrollOffset;
	/** adapter position of the first child */
	private int mFirstPosition;
	private boolean mDataChanged;
	/**
	 * Holds one scrap list per adapter view type, indexed by getItemViewType, and is refilled in
	 * setAdapter so that views of one adapter never reach another.
	 */
	private final ArrayList<ArrayList<View>> mScrap = new ArrayList<ArrayList<View>>();

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mDownX;
	private float mLastX;
	private boolean mDragging;

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView, defStyle, 0);
		// A numRows below 1 is raised to 1, which keeps the divisions by mNumRows from dividing by
		// zero.
		mNumRows = Math.max(1, a.getInt(R.styleable.TwoWayGridView_numRows, 1));
		mColumnWidth = a.getDimensionPixelSize(R.styleable.TwoWayGridView_columnWidth, 0);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_horizontalSpacing, 0);
		a.recycle();
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mScrap.clear();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			for (int i = 0; i < mAdapter.getViewTypeCount(); i++) {
				mScrap.add(new ArrayList<View>());
			}
		}
		// Any running fling is stopped and the scroll returns to the first column, since the old
		// offset does not apply to the new data.
		mScroller.forceFinished(true);
		mScrollOffset = 0;
		mFirstPosition = 0;
		removeAllViewsInLayout();
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the column of this position is the first one shown. */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		// Moves to the column start: with 2 rows, 100 px columns and 10 px spacing, position 5
		// sits in column 2 and gives offset 220; layout later clamps it to maxScrollOffset.
		mScrollOffset = (position / mNumRows) * columnStride();
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	private int count() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private int columnCount() {
		// Ceiling division: 7 items on 3 rows give 3 columns, the last holding one item.
		return (count() + mNumRows - 1) / mNumRows;
	}

	/** the column width asked, or by default the cells are as wide as they are high */
	private int columnWidth() {
		if (mColumnWidth > 0) {
			return mColumnWidth;
		}
		int rowHeight = rowHeight();
		// Before any height is known the column takes the whole inner width; an inner height of
		// 300 on 2 rows gives square 150 px cells.
		return rowHeight > 0 ? rowHeight : getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int columnStride() {
		return columnWidth() + mHorizontalSpacing;
	}

	private int rowHeight() {
		int space = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, space / mNumRows);
	}

	private int maxScrollOffset() {
		int columns = columnCount();
		if (columns == 0) {
			return 0;
		}
		// Spacing falls only between columns: 3 columns of 150 with 10 spacing give 470, and a 400
		// px inner width then allows a scroll of 70.
		int content = columns * columnWidth() + (columns - 1) * mHorizontalSpacing;
		return Math.max(0, content - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int columns = columnCount();

		// Without an exact height, the first adapter item is measured once with no height limit,
		// and its height is taken for every row.
		if (heightMode != MeasureSpec.EXACTLY && columns > 0) {
			// as high as the first item asks for, on each row
			int childWidth = mColumnWidth > 0 ? MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			View child = obtainView(0);
			child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The measured view goes straight into scrap, so the next layout reuses it instead of
			// asking the adapter for a new one.
			recycle(child, 0);
			int wanted = getPaddingTop() + getPaddingBottom() + mNumRows * child.getMeasuredHeight();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
		}
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = getPaddingLeft() + getPaddingRight()
					+ Math.max(0, columns * mColumnWidth + (columns - 1) * mHorizontalSpacing);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDataChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutColumns(mDataChanged);
		mDataChanged = false;
	}

	/**
	 * Keeps the children of the columns in sight (all new ones when rebuild), hands back the
	 * others, then places each one.
	 */
	private void layoutColumns(boolean rebuild) {
		int count = count();
		// With no items or no width yet, every child goes back to scrap and none is shown.
		if (count == 0 || getWidth() == 0) {
			for (int i = 0; i < getChildCount(); i++) {
				recycle(getChildAt(i), mFirstPosition + i);
			}
			removeAllViewsInLayout();
			mFirstPosition = 0;
			return;
		}
		mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));

		int stride = columnStride();
		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int firstColumn = stride > 0 ? mScrollOffset / stride : 0;
		// lastColumn holds the last visible pixel: offset 220, inner width 400 and stride 110 put
		// columns 2 to 5 in sight.
		int lastColumn = stride > 0 ? (mScrollOffset + visibleWidth - 1) / stride : columnCount() - 1;
		lastColumn = Math.min(lastColumn, columnCount() - 1);
		int firstPosition = firstColumn * mNumRows;
		int lastPosition = Math.min(count - 1, (lastColumn + 1) * mNumRows - 1);

		SparseArray<View> kept = new SparseArray<View>();
		ArrayList<View> scrapped = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			int position = mFirstPosition + i;
			View child = getChildAt(i);
			// A child's position is mFirstPosition plus its index; it is kept only when that
			// position is still in sight and no rebuild was asked for.
			if (!rebuild && position >= firstPosition && position <= lastPosition) {
				kept.put(position, child);
			} else {
				scrapped.add(child);
				recycle(child, position);
			}
		}
		// Children are detached, not removed, so kept ones can be attached back in position order,
		// keeping child index equal to position minus mFirstPosition; only scrapped ones are
		// removed for good.
		detachAllViewsFromParent();
		for (View child : scrapped) {
			removeDetachedView(child, false);
		}

		int columnWidth = columnWidth();
		int rowHeight = rowHeight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
		for (int position = firstPosition; position <= lastPosition; position++) {
			View child = kept.get(position);
			if (child != null) {
				attachViewToParent(child, -1, child.getLayoutParams());
			} else {
				child = obtainView(position);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
				}
				addViewInLayout(child, -1, params, true);
			}
			child.measure(childWidthSpec, childHeightSpec);
			int column = position / mNumRows;
			int row = position % mNumRows;
			// The left edge shifts by the scroll offset: column 3, stride 110, offset 220 and no
			// padding give left 110.
			int left = getPaddingLeft() + column * stride - mScrollOffset;
			int top = getPaddingTop() + row * rowHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// Updated only after the loops, because the loop above used the old value to map children
		// to positions.
		mFirstPosition = firstPosition;
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private View obtainView(int position) {
		View convertView = null;
		if (mAdapter.getViewTypeCount() > 0) {
			int type = mAdapter.getItemViewType(position);
			if (type >= 0 && type < mScrap.size() && !mScrap.get(type).isEmpty()) {
				ArrayList<View> views = mScrap.get(type);
				// Takes the last scrapped view of the item's own type, so getView gets a
				// convertView only of the type it asked for.
				convertView = views.remove(views.size() - 1);
			}
		}
		return mAdapter.getView(position, convertView, this);
	}

	private void recycle(View child, int position) {
		// A position past the end, after the data shrank, has no valid view type, so its view is
		// not kept as scrap.
		if (position >= count()) {
			return;
		}
		int type = mAdapter.getItemViewType(position);
		if (type >= 0 && type < mScrap.size()) {
			mScrap.get(type).add(child);
		}
	}

	private void scrollToOffset(int offset) {
		int clamped = Math.max(0, Math.min(offset, maxScrollOffset()));
		// Layout runs without a rebuild, and only when the clamped offset really moved, so a drag
		// against either end changes nothing.
		if (clamped != mScrollOffset) {
			mScrollOffset = clamped;
			layoutColumns(false);
		}
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each frame moves to the scroller's x and asks for another frame;
		// once computeScrollOffset returns false the frames stop.
		if (mScroller.computeScrollOffset()) {
			scrollToOffset(mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return direction < 0 ? mScrollOffset > 0 : mScrollOffset < maxScrollOffset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			dragPastSlop(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Events are taken from the children only once a drag has begun, so taps still reach the
		// item views.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (count() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			dragPastSlop(ev);
			if (mDragging) {
				// A finger moving left raises the offset: going from x 300 to x 280 scrolls 20 px
				// further.
				scrollToOffset(mScrollOffset + (int) (mLastX - ev.getX()));
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinimumVelocity) {
					// The velocity is negated because a leftward swipe has negative x speed yet
					// must raise the offset; the fling stays between 0 and maxScrollOffset.
					mScroller.fling(mScrollOffset, 0, -velocity, 0, 0, maxScrollOffset(), 0, 0);
					postInvalidateOnAnimation();
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	/** A touch during a fling stops it and keeps the scroll. */
	private void touchDown(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		// A down that lands on a running fling counts as a drag at once, so interception takes the
		// gesture from the children.
		mDragging = !mScroller.isFinished();
		mScroller.forceFinished(true);
	}

	/** A move past the touch slop starts a drag, which the parents leave to this grid. */
	private void dragPastSlop(MotionEvent ev) {
		if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
			mLastX = ev.getX();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			// The tracker is handed back at the end of each gesture and obtained anew on the next.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
