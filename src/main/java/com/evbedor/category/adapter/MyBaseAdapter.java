/*
 * Generic BaseAdapter over an ArrayList. Subclasses supply a row layout and bindView. getView
 * inflates a row only when no recycled view is offered, then binds the item at that position.
 * ViewHolder keeps child views in a SparseArray stored as the row's tag, so each id is looked up
 * once per row view.
 */
package com.evbedor.category.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器基类：子类给出行布局并绑定每行
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context context;

    protected ArrayList<T> dataSource;

    public MyBaseAdapter(Context context, ArrayList<T> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(View v, T item, int position);

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return dataSource == null ? 0 : dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself; passing parent still
            // gives the row its layout params.
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        }
        bindView(convertView, dataSource.get(position), position);
        return convertView;
    }

    /**
     * 行内控件的缓存，存在行的 tag 里
     */
    public static class ViewHolder {

        @SuppressWarnings("unchecked")
        public static View get(View view, int id) {
            // The row's tag must not be used for anything else, since the cast assumes it holds
            // this SparseArray.
            SparseArray<View> holder = (SparseArray<View>) view.getTag();
            if (holder == null) {
                holder = new SparseArray<View>();
                view.setTag(holder);
            }
            View child = holder.get(id);
            // If findViewById returns null, null is stored, so an id that is not in the row is
            // searched again on each call.
            if (child == null) {
                child = view.findViewById(id);
                holder.put(id, child);
            }
            return child;
        }
    }
}
