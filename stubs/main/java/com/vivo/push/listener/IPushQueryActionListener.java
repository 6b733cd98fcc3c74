// Stand-in for the vivo push SDK's IPushQueryActionListener, written from the project's callers
// (VivoPushAdapter).
package com.vivo.push.listener;

/** Result of a PushClient query, delivered on the main thread. */
public interface IPushQueryActionListener {
    void onSuccess(String result);

    void onFail(Integer errorCode);
}
