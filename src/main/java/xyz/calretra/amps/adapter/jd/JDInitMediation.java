/*
 * Runs the JD SDK's one-time asynchronous init for all JD adapters and passes its result to every
 * caller waiting on it. initSDK answers at once when init has already succeeded or failed, or when
 * SystemUtil.hasSdk reports its class missing. Otherwise it queues the caller's callback and
 * starts init only if none is in flight. The init result handlers set the stored state, call every
 * queued callback and then clear the queue. Privacy settings from the init config reach the SDK
 * through a JADPrivateController built for each init.
 */
package xyz.calretra.amps.adapter.jd;

import android.content.Context;
import android.text.TextUtils;

import com.jd.ad.sdk.bl.initsdk.JADInitCallback;
import com.jd.ad.sdk.bl.initsdk.JADPrivateController;
import com.jd.ad.sdk.bl.initsdk.JADYunSdk;
import com.jd.ad.sdk.bl.initsdk.JADYunSdkConfig;
import com.jd.ad.sdk.dl.baseinfo.JADLocation;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.AMPSSDK;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.common.AMPSErrorCode;
import xyz.calretra.amps.config.model.AMPSLocation;
import xyz.calretra.amps.init.AMPSInitAdapterConfig;
import xyz.calretra.amps.init.inter.AMPSChannelInitMediation;
import xyz.calretra.amps.init.inter.IAMPSChannelInitCallBack;
import xyz.calretra.amps.tool.AMPSLogUtil;
import xyz.calretra.common.tool.utils.SystemUtil;

/**
 * 京东的初始化类
 */
public class JDInitMediation extends AMPSChannelInitMediation {
    /**
     * The single shared instance, created by getInstance.
     */
    private static JDInitMediation instance;
    /**
     * Once set to 2 it is never reset in this class, so after a failed init every later request
     * fails at once without retrying.
     */
    private int initResult = 0;// 初始化状态 0 未初始化 1 已初始化 2初始化失败

    /**
     * Callbacks waiting for the in-flight init; the list is static, shared by all adapters, and
     * read and cleared under the instance lock in the init handlers.
     */
    private static List<IAMPSChannelInitCallBack> mCallBackList = new ArrayList<>();

    /**
     * True from the start of asyncInit until its result, so concurrent requests only queue their
     * callback instead of starting a second init.
     */
    private boolean isInitIng = false;

    /**
     * Synchronized, so callers racing on the first call all get the same instance.
     */
    public static synchronized JDInitMediation getInstance() {
        if (instance == null) {
            synchronized (JDInitMediation.class) {
                instance = new JDInitMediation();
            }
        }
        return instance;
    }

    /**
     * Synchronized on the instance, the same lock the init handlers take, so queuing a callback
     * cannot interleave with the handlers walking and clearing the queue.
     */
    @Override
    public synchronized void initSDK(AMPSInitAdapterConfig initAdapterConfig, IAMPSChannelInitCallBack ampsChannelInitCallBack) {

        if (!SystemUtil.hasSdk("com.beizi.fusion.BeiZis")) {
            initSDKFail(ampsChannelInitCallBack, new AMPSError(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_SDK_NOT_IMPORT.getErrorCode(),
                    AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_SDK_NOT_IMPORT.getErrorMsg()));
            return;
        }

        // A success seen either by the SDK itself or by this class short-circuits, and the
        // callback is not queued.
        if (JADYunSdk.isInitSuccess() || initResult == 1) {
            initSDKSuccess(ampsChannelInitCallBack);
            return;
        }
        //2 初始化失败
        if (initResult == 2) {
            initSDKFail(ampsChannelInitCallBack,
                    new AMPSError(
                            AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_INIT_ERROR.getErrorCode(),
                            AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_INIT_ERROR.getErrorMsg()
                    )
            );
            return;
        }
        // A null callback is not queued, but such a caller can still start init.
        if (ampsChannelInitCallBack != null) {
            mCallBackList.add(ampsChannelInitCallBack);
        }
        // Later callers return here; their callback fires from the pending init result.
        if (isInitIng) {
            return;
        }
        isInitIng = true;

        initJDSDK(initAdapterConfig, ampsChannelInitCallBack);
    }

    @Override
    public String getNetworkVersion() {
        return JADYunSdk.getSDKVersion();
    }

    @Override
    public String getNetworkName() {
        return "JD";
    }


