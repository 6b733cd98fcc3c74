/*
 * Wraps one HMS ads SDK native ad for the AMPS mediation layer, in either client-side bidding or
 * plain loading mode. startBid and loadNetworkAd both call initSDK, which starts an NativeAdLoader
 * request. The loaded listener stores the NativeAd, and mAdListener then reports it as a bid price
 * or as a plain load. Later, renderView picks a layout from the creative type and the configured
 * templateTypes, and wraps it in mContainerView for getAdView. Clicks, impressions, failures and
 * all three close paths feed both the base adapter callbacks and the optional express listener.
 */
package xyz.calretra.amps.adapter.hw;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdCloseBtnClickListener;
import com.huawei.hms.ads.AdFeedbackListener;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.BiddingParam;
import com.huawei.hms.ads.ReportUrlListener;
import com.huawei.hms.ads.VideoConfiguration;
import com.huawei.hms.ads.nativead.DislikeAdListener;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdConfiguration;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.huawei.hms.ads.nativead.NativeView;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdAdapterListener;
import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdExpressListener;
import xyz.calretra.amps.ad.nativead.adapter.AMPSNativeAdapter;
import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressInfo;
import xyz.calretra.amps.adapter.hw.data.HWNativeAd;
import xyz.calretra.amps.adapter.hw.data.HWNativeViewFactory;
import xyz.calretra.amps.base.AMPSBidResult;
import xyz.calretra.amps.common.AMPSError;
import xyz.calretra.amps.common.AMPSErrorCode;
import xyz.calretra.amps.inner.AMPSAdBiddingListener;
import xyz.calretra.amps.model.AMPSAdapterModel;
import xyz.calretra.amps.tool.AMPSLogUtil;

public class HWNativeAdapter extends AMPSNativeAdapter {

    /**
     * Created anew on each renderView call, so it is null until the first render and getAdView
     * returns null before that.
     */
    private ViewGroup mContainerView;

    /**
     * Set only by the loaded listener in loadNativeAd and cleared by destroy; isValid, rendering
     * and the bid notices all depend on it being non-null.
     */
    private NativeAd mNativeAd;

    /**
     * Optional second receiver of ad events; every use checks it for null, so events still reach
     * the base adapter when it is unset.
     */
    private AMPSNativeAdExpressListener ampsNativeAdExpressListener = null;
    /**
     * One listener is shared by every request from this adapter, so its callbacks always act on
     * whatever ad mNativeAd currently holds.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClicked() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdClicked");
            HWNativeAdapter.this.onAdClicked();
            if (null != ampsNativeAdExpressListener){
                ampsNativeAdExpressListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdClosed");
        }

        @Override
        public void onAdFailed(int errorCode) {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdFailed msg:" + errorCode);
            HWNativeAdapter.this.onAdFailed(String.valueOf(errorCode), String.valueOf(errorCode));
            if (null != ampsNativeAdExpressListener){
                ampsNativeAdExpressListener.onRenderFail(mContainerView, String.valueOf(errorCode), errorCode);
            }
        }

        @Override
        public void onAdImpression() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdImpression");
            onAdShow();
            if (null != ampsNativeAdExpressListener){
                ampsNativeAdExpressListener.onAdShow();
            }
        }

        @Override
        public void onAdLeave() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdLeave");
        }

        // Reads the ad that the loaded listener in loadNativeAd stored; if no ad or no bidding
        // info is present, the price stays 0.
        @Override
        public void onAdLoaded() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdLoaded");
            int ecpm = 0;
            try {
                float bidEcpm = 0;
                if (null != mNativeAd) {
                    BiddingInfo biddingInfo = mNativeAd.getBiddingInfo();
                    if(null != biddingInfo){
                        // The SDK price is scaled by 100 and truncated, e.g. 1.234 becomes 123.4
                        // and then 123; an exception anywhere in this block leaves ecpm at 0.
                        bidEcpm = biddingInfo.getPrice() * 100;
                    }
                }

                ecpm = (int) bidEcpm;
                // Negative prices are clamped so the bid reported upward is never below zero.
                if(ecpm < 0){
                    ecpm = 0;
                }
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
            // In bidding mode the load only yields a price, and the actual load is reported later
            // by loadNetworkAd; otherwise the load is reported at once.
            if(isBidding){
                onC2SBiddingSuccess(ecpm);
            }else{
                onAdLoad();
            }
        }

        @Override
        public void onAdOpened() {
            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdOpened");
        }
    };
    /**
     * Passed to every HWNativeViewFactory layout so a dislike tap inside a self-drawn view ends
     * the ad the same way as the close button and SDK dislike paths.
     */
    private HWNativeDislikeListener mHWNativeDislikeListener = new HWNativeDislikeListener() {
        @Override
        public void onDislikeClick() {
            onAdDismiss();
            if (null != ampsNativeAdExpressListener){
                ampsNativeAdExpressListener.onAdClosed(mContainerView);
            }
        }
    };

