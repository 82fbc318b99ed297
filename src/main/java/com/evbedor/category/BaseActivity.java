/*
 * Base activity that loads the stored user id on creation and registers itself with AppManager,
 * then unregisters itself on destruction. Every subclass therefore sits in AppManager's stack from
 * onCreate until onDestroy.
 */
package com.evbedor.category;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evbedor.category.utils.SPUtil;

public class BaseActivity extends FragmentActivity {

    /**
     * 当前登录用户的 id
     */
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = SPUtil.get("set_user_id", "");
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * @param animate false 时关闭不带切换动画
     */
    public void finish(boolean animate) {
        finish();
        if (!animate) {
            // Zero enter and exit animations, applied right after finish(), suppress the closing
            // transition.
            overridePendingTransition(0, 0);
        }
    }
}
