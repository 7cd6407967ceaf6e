/*
 * Serves AutoCompleteTextView suggestions that match case-insensitively anywhere in an item's
 * text. Items are copied once at construction, so later changes to the caller's list don't show.
 * The filter scans that copy off the main thread, and publishResults swaps the shown list.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for an AutoCompleteTextView that match anywhere in the item's text (not only at a
 * word start, which suits names without spaces). getCount/getItem follow the last filter result;
 * before any filtering they give all items. The row layout's root must be a TextView.
 */
public class CustomArrayAdapter<T> extends BaseAdapter implements Filterable {
    private final Context mContext;
    private final int mResource;
    private final List<T> mAllItems;
    private List<T> mItems;
    private Filter mFilter;

    public CustomArrayAdapter(Context context, int resource, List<T> items) {
        mContext = context;
        mResource = resource;
        // This copy is what every filter pass scans.
        mAllItems = new ArrayList<T>(items);
        mItems = mAllItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row; if the layout's root is not a TextView, this cast throws.
        TextView tv = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false));
        tv.setText(String.valueOf(getItem(position)));
        return tv;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> result = new ArrayList<T>();
                    // A null constraint becomes an empty key, which every item contains, so all
                    // items are shown. The key "ann" matches "Joanna".
                    String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                    for (T item : mAllItems) {
                        if (String.valueOf(item).toLowerCase(Locale.getDefault()).contains(key)) {
                            result.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mItems = (List<T>) results.values;
                    // An empty result is reported as invalidated rather than changed.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return mFilter;
    }
}
