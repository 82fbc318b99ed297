/*
 * A ListView that carries a public switch for loading more, defaulting to on.
 */
package com.evbedor.category.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可关闭“加载更多”的列表
 */
public class EWListView extends ListView {

    /**
     * Only stored here; nothing in this class reads it.
     */
    public boolean loadMoreEnabled = true;

    public EWListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
