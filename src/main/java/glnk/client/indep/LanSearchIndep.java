/*
 * Runs a LAN device search through native code and reports each hit and the end of the search to
 * an OnLanSearchListener. The constructor gives native code a weak reference to this object. start
 * checks for an active Wi-Fi connection before calling native_start, and stop and release end the
 * search and free native resources.
 */
package glnk.client.indep;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import glnk.client.OnLanSearchListener;

import java.lang.ref.WeakReference;

/**
 * 局域网搜索
 *
 */
public final class LanSearchIndep {

    public LanSearchIndep(Context ctx,OnLanSearchListener listener) {
        mContext = ctx;
        mListener = listener;
        native_setup(new WeakReference<LanSearchIndep>(this));
    }

    /**
     * 开始搜索
     * @return 搜索结果
     */
    public int start() {
        // Port 0 and timeout 0 are passed unchanged to native_start, which decides what they mean.
        return start(0,0);
    }
    /**
     * 开始搜索
     * 仅在WIFI连接下进行,否则返回-2
     * @param port
     * @param timeoutseconds 超时时间
     * @return 搜索结果
     */
    public int start(int port, int timeoutseconds) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A missing active network and any non-Wi-Fi network both return -2 without calling native
        // code; on mobile data, for example, the search never starts.
        if (networkInfo == null) {
            return -2;
        }
        else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return -2;
        }
        return native_start(port,timeoutseconds);
    }

    /**
     * 结束搜索
     */
    public void stop() {
        native_stop();
    }
    /**
     * 释放搜索
     */
    public void release() {
        native_release();
    }

    private Context mContext;

    @Override
    protected void finalize() throws Throwable {
        // Finalization also calls release, so native resources are freed even if the caller never
        // does.
        release();
        super.finalize();
    }

    private OnLanSearchListener mListener;
    private void onLanSearchResult(String ssid,String bssid) {
        if (mListener != null) {
            mListener.onSearched(ssid,bssid);
        }
    }
    private void onLanSearchFinish() {
        if (mListener != null) {
            mListener.onSearchFinish();
        }
    }

    /**
     * java层LanSearchIndep对象私有指针
     */
    private long mNativeContext = 0;

    private native final void native_setup(Object searchObj);
    private native final int native_start(int port, int timeoutseconds);
    private native final int native_stop();
    private native final void native_release();
}
