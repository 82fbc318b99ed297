/*
 * Base callback for JVolleyUtils requests. Its hooks do nothing by default, except that a failure
 * toasts the server message. onResponseInfo sends a success to onSuccess(ResponseInfo), first also
 * to onSuccess(String) when T resolves to String, and onErrorInfo calls onFailure and then
 * onFinish(false). getType reads T from the generic superclass of the subclass.
 */
package com.evbedor.category.kekeutils;

import android.text.TextUtils;

import com.evbedor.category.utils.ToastUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 请求回调。T 取自子类的类型参数；未写类型参数时以 String 交付数据：
 * 字符串数据为其本身，对象为其 JSON。
 */
public class RequestCallBack<T> {

    public JVolleyUtils.Listener<T> listener;

    public JVolleyUtils.ErrorListener errorListener;

    public void onStart() {
    }

    public void onFinish(boolean isCache) {
    }

    protected void onResponseInfo(ResponseInfo<T> info) {
        // For example, new RequestCallBack<String>(){} gets both calls, while new
        // RequestCallBack<WordSearchEntity>(){} gets only the ResponseInfo one.
        if (getRawType() == String.class) {
            onSuccess((String) info.result);
        }
        onSuccess(info);
    }

    /**
     * 失败也以 onFinish 结束，与 onStart 成对
     */
    protected void onErrorInfo(UltimateError error) {
        onFailure(error);
        onFinish(false);
    }

    public void onSuccess(ResponseInfo<T> info) {
    }

    public void onSuccess(String result) {
    }

    public void onFailure(UltimateError error) {
        onFailure(error.code, error.responseEntity != null ? error.responseEntity.msg : null);
    }

    /**
     * 默认把服务器的提示告诉用户
     */
    public void onFailure(int errCode, String errMsg) {
        if (!TextUtils.isEmpty(errMsg)) {
            ToastUtils.show(errMsg);
        }
    }

    public Class<?> getRawType() {
        Type type = getType();
        // For List<Foo> this returns List; a plain class is returned as it is.
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    public Type getType() {
        Type superclass = getClass().getGenericSuperclass();
        // Only the direct superclass is inspected; a plain new RequestCallBack() has Object there
        // and falls back to String.
        return superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : String.class;
    }
}