    /**
     * Bidding starts a real ad request right away, so that the price is known before the auction
     * is decided.
     */
    @Override
    public void startBid(Context context, AMPSAdapterModel adapterModel , AMPSAdBiddingListener biddingListener) {
        super.startBid(context, adapterModel,biddingListener);
        initSDK();
    }

    @Override
    public void loadNetworkAd(Context context, AMPSAdapterModel adapterModel , AMPSNativeAdAdapterListener adapterListener) {
        super.loadNetworkAd(context, adapterModel , adapterListener);
        // After a bid, the ad fetched in startBid is reused and reported as loaded without a
        // second request; after destroy mNativeAd is null, so a new request is made instead.
        if(isBidding && null != mNativeAd){
            onAdLoad();
            return;
        }
        initSDK();
    }

    /**
     * Validity only checks that an ad object is held; it does not check whether the ad has already
     * been shown.
     */
    @Override
    public boolean isValid() {
        return mNativeAd != null;
    }

    /**
     * Returns a list that is empty when no ad is held, or that holds exactly one HWNativeAd
     * carrying the current mAdEcpm.
     */
    @Override
    public List<AMPSNativeAdExpressInfo> getNativeListInfo() {
        List<AMPSNativeAdExpressInfo> nativeExpressAdInfoList = new ArrayList<>();
        if (null != mNativeAd) {
            HWNativeAd expressAdInfo = new HWNativeAd(this, mAdEcpm);
            nativeExpressAdInfoList.add(expressAdInfo);
        }
        return nativeExpressAdInfoList;
    }

    /**
     * Both notices do nothing without an ad or a result; the auction result is turned into the
     * SDK's win or loss info by HWInitMediation, and the report outcome is only logged.
     */
    @Override
    public void sendWinNotice(AMPSBidResult ampsBidResult) {
        if(null != mNativeAd && ampsBidResult != null){
            mNativeAd.sendBiddingSuccess(HWInitMediation.getInstance().getWinInfo(ampsBidResult), new ReportUrlListener() {
                @Override
                public void reportSuccess() {
                    AMPSLogUtil.d("amps_log_tag", "HWSDK loadRewardVideoAd sendBiddingSuccess reportSuccess");
                }

                @Override
                public void reportFailed(String message, int code) {
                    AMPSLogUtil.d("amps_log_tag", "HWSDK loadRewardVideoAd sendBiddingSuccess reportFailed msg:" + message + ";code:" + code);
                }
            });
        }
    }

    @Override
    public void sendLossNotice(AMPSBidResult ampsBidResult) {
        if(null != mNativeAd && ampsBidResult != null){
            mNativeAd.sendBiddingFailed(HWInitMediation.getInstance().getLossInfo(ampsBidResult), new ReportUrlListener() {
                @Override
                public void reportSuccess() {
                    AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd sendBiddingFailed reportSuccess");
                }

                @Override
                public void reportFailed(String message, int code) {
                    AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd sendBiddingFailed reportFailed msg:" + message + ";code:" + code);
                }
            });
        }
    }

    /**
     * 初始化SDK
     */
    private void initSDK(){
        // Initialisation is given no callback, and the load is started straight after it without
        // waiting for initialisation to finish.
        HWInitMediation.getInstance().initSDK(mInitAdapterConfig, null);
        loadNativeAd();
    }

