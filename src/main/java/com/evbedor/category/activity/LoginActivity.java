package com.evbedor.category.activity;

import com.evbedor.category.BaseActivity;

public class LoginActivity extends BaseActivity {
}
