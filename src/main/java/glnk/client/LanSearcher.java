/*
 * Drives a native LAN search for devices. The constructor stores the listener, then registers a
 * weak reference to itself with the native side along with a service handle from provide. start,
 * stop and release go straight to native code. Results come back through the private callbacks,
 * which forward to the listener.
 */
package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;

/**
 * 局域网搜索服务
 */
public final class LanSearcher extends GlnkServiceProvider {
	/** 保存在JNI中的变量请注意，如使用，请更新初始化与{@link #release()}中 **/
	private long mNativeContext = 0;
	private OnLanSearchListener mListener = null;
	
	/**
	 * 构参
	 * @param client 运行时实例
	 * @param listener 搜索结果监听
	 */
	public LanSearcher(GlnkClient client, OnLanSearchListener listener) {
		mListener = listener;
		native_setup(new WeakReference<LanSearcher>(this), provide(608714, client.getGlnkService()));
	}
    
    /**
     * 启动局域网搜索服务
     */
    public int start() {
        return native_start();
    }

    /**
     * 停止局域网搜索服务
     */
    public void stop() {
        native_stop();
    }

    /**
     * 释放资源
     */
    public void release() {
        native_release();
    }
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	/**
	 * With a null listener, results and the finish signal are silently discarded.
	 */
	private void onLanSearchResult(String gid, String version){
	    if(mListener != null){
	        mListener.onSearched(gid, version);
	    }
	}
	
	private void onLanSearchFinish(){
	    if(mListener != null){
            mListener.onSearchFinish();
        }
	}

	/** 私有JNI接口模块，请不要对外开放如下接口*/
	private final native void native_setup(Object weak_this, long Services);
	private final native void native_release();
	private final native int native_start();
	private final native int native_stop();
}
