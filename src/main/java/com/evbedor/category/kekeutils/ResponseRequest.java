/*
 * Volley request that POSTs a prepared JSON string as UTF-8 and parses the whole reply into a
 * ResponseEntity without looking at its code. parseEntity is static and visible within the
 * package.
 */
package com.evbedor.category.kekeutils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evbedor.category.utils.JsonFactory;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * POST 请求 JSON，原样交付应答信封（同步请求用）
 */
public class ResponseRequest extends Request<ResponseEntity> {

    private final Response.Listener<ResponseEntity> listener;

    private final String requestData;

    public ResponseRequest(String url, String requestData, Response.Listener<ResponseEntity> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.requestData = requestData;
        this.listener = listener;
    }

    static ResponseEntity parseEntity(NetworkResponse response) throws UnsupportedEncodingException {
        // The charset comes from the Content-Type header, with UTF-8 when the header gives none.
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        return JsonFactory.fromJson(json, ResponseEntity.class);
    }

    @Override
    protected Response<ResponseEntity> parseNetworkResponse(NetworkResponse response) {
        try {
            // A null cache entry means the reply is not stored in Volley's cache.
            return Response.success(parseEntity(response), null);
        } catch (Exception e) {
            // Any failure here, including malformed JSON, becomes a ParseError that goes to the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ResponseEntity response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // requestData must be non-null; it is encoded as UTF-8 to match the declared content type.
        return requestData.getBytes(StandardCharsets.UTF_8);
    }
}
