/*
 * Chooses the first account screen from an int extra and places it in fragment_containers.
 */
package com.evbedor.category.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evbedor.category.BaseActivity;
import com.evbedor.category.R;
import com.evbedor.category.fragment.EmailRegisterFragment;
import com.evbedor.category.fragment.FindPasswordFirstFragment;
import com.evbedor.category.fragment.PhoneRegisterFragment;

/**
 * "index"：0 手机注册（默认），1 邮箱注册，2 找回密码
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Skipped on recreation so the restored fragment is not added a second time.
        if (savedInstanceState == null) {
            Fragment fragment;
            switch (getIntent().getIntExtra("index", 0)) {
                case 1:
                    fragment = new EmailRegisterFragment();
                    break;
                case 2:
                    fragment = new FindPasswordFirstFragment();
                    break;
                // Any value other than 1 or 2 lands here, including a missing extra, which reads
                // as 0. For example, index 5 shows phone registration.
                default:
                    fragment = new PhoneRegisterFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_containers, fragment).commit();
        }
    }
}