    /**
     * 初始化京东SDK
     *
     * @param initAdapterConfig
     * @param callBack
     */
    private void initJDSDK(AMPSInitAdapterConfig initAdapterConfig, IAMPSChannelInitCallBack callBack) {
        Context context = AMPSSDK.getContext();
        // Init needs the AMPS application context and a non-empty app id. Otherwise this caller
        // fails straight away, and leaves the queue so that a later call can start init again.
        if (context == null || initAdapterConfig == null || TextUtils.isEmpty(initAdapterConfig.getAppId())) {
            isInitIng = false;
            mCallBackList.remove(callBack);
            initSDKFail(callBack,
                    new AMPSError(
                            AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_INIT_ERROR.getErrorCode(),
                            AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_INIT_ERROR.getErrorMsg()
                    )
            );
            return;
        }
        String appId = initAdapterConfig.getAppId();

        // Debug mode in the AMPS config switches on SDK logging.
        JADYunSdkConfig jadYunSdkInfo = new JADYunSdkConfig.Builder()
                .setAppId(appId) //设置京东分配的appId
                .setEnableLog(initAdapterConfig.isDebug())
                .setPrivateController(createPrivateController(initAdapterConfig))
                .build(); //app初始化，必备

        // asyncInit returns before the outcome is known; the state updates and the callback
        // fan-out all happen in these handlers.
        JADYunSdk.asyncInit(context, jadYunSdkInfo, new JADInitCallback() {
            @Override
            public void onInitSuccess() {
                try {
                    //调用成功回调
                    isInitIng = false;
                    initResult = 1;
                    AMPSLogUtil.d("amps_log_tag", "JDSDK init success");
                    synchronized (JDInitMediation.this) {
                        if (mCallBackList != null && mCallBackList.size() > 0) {
                            for (IAMPSChannelInitCallBack initCallBack : mCallBackList) {
                                initSDKSuccess(initCallBack);
                            }
                        }
                        // Cleared after the loop so each waiting callback fires once for this
                        // init.
                        mCallBackList.clear();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInitFailure(int code, String msg) {
                try {
                    //调用失败回调
                    initResult = 2;
                    isInitIng = false;
                    synchronized (JDInitMediation.this) {
                        if (mCallBackList != null && mCallBackList.size() > 0) {
                            for (IAMPSChannelInitCallBack initCallBack : mCallBackList) {
                                initSDKFail(initCallBack, new AMPSError(String.valueOf(code), msg));
                            }
                        }
                        mCallBackList.clear();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each getter reads the privacy config on every call; when it is absent, OAID is null,
     * location use is allowed, and IP handling falls back to the SDK defaults.
     */
    private JADPrivateController createPrivateController(AMPSInitAdapterConfig params) {
        return new JADPrivateController() {
            @Override
            public String getOaid() {
                if (params.getPrivacyConfig() != null) {
                    return params.getPrivacyConfig().getDevOaid();
                }
                return null;
            }

            @Override
            public boolean isCanUseLocation() {
                if (params.getPrivacyConfig() != null) {
                    return params.getPrivacyConfig().isCanUseLocation();
                }
                return true;
            }

            @Override
            public JADLocation getLocation() {
                // When the SDK may collect location itself its default is used; only when that is
                // barred does the host's location replace it, e.g. latitude 31.2 and longitude
                // 121.5 become a JADLocation with those values.
                boolean canUseLocation = isCanUseLocation();
                if (canUseLocation) {
                    //开发者在合适的时机将位置回传给广告
                    return super.getLocation();
                } else {
                    if (params.getPrivacyConfig() != null) {
                        AMPSLocation ampsLocation = params.getPrivacyConfig().getLocation();
                        if (ampsLocation != null) {
                            JADLocation jADLocation = new JADLocation();
                            jADLocation.setLatitude(ampsLocation.getLatitude());
                            jADLocation.setLongitude(ampsLocation.getLongitude());
                            return jADLocation;
                        }
                    }
                }
                // Reached when collection is barred but no privacy config or location was
                // supplied.
                return super.getLocation();
            }

            @Override
            public boolean isCanUseIP() {
                if (params.getPrivacyConfig() != null) {
                    return params.getPrivacyConfig().isCanUseIP();
                }
                // Unlike location, IP permission falls back to the SDK's own default rather than
                // to true.
                return super.isCanUseIP();
            }

            @Override
            public String getIP() {
                // Same pattern as getLocation: a host-supplied IP is used only when IP collection
                // is barred, and an empty string counts as none.
                if (isCanUseIP()) {
                    //开发者在合适的时机将设备ip回传给广告
                    return super.getIP();
                } else {
                    if (params.getPrivacyConfig() != null) {
                        String ipStr = params.getPrivacyConfig().getIP();
                        if (!TextUtils.isEmpty(ipStr)) {
                            return ipStr;
                        }
                    }
                }
                return super.getIP();
            }
        };
    }
}
