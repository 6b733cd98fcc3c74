// Stand-in for the OPPO (Heytap) push SDK's ICallBackResultService, written from the project's
// callers (OppoPushAdapter).
package com.heytap.msp.push.callback;

/** Results of HeytapPushManager calls, delivered on the main thread. */
public interface ICallBackResultService {
    void onRegister(int code, String registerId, String appPackage, String message);

    void onUnRegister(int code, String appPackage, String message);

    void onSetPushTime(int code, String message);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String appPackage, String extra);
}
