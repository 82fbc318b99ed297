/*
 * Opens a program detail in the matching article screen or video player, filters program lists,
 * resolves media URLs and loads article detail JSON from a local cache or the network. Article
 * loading has two paths. getArticle is synchronous, is used by the Rx fetch methods on the
 * computation scheduler, and caches through StreamCoding's encryption. ReadArticle is a
 * self-starting thread that decrypts the server response, caches plain text and reports through
 * ArticleCallBack. The static cachedArticles list is shared state, rewritten by every filter call.
 */
package com.evbedor.category.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evbedor.category.BaseActivity;
import com.evbedor.category.KekeApplication;
import com.evbedor.category.MainActivity;
import com.evbedor.category.activity.ArticleDetailsT1T2Activity;
import com.evbedor.category.activity.ArticleDetailsT3T4Activity;
import com.evbedor.category.constant.Address;
import com.evbedor.category.db.DownloadDbAdapter;
import com.evbedor.category.entity.ArticleDetailsT12;
import com.evbedor.category.entity.ArticleDetailsT34;
import com.evbedor.category.entity.ProgramDetail;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.JsonFactory;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.utils.Utils;
import com.evbedor.category.utils.manager.DownLoadManager;
import com.lidroid.xutils.DbUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ArticleManager {

    /**
     * Cleared and refilled by every filterProgramsByMode call, so a list returned earlier changes
     * when filtering runs again.
     */
    public static ArrayList<ProgramDetail> cachedArticles = new ArrayList<ProgramDetail>();

    /**
     * saveTime is stamped before saving so the history row carries the open time. The per-user
     * history database "HISTORY_" plus userId is written only when the context is a BaseActivity,
     * and a save failure is printed while the screen still opens.
     */
    public static void openDetail(Context mContext, ProgramDetail programDetail) {
        programDetail.saveTime = System.currentTimeMillis();
        try {
            if (mContext instanceof BaseActivity) {
                DbUtils.create(mContext, "HISTORY_" + ((BaseActivity) mContext).userId).saveOrUpdate(programDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = buildIntent(mContext, programDetail);

        // A null intent, for an unknown type, opens nothing.
        if (intent != null) {
            // A Service has no activity task, so NEW_TASK is required; isAlarm marks the start as
            // coming from a service.
            if (mContext instanceof Service) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isAlarm", true);
            }

            mContext.startActivity(intent);
        }
    }

    /**
     * Chooses the target by mType: 1 or 2 opens ArticleDetailsT1T2Activity, 3 or 4 opens
     * ArticleDetailsT3T4Activity, 5 builds a video view intent, and anything else gives null.
     */
    public static Intent buildIntent(Context mContext, ProgramDetail programDetail) {
        if (programDetail == null) {
            return null;
        }
        final Intent intent = new Intent();
        intent.putExtra("channel", programDetail);
        try {
            // If the context is not an Activity, the cast throws and the extra is skipped without
            // stopping the build.
            intent.putExtra("ting", ((Activity) mContext).getIntent().getStringExtra("ting"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (programDetail.mType) {
            case 1: //t1文章
            case 2:
                intent.setClass(mContext, ArticleDetailsT1T2Activity.class);
                break;
            case 3:
            case 4:
                intent.setClass(mContext, ArticleDetailsT3T4Activity.class);
                break;
            case 5://视频
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                // A local file named <mId>.mp4 in the video directory is preferred over streaming.
                File videoFile = new File(DownLoadManager.getInstance().getVideoDir() + File.separator + programDetail.mId + ".mp4");
                Uri videoUrl;
                if (videoFile.exists() && videoFile.isFile()) {//存在本地视频
                    videoUrl = Uri.fromFile(videoFile);
                } else {//不存在本地视频
                    // Relative paths get Address.DOWNLOAD_HOST in front. This rewrites mDownload
                    // on the passed object, so later calls see the full URL.
                    if (!programDetail.mDownload.startsWith("http://")) {
                        programDetail.mDownload = Address.DOWNLOAD_HOST + programDetail.mDownload;
                    }
                    videoUrl = Uri.parse(programDetail.mDownload);
                }
                videoIntent.setDataAndType(videoUrl, "video/mp4");
                // Returned directly, so the "channel" and "ting" extras put on the other intent
                // are not carried.
                return videoIntent;
            default:
                //未知类型
                return null;
        }


        return intent;
    }

    //是否自动播放
    public static boolean isAutoPlay() {
        // Defaults to true when the setting was never stored.
        return SPUtil.getBoolean("setting_autu_play", true);
    }

    public static ArrayList<ProgramDetail> filterPrograms(ArrayList<ProgramDetail> originPrograms) {
        // Mode 1 keeps every item, so this only tags downloaded paths and refills cachedArticles.
        return filterProgramsByMode(originPrograms, 1);
    }

    /**
     * 根据类型过滤出文章列表
     *
     * @param originPrograms 完整数据列表
     * @param mode           0:只保留类型 2、3、4 其他:全部保留
     */
    public static ArrayList<ProgramDetail> filterProgramsByMode(ArrayList<ProgramDetail> originPrograms, int mode) {
        cachedArticles.clear();
        for (ProgramDetail programDetail : originPrograms) {
            // A local download is appended once as "@<path>"; resolveUrl with a nonzero type returns
            // that second segment.
            String downloadedPath = DownloadDbAdapter.getInstance(KekeApplication.getContext()).getDownloadedPath(programDetail.mId);
            // The endsWith check stops repeated filtering from appending the suffix twice. For
            // example, "a.mp3" with downloaded path "/sd/a.mp3" becomes "a.mp3@/sd/a.mp3" once and
            // stays that way on later passes.
            if (!TextUtils.isEmpty(downloadedPath) && !String.valueOf(programDetail.mDownload).endsWith("@" + downloadedPath)) {
                programDetail.mDownload = programDetail.mDownload + "@" + downloadedPath;
            }
            if (mode != 0 || programDetail.mType == 2 || programDetail.mType == 3 || programDetail.mType == 4) {
                cachedArticles.add(programDetail);
            }
        }
        return cachedArticles;
    }

    /**
     * @param url  原始 url,可带 "@" 分隔的第二段
     * @param type 0:取第一段 其他:取第二段(没有时取第一段)
     */
    public static String resolveUrl(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // Example: "music/a b.mp3@/sd/a.mp3" splits into "music/a b.mp3" and "/sd/a.mp3". Type 0
        // returns the first part with the mp3 host prepended and the space turned into %20. Any
        // other type returns "/sd/a.mp3" unchanged.
        String[] urls = url.split("@");

        // Only the first segment is rewritten, and only when it lacks "http:" in any case.
        // Extensions are checked in the order mp3, mp4, swf, so a name containing both mp3 and mp4
        // gets the mp3 host. Only mp3 paths have spaces encoded.
        if (!containsIgnoreCase(urls[0], "http:")) {
            if (containsIgnoreCase(urls[0], "mp3")) {
                urls[0] = ("http://mp.media.example/" + urls[0]).replaceAll(" ", "%20");
            } else if (containsIgnoreCase(urls[0], "mp4")) {
                urls[0] = "http://mpdown.media.example/" + urls[0];
            } else if (containsIgnoreCase(urls[0], "swf")) {
                urls[0] = "http://mpdown.media.example/" + urls[0];
            }
        }

        return type == 0 ? urls[0] : (urls.length > 1 ? urls[1] : urls[0]);
    }

    public static boolean containsIgnoreCase(String source, String target) {
        // A null or empty value on either side gives false, so an empty target never matches.
        return !TextUtils.isEmpty(source) && !TextUtils.isEmpty(target)
                && source.toLowerCase().contains(target.toLowerCase());
    }

    public static void returnToMain(Activity activity, int index) {
        // MainActivity reads "index" to pick its tab; the current activity is finished after the
        // start call.
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.putExtra("index", index);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    /**
     * 把 "分:秒.百分秒" 形式的时间转换为毫秒
     */
    public static int parseTimeToMillis(String timelabel) {
        int milliseconds = 0;
        try {
            // Both ":" and "." become "@", so "02:15.50" splits into 2, 15 and 50, giving 120000 +
            // 15000 + 500 = 135500. A non-numeric part returns 0 through the catch. Fewer than
            // three parts throws ArrayIndexOutOfBoundsException, which is not caught here.
            timelabel = timelabel.replace(":", ".").replace(".", "@");
            String[] times = timelabel.split("@");
            int minutes = Integer.parseInt(times[0]);
            int seconds = Integer.parseInt(times[1]);
            milliseconds = minutes * 60 * 1000 + seconds * 1000
                    + Integer.parseInt(times[2]) * 10;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    public static void loadArticleT12(Context mainContext, String articleId, @NonNull ArticleCallBack<ArticleDetailsT12> callBack) {
        // ReadArticle starts its own thread in the constructor, so this returns at once. The
        // callback runs on that background thread, not on the UI thread. Type 2 parses T12
        // content.
        new ReadArticle(mainContext, articleId, callBack, 2);
    }

    public static void loadArticleT34(Context mainContext, String articleId, @NonNull ArticleCallBack<ArticleDetailsT34> callBack) {
        // Type 3 routes parsing to ArticleDetailsT34.
        new ReadArticle(mainContext, articleId, callBack, 3);
    }

    public static void fetchArticleT12(String articleId, Subscriber<ArticleDetailsT12> subscriber) {
        // getArticle with flag 0 reads the cache first and runs on the computation scheduler, with
        // the result delivered on the main thread. Its RuntimeException for a null article reaches
        // the subscriber's onError.
        Observable.just(articleId).map(new Func1<String, ArticleDetailsT12>() {
            @Override
            public ArticleDetailsT12 call(String s) {
                return loadT12(s);
            }

            public ArticleDetailsT12 loadT12(String s) {
                return getArticle(s, ArticleDetailsT12.class, 0);
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    public static void fetchArticleT34(String articleId, Subscriber<ArticleDetailsT34> subscriber) {
        fetchArticleT34On(articleId, subscriber, AndroidSchedulers.mainThread());
    }

    /**
     * Same as fetchArticleT34, but the caller picks the scheduler that receives the result.
     */
    public static void fetchArticleT34On(String articleId, Subscriber<ArticleDetailsT34> subscriber, Scheduler scheduler) {
        Observable.just(articleId).map(new Func1<String, ArticleDetailsT34>() {
            @Override
            public ArticleDetailsT34 call(String s) {
                return loadT34(s);
            }

            public ArticleDetailsT34 loadT34(String s) {
                return getArticle(s, ArticleDetailsT34.class, 0);
            }
        }).subscribeOn(Schedulers.computation()).observeOn(scheduler).subscribe(subscriber);
    }

    /**
     * With a nonzero flag the network is forced. With flag 0 the file <articleId>.json in the
     * cache directory is read, and the network is used when the file is missing. The method
     * returns a non-null article or throws RuntimeException with a user-facing message.
     */
    public static <T> T getArticle(String articleId, Class<T> clazz, int flag) {
        T t = null;

        String cachePath = DownLoadManager.getInstance().getCacheDir();

        try {
            if (!TextUtils.isEmpty(cachePath)) {
                cachePath += "/" + articleId + ".json";
            }

            if (flag != 0) {
                t = fetchFromNetwork(articleId, cachePath, clazz);
            } else {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    t = readCachedArticle(cacheFile, clazz);
                } else {
                    // Creates the cache directory so fetchFromNetwork can write the file.
                    cacheFile.getParentFile().mkdirs();
                    t = fetchFromNetwork(articleId, cachePath, clazz);
                }
            }

        } catch (Exception e) {
            // Any failure on the cache path, including readCachedArticle rejecting a null parse,
            // falls back to the network.
            t = fetchFromNetwork(articleId, cachePath, clazz);
        }

        if (t == null) {
            throw new RuntimeException("亲,您很不幸\n小可出现了未知的问题\n请重新打开该文章或跳过");
        }

        return t;
    }

    /**
     * Returns null when there is no network or the request fails. The exception message thrown
     * inside is discarded by the outer catch.
     */
    private static <T> T fetchFromNetwork(String articleId, String cachePath, Class<T> clazz) {
        T result = null;

        try {
            if (!JVolleyUtils.isNetworkAvailable(KekeApplication.getContext())) {
                throw new RuntimeException("网络不帮忙,请检查网络");
            }

            JsonObject jsonObject = buildArticleRequest(articleId);
            result = JVolleyUtils.getInstance().fetchObject("v9_news_getcontent", jsonObject, clazz);
            // A failed cache write keeps the fetched result.
            try {
                // The cached copy is encrypted by StreamCoding, matching what readCachedArticle
                // decodes.
                StreamCoding.encodeToFile(cachePath, JsonFactory.toJson(result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ee) {
            result = null;
        }
        return result;
    }

    private static JsonObject buildArticleRequest(String articleId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", articleId);
        return jsonObject;
    }

    /**
     * Throwing on a null parse makes getArticle fall back to the network.
     */
    private static <T> T readCachedArticle(File cacheFile, Class<T> clazz) throws Exception {
        T t = JsonFactory.fromJson(StreamCoding.decodeStream(new FileInputStream(cacheFile)), clazz);
        if (t == null) {
            throw new RuntimeException();
        }
        return t;
    }

    /**
     * Loads one article, cache first. The callback is a raw type, so articleType must match it: 3
     * or 4 parses ArticleDetailsT34, and any other value parses ArticleDetailsT12.
     */
    private static class ReadArticle extends Thread {
        public Context context;
        public String articleId;
        public ArticleCallBack callback;
        public int articleType;

        public ReadArticle(Context mainContext, String articleId, ArticleCallBack callBack, int articleType) {
            context = mainContext;
            this.articleId = articleId;
            this.callback = callBack;
            this.articleType = articleType;
            start();
        }

        @Override
        public void run() {
            String cachePath = DownLoadManager.getInstance().getCacheDir();

            try {
                if (!TextUtils.isEmpty(cachePath)) {
                    cachePath += "/" + articleId + ".json";
                }

                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    readLocal(cacheFile);
                } else {
                    fetchRemote(cachePath);
                }
            } catch (Exception e) {
                // Exceptions from readLocal, such as unreadable or empty content or an exception
                // thrown by onSuccess, lead to a remote fetch that overwrites the cache.
                fetchRemote(cachePath);
            }
        }

        /**
         * Every failure here, including a validation throw in dispatch or an exception from
         * onSuccess, ends in onFailed on this thread.
         */
        private void fetchRemote(String cachePath) {
            try {
                JsonObject jsonObject = buildRequest();
                // Field data holds AES-encrypted JSON. The decrypted plain text is cached, unlike
                // getArticle, which caches through StreamCoding.
                String aes = JVolleyUtils.getInstance().sendRequest("v9_news_getcontent", jsonObject).data.getAsString();
                String jsonContent = Aes.decrypt(aes, JVolleyUtils.getInstance().decodeKey, "");
                // The file is written before validation, so content that fails the check is still
                // cached; the next load throws in readLocal and fetches again.
                Utils.writeFile(cachePath, jsonContent);

                if (articleType == 3 || articleType == 4) dispatchT34(jsonContent);
                else dispatchT12(jsonContent);
            } catch (Exception ee) {
                callback.onFailed();
            }
        }

        private JsonObject buildRequest() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", articleId);
            return jsonObject;
        }

        private void readLocal(File cacheFile) throws Exception{
            if (!cacheFile.exists()) return;
            String jsonContent = Utils.readStream(new FileInputStream(cacheFile));

            if (articleType == 3 || articleType == 4) dispatchT34(jsonContent);
            else dispatchT12(jsonContent);
        }

        private void dispatchT12(String jsonContent) {
            ArticleDetailsT12 articleT12 = JsonFactory.fromJson(jsonContent, ArticleDetailsT12.class);
            // A missing or empty content list counts as failure by throwing, which the callers
            // turn into a refetch or onFailed.
            if (articleT12 == null || articleT12.content == null || articleT12.content.size() <= 0) {
                throw new RuntimeException();
            } else {
                callback.onSuccess(articleT12);
            }
        }

        private void dispatchT34(String jsonContent) {
            ArticleDetailsT34 article = JsonFactory.fromJson(jsonContent, ArticleDetailsT34.class);
            if (article == null || article.contents == null || article.contents.size() <= 0) {
                throw new RuntimeException();
            } else {
                callback.onSuccess(article);
            }
        }
    }

    /**
     * Results arrive on the ReadArticle thread; the receiver must switch threads itself before
     * touching views.
     */
    public interface ArticleCallBack<T> {

        void onSuccess(T article);

        void onFailed();
    }

}
