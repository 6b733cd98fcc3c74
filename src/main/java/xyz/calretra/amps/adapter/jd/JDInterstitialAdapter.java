/*
 * Adapts the JD interstitial SDK to the AMPS interstitial adapter contract, with the same init,
 * load and bid flow as the JD banner adapter. Loads and bids both wait on the shared
 * JDInitMediation before building a JADInterstitial for the slot, and its render callback reports
 * either a clamped bid price or a load. The rendered view is not kept here: showAd hands the
 * Activity to the SDK's own showAd, and validity needs only the SDK object. After a bid,
 * loadNetworkAd reports the existing ad instead of loading again.
 */
package xyz.calretra.amps.adapter.jd;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jd.ad.sdk.dl.model.JADSlot;
import com.jd.ad.sdk.interstitial.JADInterstitial;
import com.jd.ad.sdk.interstitial.JADInterstitialListener;

import xyz.calretra.amps.ad.interstitial.adapter.AMPSInterstitialAdAdapterListener;
import xyz.calretra.amps.ad.interstitial.adapter.AMPSInterstitialAdapter;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.common.AMPSErrorCode;
import xyz.calretra.amps.init.inter.IAMPSChannelInitCallBack;
import xyz.calretra.amps.inner.AMPSAdBiddingListener;
import xyz.calretra.amps.model.AMPSAdapterModel;
import xyz.calretra.amps.tool.AMPSLogUtil;

public class JDInterstitialAdapter extends AMPSInterstitialAdapter {
    /**
     * Assigned in loadInterstitialAd before loadAd, so it is non-null from the start of a request
     * until destroy.
     */
    private JADInterstitial mJADInterstitial;

    @Override
    public void loadNetworkAd(Context context, AMPSAdapterModel adapterModel, AMPSInterstitialAdAdapterListener listener) {
        super.loadNetworkAd(context, adapterModel, listener);

        // After a bid the interstitial already exists, so the load just reports it; otherwise a
        // full init and load runs.
        if (isBidding && mJADInterstitial != null){

            onAdLoad();

        }else {
            initSDK();
        }
    }

    @Override
    public void startBid(Context context, AMPSAdapterModel adapterModel, AMPSAdBiddingListener adBiddingListener) {
        super.startBid(context, adapterModel, adBiddingListener);
        // Bidding runs the full init and load, and the price arrives in onRenderSuccess.
        initSDK();
    }

    @Override
    public boolean isValid() {

        // Becomes true as soon as a request has started, not only after render, since the instance
        // is created before loading.
        return mJADInterstitial != null;
    }

    @Override
    public void showAd(Activity container) {
        // A missing ad and a missing Activity share the container-null error.
        if (mJADInterstitial == null || container == null) {
            onAdShowFailed(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorCode(), AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorMsg());
            return;
        }

        // The SDK presents the ad from the given Activity; the impression is reported later
        // through onExposure.
        mJADInterstitial.showAd(container);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Exceptions from the SDK's destroy are caught and logged rather than passed to the
        // caller.
        try {
            if (mJADInterstitial != null) {
                mJADInterstitial.destroy();
            }
            mJADInterstitial = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initSDK(){
        // successCallBack can run synchronously when init is already done, or later from the init
        // handlers.
        JDInitMediation.getInstance().initSDK(mInitAdapterConfig, new IAMPSChannelInitCallBack() {
            @Override
            public void successCallBack() {
                loadInterstitialAd();
            }

            @Override
            public void failCallBack(AMPSError error) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onLoadFailure code:" + error.getCode() + " message:" + error.getMessage());
                onAdFailed(error.getCode(), error.getMessage());
            }
        });
    }

    private void loadInterstitialAd() {
        AMPSLogUtil.d("amps_log_tag", "JDSDK start loadInterstitialAd spaceId:" + mSpaceId);
        // Unlike the banner slot, no close-button option is set here.
        JADSlot adSlot = new JADSlot.Builder()
                .setSlotID(mSpaceId)
                .setSize(expressViewWidthDp ,expressViewHeightDp)
                .build();

        mJADInterstitial = new JADInterstitial(mContext, adSlot);
        mJADInterstitial.loadAd(new JADInterstitialListener() {
            @Override
            public void onLoadSuccess() {
                // Not reported upward; loading is signalled once render succeeds.
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onLoadSuccess");
            }

            @Override
            public void onLoadFailure(int errorCode, String errorMessage) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onLoadFailure errorCode:" + errorCode + " errorMsg:" + errorMessage);
                onAdFailed(String.valueOf(errorCode), errorMessage);
            }

            @Override
            public void onRenderSuccess(View view) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onRenderSuccess");
                //渲染成功，读取出价
                int price = 0;
                // The price stays 0 when no extra info exists or when reading it throws, and a
                // negative value such as -5 becomes 0.
                try {
                    if (mJADInterstitial != null && mJADInterstitial.getExtra() != null) {
                        price = mJADInterstitial.getExtra().getPrice();
                    }
                    if (price < 0) {
                        price = 0;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // A bid reports the price, while a plain load reports the ad as ready.
                if (isBidding) {
                    onC2SBiddingSuccess(price);
                } else {
                    onAdLoad();
                }
            }

            @Override
            public void onRenderFailure(int errorCode, String errorMessage) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onRenderFailure code:" + errorCode + ";msg:" + errorMessage);
                // A render failure ends the request the same way as a load failure.
                onAdFailed(String.valueOf(errorCode), errorMessage);
            }

            // Exposure, click and close map directly onto the AMPS show, click and dismiss events.
            @Override
            public void onExposure() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onExposure");
                onAdShow();
            }

            @Override
            public void onClick() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onClick");
                onAdClicked();
            }

            @Override
            public void onClose() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadInterstitialAd onClose");
                onAdDismiss();
            }
        });

    }
}
