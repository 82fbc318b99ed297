/*
 * Fragment base with a toast shortcut and one lazily created progress dialog per fragment.
 * showLoading reuses that dialog on each call, and hideLoading dismisses it.
 */
package com.evbedor.category.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.evbedor.category.utils.ToastUtils;

public class BaseFragment extends Fragment {

    private ProgressDialog loading;

    public void showToast(String text) {
        ToastUtils.show(text);
    }

    public void showLoading() {
        if (loading == null) {
            // Needs an attached activity, because getActivity returns null before attach.
            loading = new ProgressDialog(getActivity());
            loading.setMessage("加载中...");
        }
        loading.show();
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }
}
