/*
 * Keeps one extra header view outside the list's children, measuring and laying it out with the
 * list and drawing it over the rows. Before each draw, configureHeaderView asks the AmazingAdapter
 * for the state of the first visible row and sets headerVisible, the header's position and its
 * alpha. Nothing is pinned unless the adapter is an AmazingAdapter and setPinnedHeaderView has
 * been given a view.
 */
package net.syriren.galachaosdk.ui.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView that draws the header of the top row's section pinned over the list's top. */
public class AmazingListView extends ListView {
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		if (headerView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Shows, hides or pushes up the pinned header for the row at the top. */
	public void configureHeaderView(int position) {
		ListAdapter adapter = getAdapter();
		if (headerView == null || !(adapter instanceof AmazingAdapter))
			return;
		AmazingAdapter amazingAdapter = (AmazingAdapter) adapter;
		switch (amazingAdapter.getPinnedHeaderState(position)) {
		case AmazingAdapter.PINNED_HEADER_GONE:
			headerVisible = false;
			break;
		case AmazingAdapter.PINNED_HEADER_VISIBLE:
			amazingAdapter.configurePinnedHeader(headerView, position, 255);
			// The header is laid out again only when its top has moved, so still frames cause no
			// extra layout.
			if (headerView.getTop() != 0)
				headerView.layout(0, 0, headerWidth, headerHeight);
			headerVisible = true;
			break;
		case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			int y = headerHeight;
			int alpha = 255;
			if (firstView != null && firstView.getBottom() < headerHeight) {
				y = firstView.getBottom();
				// Example: headerHeight 40 and the first row's bottom at 20 give alpha 255*60/40/2
				// = 191, falling to 127 as the bottom reaches 0. The header is then laid out from
				// -20 to 20.
				alpha = 255 * (headerHeight + y) / headerHeight / 2;
			}
			amazingAdapter.configurePinnedHeader(headerView, position, alpha);
			if (headerView.getTop() != y - headerHeight)
				headerView.layout(0, y - headerHeight, headerWidth, y);
			headerVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Configured before the rows draw, so the header state matches this frame's scroll
		// position.
		configureHeaderView(getFirstVisiblePosition());
		super.dispatchDraw(canvas);
		// Drawn after the rows, so the header lies over them.
		if (headerVisible)
			drawChild(canvas, headerView, getDrawingTime());
	}
}