    /**
     * Uses mContext, mSpaceId, mTimeout and isBidding, which are all set by the base class calls
     * that run before initSDK.
     */
    private void loadNativeAd(){
        AMPSLogUtil.d("amps_log_tag", "HWSDK start loadNativeAd spaceId:" + mSpaceId);
        NativeAdLoader.Builder builder = new NativeAdLoader.Builder(mContext, mSpaceId);
        // Video creatives start muted, and multiple images are requested so that multi-image
        // layouts can be filled.
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder().setStartMuted(true).build();
        //配置广告选项。
        NativeAdConfiguration nativeAdConfiguration = new NativeAdConfiguration.Builder().setVideoConfiguration(videoConfiguration).setRequestMultiImages(true).build();
        //设置广告监听器。
        builder.setNativeAdLoadedListener(new NativeAd.NativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onNativeAdLoaded");
                // Storing the ad here is what lets onAdLoaded read its bidding price and lets
                // renderView build a view.
                mNativeAd = nativeAd;

            }
        }).setAdListener(mAdListener);
        NativeAdLoader adLoader = builder.setNativeAdOptions(nativeAdConfiguration).build();
        AdParam.Builder adParam = new AdParam.Builder();
        // Bidding requests attach an empty BiddingParam keyed by the space id; plain requests send
        // none.
        if(isBidding){
            BiddingParam biddingParam = new BiddingParam();
            adParam.addBiddingParamMap(mSpaceId ,biddingParam);
        }
        // The currency is fixed to CNY, and the SDK timeout is taken from mTimeout.
        List<String> curList = new ArrayList<String>();
        curList.add("CNY");
        adParam.setCur(curList);
        adParam.setTMax(mTimeout);
        // Template support is always requested, so the SDK may return a template creative that
        // createNativeView hands to createExpressView.
        adLoader.loadAd(adParam.setSupportTemplate(true).build());
    }

    /**
     * Builds the SDK's own NativeView for template creatives; feedback callbacks are only logged,
     * and only the close button ends the ad.
     */
    private NativeView createExpressView(){
        NativeView nativeView = new NativeView(mContext);
        nativeView.setNativeAd(mNativeAd);
        nativeView.setAdFeedbackListener(new AdFeedbackListener() {
            @Override
            public void onAdLiked() {
                AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdLiked");
            }

            @Override
            public void onAdDisliked() {
                AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onAdDisliked");
            }

            @Override
            public void onAdFeedbackShowFailed() {

            }
        });
        nativeView.setAdCloseBtnClickListener(new AdCloseBtnClickListener() {
            @Override
            public void onCloseBtnClick() {
                AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd onCloseBtnClick");
                onAdDismiss();
                if (null != ampsNativeAdExpressListener){
                    ampsNativeAdExpressListener.onAdClosed(mContainerView);
                }
            }
        });
        return nativeView;
    }

    /**
     * Must be called after a load has stored mNativeAd; with no ad it does nothing and fires no
     * callback. Exceptions are caught and only printed.
     */
    public void renderView() {
        try {
            if(null != mNativeAd){
                mContainerView = new FrameLayout(mContext);
                View nativeView = createNativeView(mNativeAd, mContainerView);
                if(null != nativeView){
                    // A dislike reported by the SDK closes the ad like the close button does,
                    // reporting the new container to the express listener.
                    mNativeAd.setDislikeAdListener(new DislikeAdListener() {
                        @Override
                        public void onAdDisliked() {
                            onAdDismiss();
                            if (null != ampsNativeAdExpressListener){
                                ampsNativeAdExpressListener.onAdClosed(mContainerView);
                            }
                        }
                    });
                    mContainerView.removeAllViews();
                    // A configured width or height is used only when it is positive; otherwise the
                    // view fills the parent width and wraps its content height.
                    int expressWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (expressViewWidth > 0){
                        expressWidth = expressViewWidth;
                    }
                    int expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if(expressViewHeight > 0){
                        expressHeight = expressViewHeight;
                    }
                    mContainerView.addView(nativeView, new FrameLayout.LayoutParams(expressWidth, expressHeight));
                    onRenderSuccess();
                    if (null != ampsNativeAdExpressListener){
                        // Size values of 0 are passed here, so the listener must take the real
                        // size from the container itself.
                        ampsNativeAdExpressListener.onRenderSuccess(mContainerView, 0, 0);
                    }
                }else{
                    // A null view, including one caused by an exception in createNativeView, is
                    // reported as the channel's render-fail code to both the base adapter and the
                    // listener.
                    AMPSError ampsError =  new AMPSError(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_RENDER_FAIL.getErrorCode(),
                            AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_RENDER_FAIL.getErrorMsg());
                    onRenderFail(ampsError);
                    if (null != ampsNativeAdExpressListener){
                        ampsNativeAdExpressListener.onRenderFail(mContainerView,
                                AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_RENDER_FAIL.getErrorMsg(),
                                Integer.parseInt(AMPSErrorCode.ChannelErrorEnum.CHANNEL_ERROR_AD_RENDER_FAIL.getErrorCode()));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses a layout by matching the ad's creative type against the caller's templateTypes;
     * returns null when nothing fits or anything throws.
     */
    private View createNativeView(NativeAd nativeAd,  ViewGroup parentView){
        try{
            int nativeType = nativeAd.getCreativeType();

            // Creative type 99 skips template matching entirely and uses the SDK-rendered
            // NativeView.
            if(nativeType == 99){
                return createExpressView();
            }


            // The value -1 means no template was chosen, either because templateTypes is empty or
            // because no listed type applied, and the default layouts below are then used.
            int showType = -1;
            if (templateTypes != null && templateTypes.size() > 0){
                // Each creative group has a preferred template and then a fallback order. For
                // example, type 7 with templateTypes {0, 2} lacks 1, finds 2 and picks the medium
                // layout.
                if(nativeType == 2 || nativeType == 102){
                    if(templateTypes.contains(0)){
                        showType = 0;
                    }else {
                        if(templateTypes.contains(2)){
                            showType = 2;
                        }else if(templateTypes.contains(1)){
                            showType = 1;
                        }else if(templateTypes.contains(3)){
                            // Template 3 is turned into -2 for this group, and -2 matches no
                            // layout branch below, so createNativeView returns null.
                            showType = -2;
                        }
                    }
                }else if(nativeType == 3 || nativeType == 6 ||  nativeType == 103 || nativeType == 106){
                    if(templateTypes.contains(2)){
                        showType = 2;
                    }else {
                        if(templateTypes.contains(0)){
                            showType = 0;
                        }else if(templateTypes.contains(1)){
                            showType = 1;
                        }else if(templateTypes.contains(3)){
                            showType = -2;
                        }
                    }
                }else if(nativeType == 7 ||  nativeType == 107){
                    if(templateTypes.contains(1)){
                        showType = 1;
                    }else {
                        if(templateTypes.contains(2)){
                            showType = 2;
                        }else if(templateTypes.contains(0)){
                            showType = 0;
                        }else if(templateTypes.contains(3)){
                            showType = -2;
                        }
                    }
                }else if(nativeType == 8 ||  nativeType == 108){
                    // Only types 8 and 108 can reach template 3 directly; their fallbacks never
                    // yield -2.
                    if(templateTypes.contains(3)){
                        showType = 3;
                    }else {
                        if(templateTypes.contains(0)){
                            showType = 0;
                        }else if(templateTypes.contains(1)){
                            showType = 1;
                        }else if(templateTypes.contains(2)){
                            showType = 2;
                        }
                    }
                }
            }

            AMPSLogUtil.d("amps_log_tag", "HWSDK loadNativeAd createNativeView createType:" + nativeType + ";renderType:" + showType);
            if (showType == 0) {
                return HWNativeViewFactory.createImageOnlyAdView(nativeAd, parentView, mHWNativeDislikeListener);
            } else if (showType == 1) {
                return HWNativeViewFactory.createSmallImageAdView(nativeAd, parentView, mHWNativeDislikeListener);
            } else if (showType == 2) {
                return HWNativeViewFactory.createMediumAdView(nativeAd, parentView, mHWNativeDislikeListener);
            } else if (showType == 3) {
                return HWNativeViewFactory.createThreeImagesAdView(nativeAd, parentView, mHWNativeDislikeListener);
            }else if(showType == -1){
                if(nativeType == 2 || nativeType == 102){
                    return HWNativeViewFactory.createImageOnlyAdView(nativeAd, parentView, mHWNativeDislikeListener);
                }else if(nativeType == 3 || nativeType == 6){
                    return HWNativeViewFactory.createMediumAdView(nativeAd, parentView, mHWNativeDislikeListener);
                }else if(nativeType == 103 || nativeType == 106){
                    return HWNativeViewFactory.createMediumAdView(nativeAd, parentView, mHWNativeDislikeListener);
                }else if(nativeType == 7 || nativeType == 107){
                    return HWNativeViewFactory.createSmallImageAdView(nativeAd, parentView, mHWNativeDislikeListener);
                }else if(nativeType == 8 || nativeType == 108){
                    return HWNativeViewFactory.createThreeImagesAdView(nativeAd, parentView, mHWNativeDislikeListener);
                }
                return null;
            }

            return null;
        }catch (Throwable throwable){
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Releases the SDK ad and clears the reference, so isValid becomes false and a later
     * loadNetworkAd makes a fresh request.
     */
    @Override
    public void destroy() {
        super.destroy();
        if(null != mNativeAd){
            mNativeAd.destroy();
        }
        mNativeAd = null;

    }

    /**
     * Returns the container from the latest renderView call, or null if nothing has been rendered.
     */
    public ViewGroup getAdView(){
        return mContainerView;
    }

    public void setAMPSNativeAdExpressListener(AMPSNativeAdExpressListener ampsNativeAdExpressListener) {
        this.ampsNativeAdExpressListener = ampsNativeAdExpressListener;
    }

    /**
     * Callback used by the factory layouts to report a dislike tap back to this adapter.
     */
    public interface HWNativeDislikeListener {
        void onDislikeClick();
    }

}
