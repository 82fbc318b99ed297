/*
 * Posts the request JSON to host and turns the server envelope into a ResponseInfo for the
 * listener, or into an UltimateError for the error listener. Each successful parse also hands
 * Volley a cache entry that never expires and carries a marker header, so a later replay from the
 * cache can be told apart from a network reply.
 */
package com.evbedor.category.kekeutils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.JsonFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * POST 请求 JSON；code 200 时按 T 解析数据（加密的先用用户密钥解密，形状不符时为 null），
 * 其他 code 交给 ErrorListener，带上信封。缓存以接口名和参数为键，读出时标记 fromCache；
 * 是否缓存由 JVolleyUtils 按缓存策略 setShouldCache 决定。
 */
public class UltimateRequest<T> extends Request<ResponseInfo<T>> {

    /**
     * Added only by cacheEntry, so a reply that carries it was read back from Volley's cache.
     */
    private static final String HEADER_FROM_CACHE = "X-From-Cache";

    private final Class<?> rawType;
    private final Type type;
    private final Response.Listener<ResponseInfo<T>> listener;
    private String host;
    private String requestData;

    public UltimateRequest(String host, String requestData, Class<?> rawType, Type type,
                           Response.Listener<ResponseInfo<T>> listener, Response.ErrorListener errorListener, int cacheMode) {
        super(Method.POST, host, errorListener);
        this.rawType = rawType;
        this.type = type;
        this.listener = listener;
        update(host, requestData, cacheMode);
    }

    /**
     * getUrl, getCacheKey and getBody all read these two fields, so a change takes effect on the
     * next call of each.
     */
    public void update(String host, String requestData, int cacheMode) {
        this.host = host;
        this.requestData = requestData;
    }

    @Override
    public String getUrl() {
        return host;
    }

    /**
     * 同一接口同一参数为同一缓存，时间与签名不计
     */
    @Override
    public String getCacheKey() {
        // The body is parsed on every call and this throws if it is not a JSON object. JsonElement
        // text keeps its quotes, so Method "list" with Params {"id":3} gives the key
        // "list":{"id":3}, and a missing field reads as null.
        JsonObject request = JsonParser.parseString(requestData).getAsJsonObject();
        return request.get("Method") + ":" + request.get("Params");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<ResponseInfo<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            ResponseEntity entity = ResponseRequest.parseEntity(response);
            if (entity.code != JVolleyUtils.CODE_OK) {
                UltimateError error = new UltimateError(entity.code);
                error.responseEntity = entity;
                return Response.error(error);
            }
            ResponseInfo<T> info = new ResponseInfo<T>();
            info.responseEntity = entity;
            info.fromCache = response.headers != null && response.headers.containsKey(HEADER_FROM_CACHE);
            if (entity.data != null && !entity.data.isJsonNull()) {
                // Encrypted data is a Base64 string decrypted with the user key, which Aes also
                // uses as the iv; a failed decryption gives null text. A plain primitive uses
                // getAsString so a JSON string loses its quotes, while objects and arrays keep
                // their JSON text.
                String text = entity.encrypted == 1
                        ? Aes.decrypt(entity.data.getAsString(), JVolleyUtils.getInstance().decodeKey, "")
                        : entity.data.isJsonPrimitive() ? entity.data.getAsString() : entity.data.toString();
                if (rawType == String.class) {
                    info.result = (T) text;
                } else {
                    try {
                        // Null text makes Gson return null. A failed conversion also leaves result
                        // null but still delivers success, so listeners must handle a null result.
                        info.result = JsonFactory.fromJson(text, type);
                    } catch (Exception e) {
                        info.result = null;
                    }
                }
            }
            return Response.success(info, cacheEntry(response));
        } catch (Exception e) {
            // Any exception, from the envelope parse or from building the cache entry, reaches the
            // error listener as a ParseError, not an UltimateError.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * 缓存不过期；由 JVolleyUtils 的缓存策略决定何时再访问网络
     */
    private Cache.Entry cacheEntry(NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = new HashMap<String, String>(response.headers);
        // Only the stored copy gets the marker; the maximum ttl values stop Volley from treating
        // the entry as expired or due for refresh.
        entry.responseHeaders.put(HEADER_FROM_CACHE, "1");
        entry.ttl = Long.MAX_VALUE;
        entry.softTtl = Long.MAX_VALUE;
        return entry;
    }

    @Override
    protected void deliverResponse(ResponseInfo<T> response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return requestData.getBytes(StandardCharsets.UTF_8);
    }
}
