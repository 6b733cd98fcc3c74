// Stand-in for the Honor push SDK's HonorPushCallback, written from the project's callers
// (HonorPushAdapter).
package com.hihonor.push.sdk;

/** Result of an asynchronous HonorPushClient request, delivered on the main thread. */
public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
