/*
 * Sends the app's JSON API calls over Volley through one shared instance. Each call builds a
 * RequestEntity from the method name, the parameters (encrypted for some methods), the stored
 * token and user id, and a clock-corrected timestamp. The entity is signed with decodeKey,
 * serialized with Gson and queued as an UltimateRequest; two exam methods go to a separate queue.
 * Listener and ErrorListener are stored on the RequestCallBack, where they forward results, resend
 * after a token refresh or cache hit, update timeOffset and force the login screen on auth
 * failures. sendRequest and fetchObject do the same work synchronously through a blocking future,
 * and all paths share the mutable userToken, decodeKey and userId.
 */
package com.evbedor.category.kekeutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.evbedor.category.AppManager;
import com.evbedor.category.KekeApplication;
import com.evbedor.category.activity.LoginActivity;
import com.evbedor.category.constant.ServerUrl;
import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.JsonFactory;
import com.evbedor.category.utils.LogUtil;
import com.evbedor.category.utils.NetworkUtils;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.utils.ToastUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class JVolleyUtils {

    /**
     * Created eagerly when the class loads, so KekeApplication.getInstance() must already return
     * the application by the first use.
     */
    private static JVolleyUtils INSTANCE = new JVolleyUtils();

    /**
     * The difference between server and device clock, in seconds, set after successful responses
     * and added to apTime. For example, a server time of 1000 against a device time of 990 gives
     * 10, which moves apTime forward by 10000 ms.
     */
    public int timeOffset = 0;

    public static final String AES_KEY ="YOUR_AES_KEY_16B";

    //response code
    public static final int CODE_OK = 200;
    public static final int CODE_SERVER_ERROR = 500;
    public static final int CODE_SEE_OTHER = 303;  //无网络
    public static final int CODE_PARAM_ERROR = 40001;
    public static final int CODE_SERVER_BUSY = 600;
    public static final int CODE_4003 = 4003;
    public static final int CODE_4004 = 4004;
    public static final int CODE_TOKEN_EXPIRED = 50004;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_FORBIDDEN = 403;

    public static final int CODE_NETWORK_ERROR = 4444;

    public static final int CACHE_NETWORK_ONLY = 3156;  //仅访问net
    public static final int CACHE_NETWORK_FIRST = 3151414;
    public static final int CACHE_LOCAL_FIRST = 3151412;
    public static final int CACHE_AUTO = 31;  //自动选择，根据网络状况
    public static final int CACHE_ALWAYS = 315141214;  //访问本地缓存，缓存命中后再从网络更新

    /**
     * A source-only lint constraint on cache-mode parameters; at compile time any int is still
     * accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {CACHE_NETWORK_ONLY, CACHE_NETWORK_FIRST, CACHE_LOCAL_FIRST, CACHE_ALWAYS})
    public @interface Cache {

    }


    /**
     * Preference keys for the persisted token and session key. The constructor reads them back,
     * and registration and token refreshes overwrite them.
     */
    public static final String SP_KEY_USER_TOKEN="USER_TOKEN";
    public static final String SP_KEY_DECODE_KEY="DECODE_KEY";


    /**
     * 当前的context
     */
    private Context context;

    /**
     * 请求后台的地址
     */
    private String url;

    /**
     * Volley的请求队列
     */
    private final RequestQueue requestQueue;

    /**
     * A second queue with its own disk cache directory, used only for exam_getquestionidlist and
     * exam_getquestions. Those requests are therefore dispatched by its own threads rather than by
     * requestQueue's.
     */
    private final RequestQueue examRequestQueue;

    public final Gson gson = new Gson();

    /**
     * userToken, decodeKey and userId are read into every request and signature. They stay null
     * until restored from preferences or set after registration, and a successful token refresh
     * replaces the token and key in place.
     */
    public String userToken;

    public String decodeKey;

    public String userId;


    /**
     * Restores the persisted session values. Empty strings from SPUtil are skipped, so the fields
     * stay null rather than becoming empty.
     */
    private JVolleyUtils() {
        context = KekeApplication.getInstance();
        requestQueue = Volley.newRequestQueue(context);
        // Built with newRequestQueue and a default HurlStack, while requestQueue comes from
        // Volley's standard factory.
        examRequestQueue = newRequestQueue(context, null);
        url = ServerUrl.BASE_URL;
        String token = SPUtil.get(SP_KEY_USER_TOKEN, "");
        if(!TextUtils.isEmpty(token)) this.userToken = token;
        String decodekey = SPUtil.get(SP_KEY_DECODE_KEY, "");
        if(!TextUtils.isEmpty(decodekey)) this.decodeKey = decodekey;
        String userId = SPUtil.get("set_user_id", "");
        if(!TextUtils.isEmpty(userId)) this.userId = userId;

    }

    public static JVolleyUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 返回队列
     * @return
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }


    /**
     * The request overloads only fill in defaults: no reused request, null params,
     * CACHE_NETWORK_ONLY and three retries. Every one of them ends in doRequest against the base
     * url.
     */
    public <T> UltimateRequest request(@NonNull String requestCode, @NonNull RequestCallBack<T> callBack) {
        return request(null, requestCode, null, callBack);
    }

    /**
     * @param ultimateRequest 复用的请求，为null时新建
     * @param requestCode     请求接口
     * @param callBack        请求回调
     */
    public <T> UltimateRequest request(@Nullable UltimateRequest<T> ultimateRequest, @NonNull String requestCode, @NonNull RequestCallBack<T> callBack) {
        return request(ultimateRequest, requestCode, null, callBack);
    }

    public <T> UltimateRequest request(@NonNull String requestCode, @NonNull RequestCallBack<T> callBack, @Cache int cacheMode) {
        return request(null, requestCode, null, callBack, cacheMode);
    }

    public <T> UltimateRequest request(@Nullable UltimateRequest<T> ultimateRequest, @NonNull String requestCode, @NonNull RequestCallBack<T> callBack, @Cache int cacheMode) {
        return request(ultimateRequest, requestCode, null, callBack, cacheMode);
    }

    public <T> UltimateRequest request(@NonNull String mainType, @Nullable Object params, @NonNull RequestCallBack<T> callBack) {
        return request(null, mainType, params, callBack);
    }

    public <T> UltimateRequest request(@Nullable UltimateRequest<T> ultimateRequest, @NonNull String requestCode, @Nullable Object requestPrams, @NonNull RequestCallBack<T> callBack) {
        return request(ultimateRequest, requestCode, requestPrams, callBack, CACHE_NETWORK_ONLY);
    }

    public <T> UltimateRequest request(@NonNull String mainType, @Nullable Object requestPrams, @NonNull RequestCallBack<T> callBack, @Cache int cacheMode) {
        return request(null, mainType, requestPrams, callBack, cacheMode );
    }

    /**
     * @param ultimateRequest
     * @param requestCode     接口
     * @param requestPrams    参数
     * @param callBack        回调
     * @param cacheMode    缓存策略
     * @param <T>
     * @return
     */
    public <T> UltimateRequest request(UltimateRequest<T> ultimateRequest, @NonNull String requestCode, Object requestPrams, @NonNull RequestCallBack<T> callBack, @Cache int cacheMode) {
        return doRequest(url, ultimateRequest, requestCode, requestPrams, callBack, 3, cacheMode);
    }

    /**
     * This overload takes an explicit retry count; the listeners use it to resend with a reduced
     * budget.
     */
    public <T> UltimateRequest request(@NonNull String requestCode, @Nullable Object requestPrams, @NonNull RequestCallBack<T> callBack, int retryCount, @Cache int cacheMode) {
        return doRequest(url, null, requestCode, requestPrams, callBack, retryCount, cacheMode);
    }


    /**
     * Posts to a caller-given host instead of the base url, and the built request is not returned.
     */
    public <T> void sendJson(String host, String requestCode, JsonElement requestPrams, RequestCallBack<T> callBack) {
        sendJson(host, requestCode, requestPrams, callBack, CACHE_NETWORK_ONLY);
    }

    public <T> void sendJson(String host, String requestCode, JsonElement requestPrams, RequestCallBack<T> callBack, int cacheMode) {
        doRequest(host, null, requestCode, requestPrams, callBack, 3, cacheMode);
    }


    /**
     * 根据url和参数发送请求
     *
     */
    public <T> UltimateRequest doRequest(String host, UltimateRequest<T> ultimateRequest,
                                         @NonNull String requestCode, @Nullable Object requestPrams, @NonNull RequestCallBack<T> callBack, int retryCount, @Cache int cacheMode) {
        // Any exception ends the method quietly and returns the request as it stands. That request
        // is null when none was passed and none has been built yet.
        UltimateRequest request = ultimateRequest;
        try {
            // onStart fires even when the call is then rejected for lack of network.
            callBack.onStart(); //回调开始方法
            // Only the network-only and network-first modes fail at once when offline, reporting
            // CODE_SEE_OTHER. The cached modes carry on so that Volley can answer from disk.
            if (!isNetworkAvailable(context)
                    && (CACHE_NETWORK_FIRST == cacheMode || CACHE_NETWORK_ONLY == cacheMode)) {
                callBack.onErrorInfo(new UltimateError(CODE_SEE_OTHER));
                return request;
            }
            //复用回调中已有的请求实体
            RequestEntity req = callBack.listener == null ? new RequestEntity() : ((Listener) callBack.listener).entity;
            req.method = requestCode;
            int reqId = -1;
            if (requestPrams != null) {
                if (requestPrams instanceof JsonElement) {
                    req.params = encryptParams(requestCode, (JsonElement) requestPrams);
                } else {
                    // Non-JSON params are serialized through a numeric placeholder. For example, a
                    // hash of 12345 is written as "Params":12345, and that text is then replaced
                    // by the object's toString output, inserted verbatim.
                    reqId = requestPrams.hashCode(); //先以hashCode占位，序列化后替换为参数的toString
                    req.params = reqId;
                }
            }

            req.token = this.userToken;
            req.uid = this.userId;
            // Device milliseconds plus timeOffset seconds converted to milliseconds.
            req.apTime = System.currentTimeMillis() + timeOffset * 1000;
            // Must run after token, uid and apTime are set, because the signature covers uid and
            // apTime.
            req.computeSign(decodeKey);
            String requestData = gson.toJson(req);
            if(reqId != -1) {
                String paramsJson = toStringSafe(requestPrams);
                // If toString fails or returns empty text, the placeholder number stays in the
                // payload.
                if(!TextUtils.isEmpty(paramsJson))
                    requestData = requestData.replace("\"Params\":" + reqId, "\"Params\":" + paramsJson);
                // Restoring the original object means a resend through the listeners builds the
                // placeholder again from the real parameters rather than from the hash.
                req.params = requestPrams; //重发时用原参数
            }
            LogUtil.log("-----url：" + host);
            LogUtil.log("-----Request:" + requestCode);
            // The first send creates the request and stores a new Listener and ErrorListener on
            // the callback. A passed-in request is instead pointed at the new payload by update.
            if (request == null) {
                //实例化Request
                request = new UltimateRequest<>(host, requestData,
                        callBack.getRawType(), callBack.getType(),
                        callBack.listener = new Listener<>(callBack),
                        callBack.errorListener = new ErrorListener(callBack),
                        cacheMode);
                try {
                    //设置超时重发机制
                    RetryPolicy retryPolicy = new DefaultRetryPolicy(7500, 1, 1.0f);
                    request.setRetryPolicy(retryPolicy);
                } catch (Exception e) {
                    return request;
                }

            } else {
                request.update(host, requestData, cacheMode);
            }

            //给Request添加额外的参数
            callBack.listener.setRequestInfo(req,  retryCount, cacheMode);
            callBack.errorListener.setRequestInfo(req, retryCount, cacheMode);


            //根据缓存策略设置本地缓存
            switch (cacheMode) {
                case CACHE_NETWORK_ONLY:
                case CACHE_NETWORK_FIRST:
                    request.setShouldCache(false);
                    break;

                case CACHE_LOCAL_FIRST:
                case CACHE_ALWAYS:
                    request.setShouldCache(true);
                    break;

                case CACHE_AUTO:  //根据网络情况进行选择
                    if (isNetworkAvailable(context))  //有网
                        request.setShouldCache(false);
                    else request.setShouldCache(true);
            }


            // Routing is by method name alone; every method not listed goes to requestQueue.
            switch (requestCode) {
                case "exam_getquestionidlist":
                case "exam_getquestions":
                    examRequestQueue.add(request);
                    break;
                default:
                    requestQueue.add(request);
            }

            return request;
        } catch (Exception e) {
        }
        return request;
    }

    /**
     * For the listed methods, turns the JSON text of the parameters into one encrypted JSON
     * string; other methods are returned unchanged. Because the result is a primitive, and
     * primitives are skipped, a resent entity whose params are already encrypted is not encrypted
     * a second time.
     */
    private JsonElement encryptParams(String requestCode, JsonElement requestPrams) {
        if(!requestPrams.isJsonPrimitive()) {
            switch (requestCode) {
                case "customer_register":
                case "customer_sendmsg":
                case "customer_forgetpassword":
                case "friend_activateauthcode":
                case "customer_reuserbind":
                case "customer_dotask":
                case "word_addrecitewordslog":
                case "v9_news_addstudysentence":
                case "exam_getquestions":
                case "exam_setexamlog":
                    String json = Aes.encrypt(requestPrams.toString(), AES_KEY, "");
                    requestPrams  = new JsonPrimitive(json);
                    break;
            }
        }
        return requestPrams;
    }


    /**
     * A blocking fetch that unwraps the data field. When encrypted is 1, the data is a string
     * decrypted with the current decodeKey; otherwise its JSON text is parsed as is. Returns null
     * when there is no response or any step throws.
     */
    public <ST>  ST fetchObject(String mainType, JsonObject requestPrams, TypeToken<ST> typeToken) {
        try {
            ResponseEntity response = sendRequest(mainType, requestPrams, 3);
            if(response != null) {
                String result = response.encrypted == 1? Aes.decrypt(response.data.getAsString(), getInstance().decodeKey, ""): response.data.toString();
                return JsonFactory.fromJson(result, typeToken.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the TypeToken variant, but parses into a plain class.
     */
    public <ST>  ST fetchObject(String mainType, JsonObject requestPrams, Class<ST>  clazz) {
        try {
            ResponseEntity response = sendRequest(mainType, requestPrams, 3);
            if(response != null) {
                String result = response.encrypted == 1? Aes.decrypt(response.data.getAsString(), getInstance().decodeKey, ""): response.data.toString();
                return JsonFactory.fromJson(result, clazz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ResponseEntity sendRequest(String mainType, JsonObject requestPrams) {
        return sendRequest(mainType, requestPrams, 3);
    }

    /**
     * RequestFuture.get blocks the calling thread, and Volley delivers results on the main thread,
     * so this must run off the main thread. Returns null when getNetworkType reports 0, on a
     * forbidden response, on a failed refresh, or once retries are used up.
     */
    public ResponseEntity sendRequest(String mainType, JsonObject requestPrams, int retryCount) {
        if(NetworkUtils.getNetworkType(context) == 0) return null;
        RequestEntity req =  new RequestEntity();
        req.method = mainType;
        if (requestPrams != null) {
            req.params = encryptParams(mainType, requestPrams);
        }

        req.token = this.userToken;
        req.uid = this.userId;
        req.apTime = System.currentTimeMillis() + timeOffset * 1000;
        req.computeSign(decodeKey);
        String requestData = gson.toJson(req);
        LogUtil.e("Request:" + mainType);
        RequestFuture<ResponseEntity> requestFuture = RequestFuture.newFuture();
        ResponseRequest request = new ResponseRequest(url, requestData, requestFuture, requestFuture);
        // A 20000 ms timeout with two Volley-level retries, counted separately from the retryCount
        // recursion.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 2, 1.0f);
        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(false);
        requestQueue.add(request);
        try {
            ResponseEntity responseEntity = requestFuture.get();
            // On auth errors, the token and key from the response are decrypted, stored and used
            // to resend with one retry fewer. When the budget is already 0, the case falls through
            // to the forbidden branch and returns null.
            switch (responseEntity.code) {
                case JVolleyUtils.CODE_TOKEN_EXPIRED: //token过期，刷新后重试
                case JVolleyUtils.CODE_UNAUTHORIZED:
                    String token = Aes.decrypt(responseEntity.token, JVolleyUtils.AES_KEY, "");
                    String decodeKey = Aes.decrypt(responseEntity.key, JVolleyUtils.AES_KEY, "");
                    if(TextUtils.isEmpty(token) || TextUtils.isEmpty(decodeKey))
                        return null;
                    else {
                        SPUtil.put(JVolleyUtils.SP_KEY_USER_TOKEN, token);
                        this.userToken = token;
                        SPUtil.put(JVolleyUtils.SP_KEY_DECODE_KEY, decodeKey);
                        this.decodeKey = decodeKey;
                        if(retryCount > 0) {
                            // Recursion depth is bounded by retryCount; starting from 3 allows at
                            // most three resends.
                            return sendRequest(mainType, requestPrams, --retryCount);
                        }
                    }
                case JVolleyUtils.CODE_FORBIDDEN:
                    return null;
            }
            return responseEntity;
        } catch (Exception e) {
            // Any failure surfaced by the future, such as a timeout or a Volley error, is retried
            // the same way until retryCount reaches 0.
            if(retryCount > 0) {
                return sendRequest(mainType, requestPrams, --retryCount);
            }
            return null;
        }
    }

    /**
     * Returns null for a null object or for a toString that throws.
     */
    public String toStringSafe(Object object) {
        try {
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查是否有网络
     *
     * @param context Context
     * @return return true if network is enable
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true whenever the system reports an active network; a missing service or any
        // other exception gives false.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity.getActiveNetworkInfo() != null)
                return true;
        } catch (Exception e) {
        }
        return false;
    }




    /**
     * Creates a default instance of the worker pool and calls {@link com.android.volley.RequestQueue#start()} on it.
     *
     * @param context A {@link android.content.Context} to use for creating the cache dir.
     * @param stack   An {@link com.android.volley.toolbox.HttpStack} to use for the network, or null for default.
     * @return A started {@link com.android.volley.RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        // The disk cache lives in its own volleyCache subdirectory of the app cache directory.
        File cacheDir = new File(context.getCacheDir(), "volleyCache");

        if (stack == null) {
            stack = new HurlStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network );

        // Started before it is returned, so requests can be added right away.
        queue.start();

        return queue;
    }


    /**
     * Success listener bound to one RequestCallBack. setRequestInfo must run on each send so that
     * a CACHE_ALWAYS refresh uses the current entity, retry count and mode.
     */
    public class Listener<T> implements Response.Listener<ResponseInfo<T>> {

        /**
         * callback
         */
        private RequestCallBack callback;
        @Cache
        private int cacheMode;
        private RequestEntity entity;
        private int retryCount;

        public void setRequestInfo(RequestEntity entity, int retryCount, int cacheMode) {
            this.entity = entity;
            this.retryCount = retryCount;
            this.cacheMode = cacheMode;
        }

        public Listener(RequestCallBack callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(ResponseInfo<T> response) {

            deliverResponse(response);
        }

        public void deliverResponse(ResponseInfo<T> response) {
            callback.onResponseInfo(response);
            // onResponseInfo can fire twice in this mode, once for the cached result and once for
            // the network result. onFinish fires only after the network one.
            if(response.fromCache && CACHE_ALWAYS == cacheMode) {  //缓存结果且为ALWAYS模式时，再从网络更新
                request(entity.method, entity.params,  callback, retryCount, CACHE_NETWORK_FIRST);
            } else {  //否则回调结束并校准与服务器的时间差
                callback.onFinish(true);
                // The device time is cut down to seconds to match serverTime before the offset is
                // taken.
                timeOffset = response.responseEntity.serverTime - (int) (System.currentTimeMillis() / 1000);
            }
            LogUtil.log("result("+response.fromCache+")：" + response.result);
        }

    }

    /**
     * Error listener whose saved entity, retry count and mode are what tryRefreshToken uses to
     * resend.
     */
    public class ErrorListener implements Response.ErrorListener {

        private RequestCallBack callback;

        @Cache
        private int cacheMode;
        private RequestEntity entity;
        private int retryCount;

        ErrorListener(RequestCallBack callback) {
            this.callback = callback;
        }

        public void setRequestInfo(RequestEntity entity, int retryCount, int cacheMode) {
            this.entity = entity;
            this.retryCount = retryCount;
            this.cacheMode = cacheMode;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtils.d("---->real error:" + error);

                // Only UltimateError carries a server code. Any other Volley error reaches the
                // callback as CODE_NETWORK_ERROR wrapping the original error.
                if(error instanceof UltimateError) {
                    UltimateError es = (UltimateError) error;
                    switch (es.code) {
                        case JVolleyUtils.CODE_TOKEN_EXPIRED:
                        case JVolleyUtils.CODE_UNAUTHORIZED: //刷新token成功则重新请求
                            // When the refresh cannot resend, control falls through into the
                            // forbidden branch and the user is sent to login.
                            if(tryRefreshToken(es.responseEntity)) return;

                        case JVolleyUtils.CODE_FORBIDDEN:
                            if (es.code == JVolleyUtils.CODE_FORBIDDEN) {
                                ToastUtils.show("帐号异常,请重新登录");
                            } else if (es.code == JVolleyUtils.CODE_TOKEN_EXPIRED) {
                                ToastUtils.show("token 失效，请重新登录");
                            } else if (es.code == JVolleyUtils.CODE_UNAUTHORIZED) {
                                ToastUtils.show("token 失效，请重新登录");
                            }
                            // Forced logout shows the matching toast, marks the user logged out
                            // and opens LoginActivity with index 2 over the current live activity.
                            // The callback's onErrorInfo is not called on this path.
                            Activity activity = AppManager.getInstance().currentActivity();
                            if (activity != null && ! activity.isFinishing()) {
                                UserSyncServerUtils.setLoggedIn(false);
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("index", 2);
                                activity.startActivity(intent);
                            }

                            break;

                        default:
                            callback.onErrorInfo(es); //返回成功以外的接口
                    }
                } else {
                    callback.onErrorInfo(new UltimateError(CODE_NETWORK_ERROR, error));
                }

        }

        /**
         * Stores the new token and key whenever both decrypt to non-empty text, even when no
         * retries remain. Returns true only when a resend was actually issued, and each resend
         * decrements retryCount before passing it on.
         */
        private boolean tryRefreshToken(ResponseEntity response) {
            String token = Aes.decrypt(response.token, JVolleyUtils.AES_KEY, "");
            String decodeKey = Aes.decrypt(response.key, JVolleyUtils.AES_KEY, "");

            if(TextUtils.isEmpty(token) || TextUtils.isEmpty(decodeKey))
                return false;
            else {
                SPUtil.put(JVolleyUtils.SP_KEY_USER_TOKEN, token);
                JVolleyUtils.this.userToken = token;
                SPUtil.put(JVolleyUtils.SP_KEY_DECODE_KEY, decodeKey);
                JVolleyUtils.this.decodeKey = decodeKey;
                if(retryCount > 0) {
                    JVolleyUtils.this.request( entity.method, entity.params, callback, --retryCount, cacheMode);
                    return true;
                }
            }
            return false;
        }

    }

}
