/*
 * Joins adapters and single views, in the order they were added, into one list. piece() maps a
 * list position to a piece and leaves the position inside it in the shared field local. getItem,
 * getView and isEnabled read local right after calling piece(). A single view counts as one
 * disabled row.
 */
package com.lanleto.tms.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list out of a sequence of pieces: adapters, and single views (headers, not clickable).
 */
public class MergeAdapter extends BaseAdapter {
	private final ArrayList<Object> pieces = new ArrayList<Object>();

	// Position inside the piece last found by piece()
	private int local;

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
	}

	public void addView(View view) {
		pieces.add(view);
	}

	private static int size(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}

	/**
	 * Example: with pieces [view, adapter of 3], position 2 skips the view (2 - 1 = 1) and returns
	 * the adapter with local 1. A position past the end gives null.
	 */
	private Object piece(int position) {
		for (Object piece : pieces) {
			if (position < size(piece)) {
				local = position;
				return piece;
			}
			position -= size(piece);
		}
		return null;
	}

	public int getCount() {
		int count = 0;
		for (Object piece : pieces) count += size(piece);
		return count;
	}

	public Object getItem(int position) {
		Object piece = piece(position);
		return piece instanceof View ? piece : ((ListAdapter) piece).getItem(local);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object piece = piece(position);
		return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(local, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1, so the count is still at least one when only views were added, which
		// ListView requires.
		int count = 1;
		for (Object piece : pieces) if (piece instanceof ListAdapter) count += ((ListAdapter) piece).getViewTypeCount();
		return count;
	}

	/** Views are never recycled; an adapter's types follow those of the adapters before it. */
	@Override
	public int getItemViewType(int position) {
		int base = 0;
		for (Object piece : pieces) {
			if (position < size(piece)) {
				if (piece instanceof View) return IGNORE_ITEM_VIEW_TYPE;
				int type = ((ListAdapter) piece).getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. Otherwise,
				// if the first adapter has 2 types, the second adapter's type 0 becomes 2.
				return type < 0 ? type : base + type;
			}
			position -= size(piece);
			if (piece instanceof ListAdapter) base += ((ListAdapter) piece).getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object piece = piece(position);
		return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(local);
	}
}
