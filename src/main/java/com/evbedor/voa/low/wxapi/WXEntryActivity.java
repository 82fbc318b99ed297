package com.evbedor.voa.low.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * Adds nothing to WXCallbackActivity; WeChat looks up this exact wxapi.WXEntryActivity name.
 */
public class WXEntryActivity extends WXCallbackActivity {
}
