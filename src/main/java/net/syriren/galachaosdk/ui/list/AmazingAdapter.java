/*
 * Wraps each row made by getAmazingView with its section-header binding, and tells AmazingListView
 * how the pinned header should look for a given top row. Both rely on the subclass's
 * SectionIndexer methods, and a -1 from getPositionForSection is treated as no next section.
 */
package net.syriren.galachaosdk.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * An adapter of rows in sections: each row is made by getAmazingView and shows its section's
 * header when it is the first row of the section. AmazingListView pins the header of the top row.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/** Whether the pinned header shows for the top row, or is pushed up by the next section's. */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || getCount() == 0)
			return PINNED_HEADER_GONE;
		// Example: with sections starting at rows 0 and 5, row 4 sees the next section at 5, so
		// its header is pushed up; for row 3 the header stays visible.
		int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1)
			return PINNED_HEADER_PUSHED_UP;
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}
}
