/*
 * Adapts a JD feed ad to the AMPS native adapter contract. Both loadNetworkAd and startBid go
 * through initSDK, and only a successful channel init leads to loadNativeAd, which builds a
 * JADSlot and a JADFeed and starts the load. The feed listener stores the rendered view, then
 * reports either a bid price or a finished load. Later exposure, click and close events go to the
 * base adapter callbacks and also to the optional express listener. getNativeListInfo wraps this
 * adapter in one priced JDNativeAd, and renderView passes the stored view to the listener.
 */
package xyz.calretra.amps.adapter.jd;

import android.content.Context;
import android.view.View;

import com.jd.ad.sdk.dl.model.JADSlot;
import com.jd.ad.sdk.feed.JADFeed;
import com.jd.ad.sdk.feed.JADFeedListener;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdAdapterListener;
import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdExpressListener;
import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdapter;
import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressInfo;
import xyz.calretra.amps.adapter.jd.data.JDNativeAd;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.init.inter.IAMPSChannelInitCallBack;
import xyz.calretra.amps.inner.AMPSAdBiddingListener;
import xyz.calretra.amps.model.AMPSAdapterModel;
import xyz.calretra.amps.tool.AMPSLogUtil;

public class JDNativeAdapter extends AMPSNativeAdapter {

    // 广告视图
    private View nativeView;
    // 京东广告
    private JADFeed mJADFeed;
    // 视图事件回调
    private AMPSNativeAdExpressListener ampsNativeAdExpressListener = null;

    @Override
    public void loadNetworkAd(Context context, AMPSAdapterModel adapterModel, AMPSNativeAdAdapterListener adapterListener) {
        super.loadNetworkAd(context, adapterModel, adapterListener);

        //若开启竞价属性，并且存在广告
        if (isBidding && mJADFeed != null) {

            // In bidding mode the feed loaded during startBid is reused, so the load is reported
            // without a second request.
            onAdLoad();

        } else {

            // Any other case starts a fresh init and load, and loadNativeAd then assigns a new
            // mJADFeed.
            initSDK();

        }
    }

    @Override
    public void startBid(Context context, AMPSAdapterModel adapterModel, AMPSAdBiddingListener adapterListener) {
        super.startBid(context, adapterModel, adapterListener);

        // Nothing is reported here; the bid price arrives later, from onRenderSuccess through
        // onC2SBiddingSuccess.
        initSDK();
    }

    @Override
    public boolean isValid() {

        // Becomes true as soon as loadNativeAd creates the feed, before any load or render result
        // arrives.
        return mJADFeed != null;

    }

