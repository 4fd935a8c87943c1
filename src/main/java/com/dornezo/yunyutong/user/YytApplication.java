/*
 * Runs once as the process's Application object and sets up shared state before any screen starts.
 * It stores the application context and version name in static fields and initialises Prefs and
 * StoragePaths. It hands a single UserDbHelper to DbHolder and the DAOs. It then configures
 * Fresco, MobSDK, the recorder, and SmartRefreshLayout's default header and footer.
 */
package com.dornezo.yunyutong.user;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.mob.MobSDK;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.zlw.main.recorderlib.RecordManager;
import com.dornezo.yunyutong.user.utils.AppUtils;

import app.db.AlarmDao;
import app.db.BabyDao;
import app.db.DbHolder;
import app.db.ReportDao;
import app.db.ReportVoiceDao;
import app.db.UserDao;
import app.db.UserDbHelper;
import util.Prefs;
import util.StoragePaths;

/**
 * 应用入口：全局 context、版本号、数据库和图片库的初始化。
 * Bugly、推送和 MobSDK 的隐私授权在用户同意隐私政策或登录后才进行（见 FirstActivity、AppUtils.initPush）。
 */
public class YytApplication extends Application {

    /**
     * Holds the application context, not an activity's, so it outlives screens; it stays null
     * until onCreate runs.
     */
    public static Context context;
    public static String appVersion;
    public static String versionName;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // appVersion and versionName both get the value AppUtils.getVersionName returns.
        appVersion = versionName = AppUtils.getVersionName(this);
        Prefs.init(this);
        StoragePaths.init(this);

        // 所有 DAO 共用一个数据库帮助类
        DbHolder.instance = new DbHolder();
        // Assignments chain right to left, so the UserDbHelper created last is stored in DbHolder
        // and in five DAO singletons.
        DbHolder.instance.dbHelper = UserDao.getInstance().dbHelper = BabyDao.getInstance().dbHelper
                = AlarmDao.getInstance().dbHelper = ReportDao.getInstance().dbHelper
                = ReportVoiceDao.getInstance().dbHelper = new UserDbHelper(this);

        // 纯 Java 的内存块和转码器，不依赖 Fresco 的本地库
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());

        MobSDK.init(this);
        RecordManager.getInstance().init(this, false);

        // 下拉刷新和加载更多的默认头尾
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new ClassicsHeader(context));
        // Inside both lambdas, context is the lambda parameter that SmartRefreshLayout passes in,
        // not the static field, which it shadows.
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new ClassicsFooter(context));
    }
}
