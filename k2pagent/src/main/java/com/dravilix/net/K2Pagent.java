package com.dravilix.net;

import android.util.Log;

import java.lang.ref.WeakReference;

public class K2Pagent {

    private static final String TAG = K2Pagent.class.getSimpleName();

    public static final String APPLICATION_ID = "com.dravilix.net";

    private long mInstance = 0L;

    public static int USER_MODE_PUSH = 0; // < K2Agent interface for push stream 
    public static int USER_MODE_PULL = 1; // < K2Agent interface for pull stream

    public static int NET_MODE_UDP = 0; // < K2Agent used UDP.
    public static int NET_MODE_FEC = 1; // < K2Agent used FEC.

    // Filled in by the native side in GetRunInfo()
    private float sndRtoDuration = 0.0f;
    private float sndRto = 0.0f;
    private int rcvWnd = 0;
    private int sndWnd = 0;

    private K2PagentCallback mK2PagentCallback;

    /**
     * Creates the native K2Agent object.
     *
     * @param userMode : <0>PUSH <1>PULL
     * @param netMode: <0>UDP <1>FEC
     * @param url : stream id
     * @param timeout_secs: timeout in seconds.
     *
     */
    public K2Pagent(int userMode, int netMode, String url, int timeout_secs, byte[] firstPacket, K2PagentCallback k2PagentCallback) {
        // The callback is assigned before CreateObj, so events posted during creation reach it.
        // The object is passed as a weak reference, and firstPacket fills the decryptKey slot with
        // encrypt set to 0.
        mK2PagentCallback = k2PagentCallback;
        int result = CreateObj(new WeakReference<K2Pagent>(this), userMode, netMode, url, timeout_secs, firstPacket, 0);
        Log.d(TAG, "K2Pagent: " + result);
    }

    public void destroy() {
        DestroyObj();
    }

    public String getUrl() {
        return GetUrl();
    }

    public String getVersion() {
        return version();
    }

    public interface K2PagentCallback {
        void onPostSpeed(double send, double recv);
        void onPostInfo(String info);
    }

    public class RunInfo {        
        public float sndRtoDuration;
        public float sndRto;
        public int rcvWnd;
        public int sndWnd;
        public RunInfo(float sndRtoDuration, float sndRto, int rcvWnd, int sndWnd) {
            this.sndRto = sndRto;
            this.sndRtoDuration = sndRtoDuration;
            this.sndWnd = sndWnd;
            this.rcvWnd = rcvWnd;
        }
    }

    public RunInfo getRunInfo() {
        // The native call refreshes the four fields first, so the returned RunInfo is a snapshot
        // taken at this point.
        GetRunInfo();
        return new RunInfo(sndRtoDuration, sndRto, rcvWnd, sndWnd);
    }

    private native int CreateObj(Object K2PagentRef, int userMode, int netMode, String url, int timeout_secs, byte[] decryptKey, int encrypt);

    private native void DestroyObj();

    private native String GetUrl();

    private native String version();

    private native void GetRunInfo();

    /**
     * Called with the weak reference given to CreateObj. It returns quietly when that reference is
     * null, already cleared, or no callback is set.
     */
    private static void onPostSpeed(Object weakThiz, double send, double recv) {
        Log.w(TAG, "onPostSpeed send: " + send + "   recv: " + recv);
        if (weakThiz == null)
            return;
        K2Pagent k2Pagent = (K2Pagent) ((WeakReference) weakThiz).get();
        if (k2Pagent == null)
            return;
        if (k2Pagent.mK2PagentCallback != null)
            k2Pagent.mK2PagentCallback.onPostSpeed(send, recv);

        return;
    }

    /**
     * Same null and cleared-reference rules as onPostSpeed.
     */
    private static void onPostInfo(Object weakThiz, String info) {
        Log.w(TAG, "onPostInfo info: " + info);
        if (weakThiz == null)
            return;
        K2Pagent k2Pagent = (K2Pagent) ((WeakReference) weakThiz).get();
        if (k2Pagent == null)
            return;
        if (k2Pagent.mK2PagentCallback != null)
            k2Pagent.mK2PagentCallback.onPostInfo(info);

        return;
    }

    static{
        // This runs when the class loads, before any native method can be called.
        System.loadLibrary("K2Pagent"); //load the so files.
    }

}
