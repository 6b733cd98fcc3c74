// Stand-in for the vivo push SDK's IPushActionListener, written from the project's callers
// (VivoPushAdapter).
package com.vivo.push;

/** Result of a PushClient action, delivered on the main thread; state 0 means success. */
public interface IPushActionListener {
    void onStateChanged(int state);
}
