package com.evbedor.voa.wxapi;

import com.umeng.socialize.weixin.b.a_2;

/**
 * Adds nothing to a_2; WeChat looks up this exact wxapi.WXEntryActivity name.
 */
public class WXEntryActivity extends a_2 {
}
