/*
 * Volley error that carries a numeric code; UltimateRequest also attaches the server envelope when
 * the reply code is not OK.
 */
package com.evbedor.category.kekeutils;

import com.android.volley.VolleyError;

public class UltimateError extends VolleyError {

    public int code;

    /**
     * 服务器返回的信封，非服务器错误时为 null
     */
    public ResponseEntity responseEntity;

    public UltimateError(int code) {
        super("code " + code);
        this.code = code;
    }

    public UltimateError(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
