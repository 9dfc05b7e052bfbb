/*
 * Passes every adapter call on to the wrapped adapter. Its change and invalidation notices are
 * forwarded to this adapter's own observers, so a list bound to the wrapper redraws when the
 * wrapped data changes.
 */
package com.lanleto.tms.controls;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Hands the adapter methods on to the wrapped adapter, and its data changes on to the list.
 */
public class AdapterWrapper extends BaseAdapter {
	private final ListAdapter wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public int getCount() {
		return wrapped.getCount();
	}

	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	/**
	 * View types and enabled state are not passed on, so BaseAdapter's defaults apply: one type,
	 * with every item enabled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}
}
