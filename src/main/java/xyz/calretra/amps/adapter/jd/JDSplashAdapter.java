/*
 * Adapts a JD splash ad to the AMPS splash adapter contract. Both loadNetworkAd and startBid go
 * through initSDK, and only a successful channel init leads to loadSplashAd. loadSplashAd builds a
 * slot from the view size, mTimeout as the tolerate time, a skip time of 5 and a visible skip
 * button. onRenderSuccess stores the view and reports either a bid price or a load, and showAd
 * later adds that stored view to the caller's container. Exposure, click and close events go only
 * to the base adapter callbacks.
 */
package xyz.calretra.amps.adapter.jd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jd.ad.sdk.dl.model.JADSlot;
import com.jd.ad.sdk.splash.JADSplash;
import com.jd.ad.sdk.splash.JADSplashListener;

import xyz.calretra.amps.ad.splash.adapter.AMPSSplashAdAdapterListener;
import xyz.calretra.amps.ad.splash.adapter.AMPSSplashAdapter;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.common.AMPSErrorCode;
import xyz.calretra.amps.init.inter.IAMPSChannelInitCallBack;
import xyz.calretra.amps.inner.AMPSAdBiddingListener;
import xyz.calretra.amps.model.AMPSAdapterModel;
import xyz.calretra.amps.tool.AMPSLogUtil;

public class JDSplashAdapter extends AMPSSplashAdapter {

    // 京东开屏类
    private JADSplash mJADSplash;
    // 开屏视图
    private View mAdView;

    @Override
    public void loadNetworkAd(Context context, AMPSAdapterModel adapterModel, AMPSSplashAdAdapterListener adapterListener) {
        super.loadNetworkAd(context, adapterModel, adapterListener);

        //若开启竞价属性，并且存在广告
        if (isBidding && mJADSplash != null) {

            // In bidding mode the splash loaded during startBid is reused, so no second request is
            // made.
            onAdLoad();

        } else {

            initSDK();

        }

    }


    @Override
    public void startBid(Context context, AMPSAdapterModel adapterModel, AMPSAdBiddingListener adapterListener) {
        super.startBid(context, adapterModel, adapterListener);

        // The bid price is reported later, from onRenderSuccess, not here.
        initSDK();
    }


    @Override
    public boolean isValid() {
        // Becomes true once loadSplashAd creates the splash, even before it has rendered.
        return mJADSplash != null;
    }

    @Override
    public void showAd(ViewGroup viewGroup) {


        // All three must be present; mAdView stays null until onRenderSuccess, so calling showAd
        // earlier takes the error branch.
        if (mJADSplash != null && viewGroup != null && mAdView != null) {
            viewGroup.addView(mAdView);
        } else {

            // The container-null error is reported whichever of the three values is missing.
            onAdShowFailed(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorCode(), AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorMsg());
        }
    }

    @Override
    public void destroy() {

        // The SDK object and the view are released before super.destroy, the reverse of the order
        // in the native adapter.
        if (mJADSplash != null) {
            mJADSplash.destroy();
        }

        mAdView = null;

        mJADSplash = null;

        super.destroy();
    }

    private void initSDK() {
        JDInitMediation.getInstance().initSDK(mInitAdapterConfig, new IAMPSChannelInitCallBack() {
            @Override
            public void successCallBack() {

                // The splash is loaded only after the channel init succeeds.
                loadSplashAd();
            }

            @Override
            public void failCallBack(AMPSError error) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onLoadFailure code:" + error.getCode() + " message:" + error.getMessage());

                onAdFailed(error.getCode(), error.getMessage());

            }
        });

    }

    private void loadSplashAd() {

        AMPSLogUtil.d("amps_log_tag", "JDSDK start loadSplashAd spaceId:" + mSpaceId);

        //广告位参数设置
        JADSlot slot = new JADSlot.Builder()
                .setSlotID(mSpaceId)
                .setSize(viewWidthDp, viewHeightDp)
                .setTolerateTime(mTimeout)
                .setSkipTime(5)
                .setSkipButtonHidden(false)
                .build();

        //创建开屏广告
        mJADSplash = new JADSplash(mContext, slot);

        mJADSplash.loadAd(new JADSplashListener() {
            @Override
            public void onLoadSuccess() {
                // Load success only logs; readiness is signalled once a rendered view exists.
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onLoadSuccess ");
            }

            @Override
            public void onLoadFailure(int errorCode, String errorMessage) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onLoadFailure " + "code:" + errorCode + ";msg:" + errorMessage);

                onAdFailed(String.valueOf(errorCode), errorMessage);

            }

            @Override
            public void onRenderSuccess(View view) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onRenderSuccess ");

                // The view is kept for showAd to attach later.
                mAdView = view;

                // The price starts at 0, so a missing extra or a throw reports 0, and a negative
                // price such as -1 becomes 0.
                int price = 0;
                try {

                    if (mJADSplash != null && mJADSplash.getJADExtra() != null) {

                        price = mJADSplash.getJADExtra().getPrice();
                    }

                    if (price < 0) {
                        price = 0;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                //若需要竞价，则上报竞价结果
                if (isBidding) {

                    // In bidding mode only the price is reported; loadNetworkAd later reports the
                    // load when it finds mJADSplash.
                    onC2SBiddingSuccess(price);

                } else {

                    onAdLoad();

                }

            }

            @Override
            public void onRenderFailure(int errorCode, String errorMessage) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onRenderFailure " + "code:" + errorCode + ";msg:" + errorMessage);

                // A render failure is reported the same way as a load failure.
                onAdFailed(String.valueOf(errorCode), errorMessage);

            }

            @Override
            public void onExposure() {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onExposure ");

                // Exposure is forwarded only to the base callback; there is no separate listener
                // here.
                onAdShow();

            }

            @Override
            public void onClick() {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onClick ");

                onAdClicked();

            }

            @Override
            public void onClose() {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadSplashAd onClose ");

                // Close maps to dismiss, and the view stays in the container until destroy clears
                // the reference.
                onAdDismiss();

            }
        });

    }

}
