/*
 * Carries one API call as a Gson-serialized envelope whose JSON keys come from the @SerializedName
 * constants, with defaults for terminal, version, lat and lng. Callers fill in method, params,
 * token, uid and apTime, then call computeSign last, because the signature covers uid and apTime.
 */
package com.evbedor.category.kekeutils;

import com.google.gson.annotations.SerializedName;
import com.evbedor.category.utils.MD5Utils;

/**
 * 默认提交参数，userId,method,version,params
 */
public class RequestEntity {

    public static final String HEADER_TERMINAL = "Terminal";
    public static final String HEADER_VERSION = "Version";

    public static final String HEADER_TOKEN = "Token"; // request  token
    public static final String HEADER_AP_VERSION = "ApVersion";// ap 版本
    public static final String HEADER_AP_TIME = "ApTime";
    public static final String HEADER_SIGN = "Sign";   // 鉴权签名

    private static final String METHOD_KEY = "Method";
    private static final String PARAMS_KEY = "Params";

    private static final String UID_KEY = "UID";
    private static final String LAT_KEY = "Lat";
    private static final String LNG_KEY = "Lng";

    @SerializedName(METHOD_KEY)
    public String method;

    @SerializedName(PARAMS_KEY)
    public Object params;

    @SerializedName(HEADER_TOKEN)
    public String token; // request  token

    @SerializedName(UID_KEY)
    public String uid;

    @SerializedName(HEADER_AP_VERSION)
    public String apVersion;// ap 版本

    @SerializedName(HEADER_AP_TIME)
    public long apTime;

    @SerializedName(HEADER_SIGN)
    public String sign;   // 鉴权签名

    @SerializedName(HEADER_TERMINAL)
    public int terminal = 3;

    @SerializedName(HEADER_VERSION)
    public String version = "2.0";

    @SerializedName(LAT_KEY)
    public String lat = "";

    @SerializedName(LNG_KEY)
    public String lng = "";

    /**
     * MD5 of the plain concatenation uid + decodeKey + version + apTime + terminal. A null uid or
     * key is joined as the text "null", and changing any of these fields afterwards leaves the
     * sign stale.
     */
    public void computeSign(String decodeKey) {
        this.sign = MD5Utils.md5(uid + decodeKey  +  version + apTime + terminal);
    }
}