    @Override
    public List<AMPSNativeAdExpressInfo> getNativeListInfo() {
        List<AMPSNativeAdExpressInfo> jdNativeAdList = new ArrayList<>();

        // Without bidding the configured eCPM is the price; with bidding the SDK price replaces
        // it, used as returned.
        int price = mAdEcpm;
        if (isBidding) {
            // If reading the SDK extra throws, the price stays at mAdEcpm.
            try {
                if (mJADFeed != null && mJADFeed.getExtra() != null) {
                    price = mJADFeed.getExtra().getPrice();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // The list holds exactly one entry, which refers back to this adapter.
        jdNativeAdList.add(new JDNativeAd(this,price));

        return jdNativeAdList;
    }
    @Override
    public void destroy() {
        super.destroy();

        if (mJADFeed != null) {

            mJADFeed.destroy();
            // Clearing the reference makes isValid return false after destroy.
            mJADFeed = null;

        }

        nativeView = null;

        ampsNativeAdExpressListener = null;
    }


    /***
     * 初始化SDK
     */
    private void initSDK() {
        // The callback may fire later, and loading happens only on success.
        JDInitMediation.getInstance().initSDK(mInitAdapterConfig, new IAMPSChannelInitCallBack() {
            @Override
            public void successCallBack() {

                loadNativeAd();
            }

            @Override
            public void failCallBack(AMPSError error) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onLoadFailure code:" + error.getCode() + " message:" + error.getMessage());

                // An init failure is reported with the init error's own code and message.
                onAdFailed(error.getCode(), error.getMessage());
            }

        });
    }

    /***
     * 开始加载信息流广告
     */
    private void loadNativeAd() {

        AMPSLogUtil.d("amps_log_tag", "JDSDK start loadNativeAd spaceId:" + mSpaceId);

       //创建广告位
        JADSlot slot = new JADSlot.Builder()
                .setSlotID(mSpaceId)
                .setSize(expressViewWidthDp, expressViewHeightDp)
                .setCloseButtonHidden(false)
                .build();

        // 加载广告
        mJADFeed = new JADFeed(mContext, slot);

        // Results arrive only through this listener, and mJADFeed is already set when they do.
        mJADFeed.loadAd(new JADFeedListener() {
            @Override
            public void onLoadSuccess() {

                // Load success only logs; readiness is reported from onRenderSuccess because that
                // is where the view becomes available.
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onLoadSuccess");

            }

            @Override
            public void onLoadFailure(int errorCode, String msg) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onLoadFailure " + " code:" + errorCode + ";msg:" + msg);

                onAdFailed(errorCode + "", msg);

            }

            @Override
            public void onRenderSuccess(View adView) {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onRenderSuccess");

                nativeView = adView;

                // The price starts at 0, so a missing extra or a throw reports 0, and a negative
                // SDK price such as -1 is clamped to 0.
                int price = 0;
                try {

                    if (mJADFeed != null && mJADFeed.getExtra() != null) {
                        price = mJADFeed.getExtra().getPrice();
                    }

                    if (price < 0) {
                        price = 0;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                //若需要竞价，则上报竞价结果
                if (isBidding) {

                    // In bidding mode only the price is reported; the load itself is reported when
                    // loadNetworkAd finds the feed.
                    onC2SBiddingSuccess(price);

                } else {

                    onAdLoad();

                }
            }

            @Override
            public void onRenderFailure(int errorCode, String msg) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onRenderFailure " + " code:" + errorCode + ";msg:" + msg);

                onAdFailed("" + errorCode, msg);
            }

            @Override
            public void onExposure() {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onExposure");

                // The base callback runs first, then the express listener if one is set.
                onAdShow();

                //上报展示事件
                if (ampsNativeAdExpressListener != null) {
                    ampsNativeAdExpressListener.onAdShow();
                }

            }

            @Override
            public void onClick() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onClick");

                onAdClicked();

                //上报点击事件
                if (ampsNativeAdExpressListener != null) {
                    ampsNativeAdExpressListener.onAdClicked();
                }
            }

            @Override
            public void onClose() {

                AMPSLogUtil.d("amps_log_tag", "JDSDK loadNativeAd onClose");

                onAdDismiss();

                if (ampsNativeAdExpressListener != null) {
                    // The stored view is passed along so the listener knows which view was closed.
                    ampsNativeAdExpressListener.onAdClosed(nativeView);
                }
            }
        });

    }


    /***
     * 设置视图事件监听
     */
    public void setAMPSNativeAdExpressListener(AMPSNativeAdExpressListener nativeAdExpressListener) {
        this.ampsNativeAdExpressListener = nativeAdExpressListener;
    }

    /***
     * 拿取广告视图
     */
    public View getAdView() {
        // Null until onRenderSuccess runs, and null again after destroy.
        return nativeView;
    }

    /***
     * 进行渲染视图
     */
    public void renderView() {

        //渲染视图
        if (nativeView != null) {

            //渲染事件
            onRenderSuccess();

            //回调
            if (ampsNativeAdExpressListener != null) {

                // Passes expressViewWidth and expressViewHeight, not the Dp values used to size
                // the slot.
                ampsNativeAdExpressListener.onRenderSuccess(nativeView, expressViewWidth, expressViewHeight);

            }
        }
    }

}
