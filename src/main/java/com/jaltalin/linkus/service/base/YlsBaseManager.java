/*
 * Sets up and holds the process-wide SDK state. initYlsSDK stores the application context and
 * builds a default YlsInitConfig when none is given. It then prepares the log folder, pushes
 * paths, app info and audio settings into the native YlsBase and YlsCall layers, and registers a
 * default-network callback. Network events flow from YlsNetworkCallback through
 * scheduleNetworkChange onto the SDK thread pool, where onNetworkChanged decides whether SIP must
 * register again. Audio toggles write to both the native layer and shared preferences, and record
 * status is fetched by syncRecordStatus, queued on the call pool and parsed by dealRecordStatus.
 */
package com.jaltalin.linkus.service.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.nativecode.ManagerTask;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.NetworkChangeTask;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.BetterAsyncTask;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.DeviceInfoUtil;
import com.jaltalin.linkus.utils.MediaUtil;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.SPUtil;
import com.jaltalin.linkus.utils.SoundManager;
import com.jaltalin.linkus.utils.ThreadPoolManager;
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class YlsBaseManager {
    /**
     * Set by initYlsSDK and shared statically; getContext and setPushInfo read it, so both rely on
     * initialization having run first.
     */
    public static Context appContext;
    /**
     * Tablet flag filled by initYlsSDK from the config override or from device detection; it picks
     * the platform label sent to native code.
     */
    public static boolean pad;
    
    /**
     * Volatile so the double-checked locking in getInstance cannot publish a partly built instance
     * to another thread.
     */
    public static volatile YlsBaseManager instance;
    public SdkCallback sdkCallback;
    /**
     * Starts true so the first handled network change skips YlsCall.handleIpChange; atomic because
     * the SDK pool reads and writes it.
     */
    public final AtomicBoolean firstNetworkChange= new AtomicBoolean(true);
    
    // 1002: 打开远程控制并注册音频变化监听; 1001: 同上并将点击次数设为1
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                    Context context = (Context) msg.obj;
                    RemoteControlUtil.getInstance().open(context);
                    MediaUtil.getInstance().registerAudioChangeReceiver();
                    break;
                case 1001:
                    Context con = (Context) msg.obj;
                    RemoteControlUtil.getInstance().open(con);
                    MediaUtil.getInstance().registerAudioChangeReceiver();
                    RemoteControlUtil.getInstance().setClickCount(1);
                    break;
            }
        }
    };
    
    /**
     * Always notifies the call state listener first, then compares the current local IP with the
     * last one kept in ConnectionUtils. If logged in and a real change is detected, it stores the
     * new IP, resets register time and retry count, repeats the cached login and registers SIP
     * again. The finally block clears the pool's SDK list even when an exception was logged.
     */
    private Void onNetworkChanged(Context context) {
        try {
            String localIp = NetWorkUtil.getLocalIp();
            LogUtil.w("onNetworkChanged localeIp=%s", localIp);
            CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
            if (callStateCallback != null) {
                callStateCallback.onConnectChange();
            }
            if (NetWorkUtil.getNetWorkType(context) == 3 && localIp.equals(ConnectionUtils.getLastIp())) {
                LogUtil.w("wifi\u6f2b\u6e38\u4e0d\u7528\u91cd\u65b0\u6ce8\u518c");
            } else {
                // The new IP is stored even when not logged in, so a later change is compared
                // against this address.
                ConnectionUtils.setLastIp(localIp);
                if (YlsLoginManager.getInstance().isLoginEd()) {
                    LogUtil.w("onNetworkChanged isLoginEd, lastIp=%s", ConnectionUtils.getLastIp());
                    int netWorkType = NetWorkUtil.getNetWorkType(context);
                    // Register time and retry count are cleared before registerSip below, so that
                    // call starts from fresh counters.
                    ConnectionUtils.setRegisterTime(0L);
                    YlsCallManager.getInstance().resetRegisterRetry();
                    YlsLoginManager.getInstance().cacheLogin(netWorkType);
                    // 首次网络变化只清除标记,之后的变化通知底层IP已改变
                    if (isFirstNetworkChange()) {
                        setFirstNetworkChange(false);
                    } else {
                        YlsCall.handleIpChange();
                    }
                    YlsCallManager.getInstance().registerSip();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "onNetworkChanged");
        } finally {
            ThreadPoolManager.getInstance().clearSdkList();
        }
        return null;
    }
    
    /**
     * Lazy singleton; the lock is taken only while instance is still null.
     */
    public static YlsBaseManager getInstance() {
        if (instance == null) {
            synchronized (YlsBaseManager.class) {
                if (instance == null) {
                    instance = new YlsBaseManager();
                }
            }
        }
        return instance;
    }
    
    public static boolean isIsPad() {
        return pad;
    }
    
    // ==================== 音频处理 ====================
    
    public void agcSetting(Context context, boolean Enable) {
        // The native flag is 1 or 0, and the same boolean is saved under setting_agc so the stored
        // preference matches native state.
        YlsBase.agcSetting(Enable ? 1 : 0);
        SPUtil.setParam(context, "setting_agc", Enable);
    }
    
    public void echoSetting(Context context, boolean Enable) {
        // Enabling always sends mode 3, disabling sends 0; the second argument is 20 in both
        // cases.
        int mode = 3;
        YlsBase.echoSetting(Enable ? mode : 0, 20);
        SPUtil.setParam(context, "setting_ec", Enable);
    }
    
    public Context getContext() {
        return appContext;
    }
    
    public String getProjectPath(Context c){
        // Prefers external app storage and falls back to internal storage; returns null when
        // neither is available or the yls_sdk folder cannot be made, which initYlsSDK treats as
        // failure.
        File externalFilesDir = c.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = c.getFilesDir();
        }
        if (externalFilesDir == null) {
            return null;
        }
        String folderPath = externalFilesDir.getAbsolutePath() + "/yls_sdk";
        if (!TextUtils.isEmpty(folderPath)) {
            File file = new File(folderPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Checked again because mkdirs can fail without throwing; a folder that still does not
            // exist yields null.
            if (!file.exists()) {
                return null;
            }
        }
        return folderPath;
    }
    
    public SdkCallback getSdkCallback() {
        return sdkCallback;
    }
    
    /**
     * 初始化SDK
     * @param context 上下文
     * @param config 配置类
     * @return 初始化结果
     */
    public ResultVo initYlsSDK(Context context, YlsInitConfig config) {
        // Stored before anything else and kept even if initialization fails later in this method.
        appContext = context;
        // A null config falls back to defaults rooted at the yls_sdk folder: call waiting off,
        // AGC, echo and noise control on, an empty key and no codec; if that folder cannot be
        // made, -3000 is returned.
        if (config == null) {
            String defaultRootPath = getProjectPath(context);
            if (TextUtils.isEmpty(defaultRootPath)) {
                LogUtil.w("error: ylsPath init failed!!!");
                return new ResultVo(-3000, "ylsPath init failed!!!");
            }
            config = new YlsInitConfig.Builder(defaultRootPath)
                    .supportCallWaiting(false)
                    .agc(true)
                    .ec(true)
                    .nc(true)
                    .key("")
                    .build();
        }
        //log文件夹
        String ylsPath = config.getYlsPath();
        // An empty path in a supplied config also falls back to the default folder; -3001 is
        // returned when there is no such folder or the directory still does not exist after mkdirs.
        if(TextUtils.isEmpty(ylsPath)){
            ylsPath = getProjectPath(context);
        }
        File file = ylsPath == null ? null : new File(ylsPath);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        if (file == null || !file.exists()) {
            LogUtil.w("error: ylsPath init failed!!!");
            return new ResultVo(-3001, "ylsPath init failed!!!");
        }
        // The native layer receives the same folder as both its file folder and its project path.
        YlsBase.setFileFolder(ylsPath);
        YlsBase.setProjectPath(ylsPath);
        //sip日志地址
        String sdkLogPath = ylsPath + "/yls_log/sdk.log";
        String sipLogPath = ylsPath + "/yls_log/sip.log";
        // LogUtil writes into the same yls_log folder that holds the native sdk.log and sip.log,
        // and is told whether the APK is debuggable.
        LogUtil.init(CommonUtil.isApkInDebug(context),ylsPath + "/yls_log");
        //sdklog及siplog初始化,日志地址,sdk日志文件名
        YlsBase.setSdkAndSipLog(sdkLogPath,sipLogPath);
        //设备id
        String deviceUUID = DeviceInfoUtil.getDeviceUUID(context);
    
        String appVersion = DeviceInfoUtil.getAppVersion(context);
        //平板标识
        pad = config.getPad() != null ? config.getPad() : DeviceInfoUtil.isPad(context);
        //平板或手机标识
        String pad = YlsBaseManager.pad ? "pad" : "android";
        String prefix_country = Locale.getDefault().getLanguage();
        // Device UUID and the SDK name go to native code as UTF-8 bytes; the language is that of
        // the default locale, for example "en".
        YlsBase.initAppInfo(appVersion, pad, deviceUUID.getBytes(StandardCharsets.UTF_8), prefix_country, 1, "yls_sdk".getBytes(StandardCharsets.UTF_8));
        
        //设置音频编码格式
        if(!TextUtils.isEmpty(config.getCodeC())){
            SPUtil.setParam(context, "codec", config.getCodeC());
        }
        YlsCall.initSip(context, config.getCodeC());
        echoSetting(context, config.isEc());
        agcSetting(context, config.getAgc());
        ncSetting(context, config.getNc());
        SPUtil.setParam(context, "setting_call_waiting", config.isSupportCallWaiting());
        DatabaseManager.getInstance();
        DatabaseManager.appContext = context;
        // The key is null when the Builder never set one; the default config passes an empty
        // string.
        DatabaseManager.passphrase = config.getKey();
        YlsBase.startEventListener(context);
        //监听网络变化
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Every onAvailable on this callback leads to scheduleNetworkChange, and onLost only
            // informs the call state listener.
            cm.registerDefaultNetworkCallback(new YlsNetworkCallback(this, context));
            LogUtil.w("registerNetworkCallback: using NetworkCallback (API 24+)");
        }
        
        MediaUtil.init(context);
        SoundManager.getInstance().init(context);
        LogUtil.w("initYlsSDK success");
        return new ResultVo(0,"initYlsSDK success");
    }
    
    /**
     * Hands the network-change work to the SDK event pool as a FutureTask, so it runs on that pool
     * rather than inside the ConnectivityManager callback.
     */
    public final void scheduleNetworkChange(final Context context) {
        FutureTask<Void> task = new FutureTask<>(new NetworkChangeTask(context, 1, this));
        ThreadPoolManager.getInstance().handlerSdkEvent(task);
    }
    
    public boolean isFirstNetworkChange() {
        return firstNetworkChange.get();
    }
    
    public void ncSetting(Context context, boolean Enable) {
        YlsBase.noiseSetting(Enable ? 1 : 0);
        SPUtil.setParam(context, "setting_nc", Enable);
    }
    
    public void setFirstNetworkChange(boolean value) {
        firstNetworkChange.set(value);
    }
    
    /**
     * 设置pushInfo信息
     */
    public void setPushInfo(String deviceToken, String voipToken, RequestCallback requestCallback) {
        new BetterAsyncTask() {
            @Override
            public Object doInBackground(Object[] params) {
                LogUtil.w("==============setPushInfo===============");
                if (!NetWorkUtil.isNetworkConnected(appContext)) {
                    return -1000;
                }
                if (!YlsLoginManager.getInstance().isLoginEd() && !YlsLoginManager.getInstance().isConnected()) {
                    return -2000;
                }
                int sysTyp = 1;
                return YlsBase.setPushInfo(deviceToken, voipToken, sysTyp);
            }
            
            @Override
            public void onCancelled() {
                super.onCancelled();
                requestCallback.onException(new Throwable("cancel setPushInfo"));
            }
            
            @Override
            public void onPostExecute(Object obj) {
                // A result of 0 is reported as onSuccess(true); any other code, including -1000
                // and -2000, goes to onFailed unchanged.
                Integer result = (Integer) obj;
                super.onPostExecute(result);
                if (requestCallback != null) {
                    if (result != 0) {
                        requestCallback.onFailed(result);
                    } else {
                        requestCallback.onSuccess(true);
                    }
                }
            }
        }.executeOnExecutor2(ThreadPoolManager.getInstance().getSdkPool());
    }
    
    public void setSdkCallback(SdkCallback sdkCallback) {
        this.sdkCallback = sdkCallback;
    }
    
    /**
     * 触发同步录音状态的方法,
     * 结果通过CallStateCallback的onCallStateChange回调
     */
    public void syncRecordStatus() {
        // Does nothing outside a call or when the native query returns a non-zero code; otherwise
        // the response is queued on the call pool, so the caller receives no result directly.
        if (YlsCallManager.getInstance().isInCall()) {
            ResultVo rsp = YlsBase.getCallRecordStatus();
            if (rsp.getCode() == 0) {
                FutureTask<Void> task = new FutureTask<>(new ManagerTask(1, rsp));
                ThreadPoolManager.getInstance().handlerCall(task);
            }
        }
    }
    
    /**
     * Static bridge to the private onNetworkChanged; returning Void lets it serve as the body of a
     * Callable-style task.
     */
    public static Void runNetworkChange(YlsBaseManager manager, Context context) {
        return manager.onNetworkChanged(context);
    }
    
    /**
     * Expects the response object to be a JSON string holding a call_list array. Each entry's
     * record status is converted by YlsCallManager, then a single state change built from the
     * first call is sent; an empty or missing list sends nothing. Exceptions are logged, and the
     * pool's call list is cleared in every case.
     */
    public static Void dealRecordStatus(ResultVo rsp) {
        try {
            String json = (String) rsp.getObject();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("call_list")) {
                    JSONArray callList = jsonObject.getJSONArray("call_list");
                    int length = callList.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            // optJSONObject yields null for an entry that is not an object, and
                            // that null is passed on as is.
                            JSONObject callObject = callList.optJSONObject(i);
                            YlsCallManager.getInstance().convertRecordStatus(callObject);
                        }
                        InCallVo firstCall = YlsCallManager.getInstance().getFirstCall();
                        YlsCallManager.getInstance().getCallStateCallback()
                                .onCallStateChange(new CallStateVo(firstCall));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "syncRecordStatus");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }
}
