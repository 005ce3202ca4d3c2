/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager registers the strip's PageListener on
 * the pager and builds one tab per adapter page through notifyDataSetChanged, so it must run
 * before any other use, since every later step reads the pager. A tab's click only moves the
 * pager; the pager's callbacks then update currentPosition and currentPositionOffset, which onDraw
 * reads to place the underline and updateTabStates reads to mark the selected tab. Each callback
 * is passed on to the delegate listener after the strip has handled it.
 */
package fr.alnelin.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.alnelin.R;
import fr.volleycache.VolleySingleton;

/**
 * A row of tabs above a ViewPager, one per page: a tap on a tab shows its page, and a line under
 * the tabs follows the page shown. When the pager's adapter is an IconAndTextTabProvider, each tab
 * shows the image at getPageResourcesImage (loaded through VolleySingleton) above
 * getPageResourcesText; otherwise it shows the page title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Implemented by a pager adapter whose tabs show an image (its URL) and a text.
	 */
	public interface IconAndTextTabProvider {
		/**
		 * Returns the image URL for the tab at that position; a null or empty URL leaves the tab's
		 * icon slot blank.
		 */
		String getPageResourcesImage(int position);

		/**
		 * Text shown under the icon of the tab at that position.
		 */
		String getPageResourcesText(int position);
	}

	/**
	 * Holds one child view per adapter page, in page order, so a child's index is its page
	 * position.
	 */
	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	/**
	 * Pixel sizes computed once from dp in the constructor, so they follow the screen density.
	 */
	private final int indicatorHeight;
	private final int tabPadding;
	private final int iconSize;

	/**
	 * Set by setViewPager; notifyDataSetChanged and the tab clicks read it.
	 */
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private final PageListener pageListener = new PageListener();

	/**
	 * The page at the left of the current scroll and the fraction, from 0 to 1, scrolled towards
	 * the next page, as the pager reports them; onDraw uses both to place the indicator.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Fill viewport stretches tabsContainer to the strip's width when the tabs are narrower,
		// so the weights set in addTab can share out the extra room; setWillNotDraw(false) is
		// needed because a ViewGroup skips onDraw by default, and the indicator is drawn there.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);

		indicatorHeight = dp(3);
		tabPadding = dp(12);
		iconSize = dp(32);
		indicatorPaint.setColor(ContextCompat.getColor(context, R.color.app_theme_complementary));

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager has no adapter");
		}
		// The caller's listener is held by the strip rather than added to the pager, so the strip
		// always updates before the caller hears of a change.
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	/**
	 * The listener is told of every page change of the pager, after the strip has followed it.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Builds the tabs again from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		// Old tabs are removed first, so calling this again after the adapter's count changes does
		// not duplicate tabs.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			// The adapter is the same for every page, so all tabs take the same form.
			if (adapter instanceof IconAndTextTabProvider) {
				IconAndTextTabProvider provider = (IconAndTextTabProvider) adapter;
				tab = iconAndTextTab(provider.getPageResourcesImage(i), provider.getPageResourcesText(i));
			} else {
				tab = textTab(adapter.getPageTitle(i));
			}
			addTab(i, tab);
		}

		// Starts the indicator under the pager's current page, with no offset, until the next
		// scroll callback.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabStates();
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		// The click only moves the pager; selection state and scrolling follow from the pager's
		// onPageSelected callback.
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		// Width wraps content, and weight 1 gives each tab an equal share of any room left: 60 px
		// spare over three tabs adds 20 px to each.
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
	}

	private TextView textTab(CharSequence title) {
		TextView text = new TextView(getContext());
		text.setText(title);
		text.setGravity(Gravity.CENTER);
		text.setSingleLine();
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		return text;
	}

	private LinearLayout iconAndTextTab(String imageUrl, String title) {
		LinearLayout tab = new LinearLayout(getContext());
		tab.setOrientation(LinearLayout.VERTICAL);
		tab.setGravity(Gravity.CENTER);

		ImageView icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		tab.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		// Without a URL no request is made, and the icon keeps its empty iconSize slot so icon
		// tabs stay aligned.
		if (imageUrl != null && !"".equals(imageUrl)) {
			// Volley's listener shows the first drawable while the image loads and the second if
			// loading fails.
			VolleySingleton.getInstance(getContext()).getImageLoader().get(imageUrl, ImageLoader.getImageListener(
					icon,
					R.drawable.image_holder_loanding,
					R.drawable.image_holder));
		}

		tab.addView(textTab(title), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return tab;
	}

	private void updateTabStates() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			// Only the current tab is selected and fully opaque; the others are drawn at 60%
			// alpha.
			tab.setSelected(i == currentPosition);
			tab.setAlpha(i == currentPosition ? 1f : 0.6f);
		}
	}

	private void scrollToTab(int position) {
		View tab = tabsContainer.getChildAt(position);
		// A tab at left 300 px, 100 px wide, in a 400 px strip gives a scroll of 300 - 150 = 150,
		// putting the tab's centre at 350, the middle of the visible part; a null tab means the
		// position is past the last tab.
		if (tab != null) {
			// keeps the selected tab in the middle of the strip when the tabs are wider than it
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a tab at currentPosition, as before any tab is built, there is nothing to
		// underline.
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Between pages the indicator's edges slide linearly towards the next tab's: with tab 0 at
		// 0–100, tab 1 at 100–250 and an offset of 0.5, it spans 50–175. On the last tab there is
		// no next one, so it stays put.
		if (next != null && currentPositionOffset > 0f) {
			left += (next.getLeft() - left) * currentPositionOffset;
			right += (next.getRight() - right) * currentPositionOffset;
		}
		int height = getHeight();
		// Drawn along the bottom edge, indicatorHeight pixels high.
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private int dp(int value) {
		// applyDimension returns a float and the cast truncates: at density 1.5, dp(3) is 4.5,
		// which gives 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// While scrolling only the indicator moves; the tab states wait for onPageSelected.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A selection clears the offset, marks the tab, centres it and redraws the indicator
			// before the delegate is told.
			currentPosition = position;
			currentPositionOffset = 0f;
			updateTabStates();
			scrollToTab(position);
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Scroll states are only forwarded; the strip itself ignores them.
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
