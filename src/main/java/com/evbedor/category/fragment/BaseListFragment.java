/*
 * ListFragment whose view comes from a layout id set in advance.
 */
package com.evbedor.category.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 列表页基类：onCreateView 使用 setLayoutId 给出的布局，其中须有 @android:id/list
 */
public class BaseListFragment extends ListFragment {

    private int layoutId;

    /**
     * Must be called before the view is created; the default 0 is not a valid layout id, and
     * inflation fails.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
