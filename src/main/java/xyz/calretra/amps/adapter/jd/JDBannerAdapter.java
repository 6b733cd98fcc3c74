/*
 * Adapts the JD banner SDK to the AMPS banner adapter contract. A plain load and a client-side bid
 * both go through initSDK, which waits on the shared JDInitMediation and then builds a JADBanner
 * for the slot. The SDK's render callback stores the rendered view and reports either a bid price
 * or a load. After a bid, loadNetworkAd reports the banner already built instead of requesting a
 * new one. showAd only attaches the stored view to a container, and later SDK events are mapped
 * onto the AMPS show, click and dismiss callbacks.
 */
package xyz.calretra.amps.adapter.jd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jd.ad.sdk.banner.JADBanner;
import com.jd.ad.sdk.banner.JADBannerListener;
import com.jd.ad.sdk.dl.model.JADSlot;

import xyz.calretra.amps.ad.banner.adapter.AMPSBannerAdAdapterListener;
import xyz.calretra.amps.ad.banner.adapter.AMPSBannerAdapter;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.common.AMPSErrorCode;
import xyz.calretra.amps.init.inter.IAMPSChannelInitCallBack;
import xyz.calretra.amps.inner.AMPSAdBiddingListener;
import xyz.calretra.amps.model.AMPSAdapterModel;
import xyz.calretra.amps.tool.AMPSLogUtil;

public class JDBannerAdapter extends AMPSBannerAdapter {
    /**
     * Created in loadBannerAd before loading starts, so it is non-null while a request is still
     * pending; destroy releases it and sets it to null.
     */
    private JADBanner mJADBanner;
    /**
     * The view handed over by onRenderSuccess; it stays null until a render succeeds, and both
     * showAd and isValid depend on it.
     */
    private View mBannerView;
    @Override
    public void loadNetworkAd(Context context, AMPSAdapterModel adapterModel, AMPSBannerAdAdapterListener listener) {
        super.loadNetworkAd(context, adapterModel, listener);

        // In bidding mode the banner was already requested by startBid, so a load after the bid
        // reports the existing ad instead of fetching again; otherwise, or when no banner exists,
        // a full init and load runs.
        if (isBidding && mJADBanner != null){

            onAdLoad();

        }else {
            initSDK();
        }
    }

    @Override
    public void startBid(Context context, AMPSAdapterModel adapterModel, AMPSAdBiddingListener adBiddingListener) {
        super.startBid(context, adapterModel, adBiddingListener);
        // A bid needs a real ad to price, so it runs the same init-then-load path as a normal
        // load, and the price is reported from onRenderSuccess.
        initSDK();
    }

    @Override
    public boolean isValid() {

        // True only once the banner has rendered, since showAd needs the rendered view.
        return mJADBanner != null && mBannerView != null;
    }

    @Override
    public void showAd(ViewGroup container) {
        // A missing render and a missing container are both reported under the container-null
        // error code.
        if (mBannerView == null || container == null) {
            onAdShowFailed(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorCode(), AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_CONTAINER_NULL.getErrorMsg());
            return;
        }
        // Adding the view is all that showing takes here; the impression is reported later through
        // onExposure.
        container.addView(mBannerView);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Exceptions from the SDK's destroy are caught and logged rather than passed to the
        // caller.
        try {
            if (mJADBanner != null) {
                mJADBanner.destroy();
            }
            mJADBanner = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSDK(){
        // The init callback can fire at once when the SDK is already up, or later after
        // asynchronous init, so loadBannerAd may run on either path; an init failure ends the
        // request through onAdFailed.
        JDInitMediation.getInstance().initSDK(mInitAdapterConfig, new IAMPSChannelInitCallBack() {
            @Override
            public void successCallBack() {
                loadBannerAd();
            }

            @Override
            public void failCallBack(AMPSError error) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onLoadFailure code:" + error.getCode() + " message:" + error.getMessage());
                onAdFailed(error.getCode(), error.getMessage());
            }
        });
    }
    
    private void loadBannerAd(){
        AMPSLogUtil.d("amps_log_tag", "JDSDK start loadBannerAd spaceId:" + mSpaceId);
        // The size comes from the requested express width and height in dp, and the SDK close
        // button is kept visible.
        JADSlot adSlot = new JADSlot.Builder()
                .setSlotID(mSpaceId)
                .setSize(expressViewWidthDp ,expressViewHeightDp)
                .setCloseButtonHidden(false)
                .build();

        // The field is assigned before loadAd, so the render callback can read the price from it.
        mJADBanner = new JADBanner(mContext, adSlot);
        mJADBanner.loadAd(new JADBannerListener() {
            @Override
            public void onLoadSuccess() {
                // Load success alone is not reported upward; the adapter waits for the rendered
                // view.
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onLoadSuccess");
            }

            @Override
            public void onLoadFailure(int errorCode, String errorMessage) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onLoadFailure errorCode:" + errorCode + " errorMsg:" + errorMessage);
                onAdFailed(String.valueOf(errorCode), errorMessage);
            }

            @Override
            public void onRenderSuccess(View view) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onRenderSuccess");
                //渲染成功，view为渲染后的view
                int price = 0;
                // The price stays 0 when no extra info exists or when reading it throws, and a
                // negative value such as -1 is clamped to 0.
                try {
                    if (mJADBanner != null && mJADBanner.getExtra() != null) {
                        price = mJADBanner.getExtra().getPrice();
                    }
                    if (price < 0) {
                        price = 0;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Stored before reporting, so a caller reacting to the load or bid result can
                // already call showAd.
                mBannerView = view;
                // While bidding, the price goes to the auction; otherwise the ad is reported as
                // loaded.
                if (isBidding) {
                    onC2SBiddingSuccess(price);
                } else {
                    onAdLoad();
                }
            }

            @Override
            public void onRenderFailure(int errorCode, String errorMessage) {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onRenderFailure code:" + errorCode + ";msg:" + errorMessage);
                // A render failure ends the request through the same path as a load failure.
                onAdFailed(String.valueOf(errorCode), errorMessage);
            }

            @Override
            public void onExposure() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onExposure");
                onAdShow();
            }

            @Override
            public void onClick() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onClick");
                onAdClicked();
            }

            @Override
            public void onClose() {
                AMPSLogUtil.d("amps_log_tag", "JDSDK loadBannerAd onClose");
                onAdDismiss();
            }
        });

    }
}
