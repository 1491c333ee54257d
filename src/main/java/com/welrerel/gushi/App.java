/*
 * Sets up process-wide state at startup: logging, the user agent for network media, the files
 * path, the saved account, analytics setup gated on stored consent, and the activity tracker that
 * drives isAppForeground. The many public static fields act as global state shared across the app.
 * It also builds ExoPlayer data source factories that read through a lazily created download
 * cache. Those factories rely on onCreate having already set userAgent.
 */
package com.welrerel.gushi;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.zenvivel.umlibrary.UMPostUtils;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.welrerel.gushi.bean.LoginEntity;
import com.welrerel.gushi.bean.PriceEntity;
import com.welrerel.gushi.bean.ThirdUserTicket;
import com.welrerel.gushi.bean.UserInfoEntity;
import com.welrerel.gushi.manager.AccountManager;
import com.welrerel.gushi.utils.SpHelper;

import common.log.logger.AppLogger;
import common.log.logger.LogFormatStrategy;
import common.log.logger.LogcatAdapter;

import java.io.File;

public class App extends Application {

    private File cacheBaseDir;
    /**
     * Set in onCreate and null before it, so an HTTP factory built earlier would carry a null
     * agent.
     */
    protected String userAgent;

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSourceFactory(userAgent, listener);
    }

    public static PriceEntity priceInfo = new PriceEntity();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        LogFormatStrategy.Builder config = LogFormatStrategy.builder();
        config.showThreadInfo(false);
        config.methodCount(0);
        config.methodOffset(7);
        config.tag("tongbufu");
        LogFormatStrategy formatStrategy = config.build();
        AppLogger.addLogAdapter(new LogcatAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                // Returning false for every priority and tag means this adapter prints nothing,
                // whatever the format settings above.
                return false;
            }
        });

        userAgent = Util.getUserAgent(this, "ExoPlayer2018");
        // Ends with a separator so callers can append a file name directly.
        filesDirPath = getFilesDir().getPath() + File.separator;
        AccountManager.Companion.getInstance().initUserInfo();
        //友盟统计
        String UMENG_APPKEY = "";
        String UMENG_CHANNEL = "";
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Numeric manifest meta-data comes back as an Integer, so both types are accepted and
            // an Integer is turned into its decimal text. Any other type, or no entry, leaves the
            // empty string. A missing meta-data bundle throws, is caught, and also leaves the
            // value empty.
            Object appKey = appInfo.metaData.get("UMENG_APPKEY");
            if (appKey instanceof Integer) {
                UMENG_APPKEY = appInfo.metaData.getInt("UMENG_APPKEY") + "";
            } else if (appKey instanceof String) {
                UMENG_APPKEY = appInfo.metaData.getString("UMENG_APPKEY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same lookup for the channel, in its own try block so a failure on the key does not skip
        // it.
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Object channel = appInfo.metaData.get("UMENG_CHANNEL");
            if (channel instanceof Integer) {
                UMENG_CHANNEL = appInfo.metaData.getInt("UMENG_CHANNEL") + "";
            } else if (channel instanceof String) {
                UMENG_CHANNEL = appInfo.metaData.getString("UMENG_CHANNEL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UMPostUtils.INSTANCE.preInit(this, UMENG_APPKEY, UMENG_CHANNEL);
        // The flag defaults to true when never stored. Full init therefore runs only after it has
        // been saved as false; until then only preInit runs and a first_in event is sent.
        boolean isFirst = SpHelper.INSTANCE.getBoolean("isFirstAgreement", true);
        if (!isFirst) {
            AppLogger.debug("APPLICATION 初始化第三方SDK");
            UMPostUtils.INSTANCE.init(this);
        } else {
            UMPostUtils.INSTANCE.onEvent(this, "first_in");
        }


        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
    }

    public static AccountManager.AccountAuthEnum accountAuthState = AccountManager.AccountAuthEnum.NOTHING;

    public static Context appContext = null;
    public static UserInfoEntity userInfo = new UserInfoEntity();
    public static LoginEntity loginInfo = new LoginEntity();
    public static ThirdUserTicket thirdUserTicket = new ThirdUserTicket();
    public static String appToken;
    public static String token = "";
    public static String filesDirPath = "";
    public static String sWxQrcodeImgPath = "";
    public static String startPage = "home";
    public static String lastPage = "";
    public static String selectedTierName;
    public static Uri wxQrcodeUri;
    public static boolean isLogin;
    public static boolean vipCodeConverted = false;
    public static boolean couponConverted = false;
    public static String pendingAction = "";
    public static boolean pendingRefresh = false;
    public static boolean isAppForeground = true;

    /**
     * Created on the thread that runs the Application, the main thread, so posted tasks such as
     * the tracker's reset run there.
     */
    Handler handler = new Handler();

    /**
     * Synchronized so concurrent callers share one cache instance instead of each opening the same
     * directory.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            if (cacheBaseDir == null) {
                // Prefer external app storage, fall back to internal files dir
                cacheBaseDir = getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable.
                if (cacheBaseDir == null) {
                    cacheBaseDir = getFilesDir();
                }
            }
            File downloadDirectory = new File(cacheBaseDir, "downloads");
            // NoOpCacheEvictor never removes entries, so the downloads folder keeps growing.
            downloadCache = new SimpleCache(downloadDirectory, new NoOpCacheEvictor());
        }
        return downloadCache;
    }

    private Cache downloadCache;

    public DataSource.Factory createCacheDataSourceFactory(TransferListener listener) {
        // Network URIs go through the HTTP factory with the app user agent.
        // DefaultDataSourceFactory also serves local and content URIs.
        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(listener));
        // The write sink is null, so data fetched upstream is not added to the cache; spans
        // already cached are read back through FileDataSourceFactory.
        return new CacheDataSourceFactory(getDownloadCache(), upstreamFactory, new FileDataSourceFactory(), null, 2, null);
    }

}
