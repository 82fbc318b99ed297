/*
 * Signing out clears the saved token and decode key in both the settings and the JVolleyUtils
 * singleton; passing true changes nothing.
 */
package com.evbedor.category.kekeutils;

import com.evbedor.category.utils.SPUtil;

public class UserSyncServerUtils {

    /**
     * false 时丢弃保存的 token 与密钥
     */
    public static void setLoggedIn(boolean loggedIn) {
        if (!loggedIn) {
            SPUtil.put(JVolleyUtils.SP_KEY_USER_TOKEN, "");
            SPUtil.put(JVolleyUtils.SP_KEY_DECODE_KEY, "");
            JVolleyUtils.getInstance().userToken = null;
            JVolleyUtils.getInstance().decodeKey = null;
        }
    }
}
