/*
 * Runs a network diagnostic on a background thread and reports each step to an OnTestingListener
 * as a text message with a progress value. The worker first reports time, library and phone
 * details and the network type. It then pings the Wi-Fi gateway and the LBS address. If a gid was
 * given, it waits on the shared lock for the DNS, LBS and server stage results from GlnkTest, and
 * only when all three succeed does it open a GlnkChannel whose callbacks report connection and
 * login. Every ending path posts STOP_CHN to the handler, which runs stop(), clears the thread and
 * tells the listener. The started flag and lock are shared by the caller, the worker and the
 * handler.
 */
package glnk.client;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import glnk.io.GlnkService;
import glnk.io.GlnkTest;
import glnk.utils.Base64;
import glnk.utils.DateUtil;
import glnk.utils.NetState;
import glnk.utils.RC4Test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 网络链接测试
 *
 */
public class NetworkTest {

	/**
	 * Stage ids passed to GlnkTest.arriveAt, which is polled until it returns that stage's result
	 * string.
	 */
	private static final int                TEST_DNS    = 1;
	private static final int                TEST_LBS    = 3;
	private static final int                TEST_GOOSVR = 5;
	private static final int                TEST_FINISH = 8;
	/**
	 * Handler message that ends a round; it is always posted with a 500 ms delay.
	 */
	private static final int                STOP_CHN    = 30;
	
	private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";
	private static final String POST_URL = "http://203.0.113.10:8021/g_client_info.php";
	
	/**
	 * Set by start() and cleared by stop(), both under lock. Worker steps and channel callbacks
	 * check it so that no reports are sent after a stop.
	 */
	private boolean                         started     = false;
	/**
	 * Zero-length array used only as a monitor: the stage waits block on it and stop() notifies
	 * it.
	 */
	private byte[]                          lock        = new byte[0];
	
	private OnTestingListener               mListener   = null;
	private GlnkService                     mGlnkService = null;
	private String                          mGid         = null;
	private String                          mUname       = "";
	private String                          mPasswd      = "";
	private GlnkTest                        gtest        = null;
	
	/**
	 * A non-null value marks a round whose cleanup has not yet run. Only testFinish clears it, so
	 * start() refuses a new round until then.
	 */
	private Thread                          testThead    = null;
	
	private GlnkChannel                     testingChannel = null;
	private NetTestDataSource               testingSource = null;
	
	private Runnable                        testingRunnable = new Runnable() {
		
		@Override
		public void run() {
			testFirst();
			
			// A negative type means no network: only the basic info is reported and the round
			// ends.
			if (mGlnkService.getNetType() >= 0) {
				String netType = GlnkService.getNameserver();
				onTestRs("DNS: " + netType, 10);
				
				// 测试网关
				testGateway();
				
	   			//PING LBS
	   			if(started){
	   				boolean rs = testPing(GlnkService.getLBSAddr());
	   				String msg = "PING "+"LBS"+": "+(rs?"OK":"Failed");
	    			onTestRs(msg, 20);
	    		}
	   			
	   			if(mGid != null){	// 测试GID
	   				if (started) {
	   					onTestRs("GID: "+mGid, 20);
					}
	   				// The stages short-circuit. For example, a DNS result of "1:x" makes testDNS
	   				// return false, so the LBS and server stages are never awaited and the round
	   				// ends.
	   				if(testDNS()
	   						&&testLBS()
	   						&&testGooSvr()){
	   					if(started){
	   						// Kept in fields so stop() can stop and release the channel.
	   						testingSource = new NetTestDataSource();
							testingChannel = new GlnkChannel(testingSource);
		   					
							testingChannel.setMetaData(mGid, mUname, mPasswd, 0, 65539, 0);
							// With reconnect and mode change off, the first disconnect or login
							// result ends the test instead of retrying.
							testingChannel.setReconnectable(false);
							testingChannel.setModeChangeable(false);
							testingChannel.start();
	   					}
	   				}
	   				else{
	   					handler.sendEmptyMessageDelayed(STOP_CHN, 500);
	   				}
	   			}
	   			else{
	   				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
	   			}
			}
			else{
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}
		
	};

	/**
	 * Channel callbacks that report only while started. Both onDisconnected and onAuthorized
	 * schedule STOP_CHN, so whichever comes first ends the round.
	 */
	class NetTestDataSource extends DataSourceListener2{
		
		int loginRs = 0;
		
		@Override
		public void onConnecting() {
		}

		@Override
		public void onConnected(int status, String ip, int port) {
			String msg = "连接成功: " + status;
			if(started){
	    		onTestRs(msg, 20);
			}
		}

		@Override
		public void onDisconnected(int reason) {
			String msg = "连接断开: " + reason;
			if(started){
				onTestRs(msg, 20);
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}

		@Override
		public void onAuthorized(int rs) {
			this.loginRs = rs;
			if(started){
				String msg;
				// 1 means success and 2 means wrong credentials; any other code is shown as is.
				if(rs == 1)
					msg = "登录成功";
				else if(rs == 2)
					msg = "登录失败: 用户或密码不正确";
				else
					msg = "登录失败: " + rs;
				
				onTestRs(msg, 20);
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}
		
	}
	
	
	/**
	 * Uses the Looper of the thread that constructs NetworkTest, so the stop work and onTestFinish
	 * run there, not on the worker.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case STOP_CHN:
				stop();
				// Clears testThead after stop() so that the next start() can create a fresh
				// thread.
				testFinish();
				if (mListener != null) {
					mListener.onTestFinish();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 网络测试
	 * @param glnkCli
	 *                 glnkClient handler
	 * @param listener
	 *                 网络测试结果回调接口
	 */
	public NetworkTest(GlnkClient glnkCli, OnTestingListener listener) {
		mGlnkService = glnkCli.getGlnkService();
		mListener = listener;
		gtest = new GlnkTest(glnkCli);
	}

	/**
	 * 启动测试
	 * @param gid 被测试的gid
	 * @return
	 */
	@Deprecated
	public int start(String gid) {
		// Falls back to fixed "admin"/"admin" credentials.
		return start(gid, "admin", "admin");
	}
	/**
	 * 启动测试
	 * @param gid
	 * 			被测试的gid
	 * @param username
	 * 					访问设备的用户名
	 * @param passwd
	 * 						访问设备的密码
	 * @return 0: 已启动; 1: 测试进行中; 2: 上一轮测试尚未结束
	 */
	public int start(String gid, String username, String passwd) {
		// Starting at 1 lets a call during a running round return 1 without touching any state.
		int rc = 1;
		synchronized(lock){
			if(started)
				return rc;
			// A leftover thread while not started means the previous round's STOP_CHN has not run
			// yet, so 2 is returned.
			if(testThead == null)
				testThead = new Thread(testingRunnable, "NetworkTest-"+hashCode());
			else{
				rc = 2;
				return rc;
			}
			testThead.start();
			started = true;
			mGid = gid;
			// A null username or password keeps the previous value, which starts out empty.
			mUname = username != null ? username : mUname;
			mPasswd = passwd != null ? passwd : mPasswd;
			// GlnkTest is started only when there is a network and a non-empty gid; these are the
			// results the stage waits poll for.
			if (mGlnkService.getNetType() >= 0 && mGid != null && !"".equals(mGid)) {
				gtest.start(gid);
			}
			rc = 0;
		}
		return rc;
	}

	/**
	 * 停止测试
	 */
	public void stop(){
		synchronized(lock){
			if(!started)
				return;
			started = false;
			// Wakes the stage waits. They see started is false and leave with a null result, which
			// getResult maps to no "_rs", so the stage returns false.
			lock.notifyAll();
			gtest.stop();
			if(testingChannel != null){
				testingChannel.stop();
				testingChannel.release();
				testingChannel = null;
				// testFinish runs here only when a channel was opened; otherwise the STOP_CHN
				// handler clears the thread.
				testFinish();
			}
		}
	}
	
	/**
	 * 释放资源
	 */
	public void release() {
		// Nulls gtest, so start() or stop() after release() would dereference null.
		if (gtest != null) {
			gtest.release();
			gtest = null;
		}
	}
	
	/**
	 * 测试一轮结束其后工作
	 */
	private void testFinish(){
		testThead = null;
	}

	/**
	 * 回调测试结果
	 * @param msg
	 *            测试结果信息
	 * @param percent
	 *            测试进度
	 */
	private void onTestRs(String msg, int percent){
		mListener.onTesting(msg, percent);
	}
	
	/**
	 * 开始测试前的基本信息
	 * <br>1.当前时间
	 * <br>2.GLNKC版本
	 * <br>3.GLNKC build
	 * <br>4.网络类型
	 */
	private void testFirst(){

		// Progress goes 0, 1 and then 10 once the IP is reported.
		String dateNow = DateUtil.getDateOfString();
		onTestRs("检测时间:\n" + dateNow, 0);
		String glnkc = GlnkClient.getGlnkCVersion();
		onTestRs("Glnk 版本:\n" + glnkc, 0);
		glnkc = GlnkClient.getGlnkBuildDate();
		onTestRs("Glnk Build:\n" + glnkc, 1);
		String brand = Build.BRAND;
		onTestRs("手机品牌: " + brand, 1);
		String model = Build.MODEL;
		onTestRs("手机型号: " + model, 1);
		String version = Build.VERSION.RELEASE;
		onTestRs("系统版本: " + version, 1);
		String netType = "";
		int type = mGlnkService.getNetType();
		// Type 1 is Wi-Fi; type 0 is mobile, refined by network class 1 to 3 into 2G, 3G or 4G;
		// type 2 is wired; anything else is none.
		if(type == 1)
			netType = "WIFI";
		else if(type == 0){
			int subType = mGlnkService.getNetworkClass();
			if (subType == 1)
				netType = "2G";
			else if(subType == 2)
				netType = "3G";
			else if(subType == 3)
				netType = "4G";
			else
				netType = "移动";
		}
		else if(type == 2)
			netType = "有线";
		else
			netType = "无";
		onTestRs("网络类型: " + netType, 1);
		onTestRs("IP Addr: " + mGlnkService.getLocalIP(), 10);
	}
	
   /**
    * Ping IP地址进行测试
    */
	public static boolean testPing(String addr) {
		// Runs the system ping with 2 echo requests and a 15 s deadline. Only exit code 0 counts
		// as success, and any exception yields false. The process is always destroyed.
		boolean rs = false;
		Process process = null;
		try {
			StringBuilder cmd = new StringBuilder();
			cmd.append("ping").append(" -c 2 -w 15 ").append(addr);
			process = Runtime.getRuntime().exec(cmd.toString());
			int exitValue = process.waitFor();
			rs = exitValue == 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception ue){
			ue.printStackTrace();
		}finally {
			if (process != null) {
				process.destroy();
			}
		}
		return rs;
	}
	
	/**
	 * Splits "code:value" into "_rs" and "_val". For example, "0:ok" gives "0" and "ok", and
	 * "0:a:b" keeps only "a". Text without a colon sets only "_val", and null or blank input sets
	 * "_val" to a single space.
	 */
	private HashMap<String, String> getResult(String rs){
		HashMap<String, String> map = new HashMap<String, String>();
		if(rs != null && !"".equals(rs.trim())){
			if(rs.indexOf(":") >= 0){
				String[] arr = rs.split(":");
				map.put("_rs", arr[0]);
				map.put("_val", arr[1]);
			}
			else
				map.put("_val", rs);
		}
		else
			map.put("_val", " ");
		return map;
	}
	
	/**
	 * Only runs on Wi-Fi (type 1) with a context. It converts the DHCP gateway int via NetState
	 * and pings it. In every other case it returns false without reporting anything.
	 */
	private boolean testGateway() {
		if (mGlnkService.getNetType() == 1 && mGlnkService.getContext() != null) {
			WifiManager wifi = (WifiManager) mGlnkService.getContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo wifiinfo = wifi.getDhcpInfo();
			String gateway = NetState.intToInetAddress(wifiinfo.gateway);
			boolean rs = testPing(gateway);
			StringBuilder msg = new StringBuilder();
			msg.append("PING gateway : ").append(gateway).append(rs ? " OK" : " Failed");
			onTestRs(msg.toString(), 20);
			return rs;
		}
		return false;
	}
		

	/**
	 * Polls every second at most while started; lock.wait releases the monitor so that stop() can
	 * enter. A trimmed code of "0" is success, and a result without a code is failure.
	 */
	private boolean testDNS(){
		boolean rc = false;
		try {
			String rs = null;
			synchronized(lock){
				while(started && (rs=gtest.arriveAt(TEST_DNS)) == null){
					lock.wait(1000);
				}
			}
			HashMap<String, String> m = getResult(rs);
			onTestRs("LBS resolving : " + m.get("_val"), 20);
			String r = m.get("_rs");
			if(r == null)
				return false;
			rc = "0".equals(r.trim()) ? true : false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	/**
	 * Same wait-and-parse pattern as testDNS, for the LBS stage.
	 */
	private boolean testLBS(){
		
		boolean rc = false;
		try {
			String rs = null;
			synchronized(lock){
				while(started && (rs=gtest.arriveAt(TEST_LBS)) == null){
					lock.wait(1000);
				}
			}
			HashMap<String, String> m = getResult(rs);
			onTestRs("LBS: " + m.get("_val"), 20);
			String r = m.get("_rs");
			if(r == null)
				return false;
			rc = "0".equals(r.trim()) ? true : false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	/**
	 * Same wait-and-parse pattern as testDNS, for the server stage.
	 */
	private boolean testGooSvr(){
		
		boolean rc = false;
		try {
			String rs = null;
			synchronized(lock){
				while(started && (rs=gtest.arriveAt(TEST_GOOSVR)) == null){
					lock.wait(1000);
				}
			}
			HashMap<String, String> m = getResult(rs);
			onTestRs("GOOSVR: " + m.get("_val"), 20);
			String r = m.get("_rs");
			if(r == null)
				return false;
			rc = "0".equals(r.trim()) ? true : false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return rc;
	}
	
	
    /**
     * Returns -1 on any null argument, no network, a non-200 status or any exception. Each field
     * is RC4-encoded with RC4_KEY, Base64-encoded and sent as JSON. The reply's "re" value is
     * decoded the same way in reverse and parsed as the result.
     */
    public int post2Server(String did, String type, String rs) {
		int result = -1;
		if (did == null || type == null || rs == null ||
				GlnkService.getInstance().getNetType() < 0)
			return result;

		try {
			JSONObject obj = new JSONObject();

			byte[] ret = RC4Test.RC4(did.getBytes(), RC4_KEY);
			String base64 = new String(Base64.encode(ret));
			obj.put("did", base64);

			byte[] typeinfo = RC4Test.RC4(type.getBytes(), RC4_KEY);
			base64 = new String(Base64.encode(typeinfo));
			obj.put("type", base64);

			byte[] rsinfo = RC4Test.RC4(rs.getBytes(), RC4_KEY);
			base64 = new String(Base64.encode(rsinfo));
			obj.put("rs", base64);

			HttpPost httppost = new HttpPost(POST_URL);
			StringEntity stringentity = new StringEntity(obj.toString());
			httppost.setEntity(stringentity);
			HttpClient client = new DefaultHttpClient();
			// 30 s connect and read timeouts bound the blocking execute call.
			client.getParams().setParameter("http.connection.timeout", 30000);
			client.getParams().setParameter("http.socket.timeout", 30000);
			HttpResponse response = client.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String res = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("result: " + res);
				JSONObject jsonobject = new JSONObject(res);
				String value = jsonobject.getString("re");
				System.out.println("re1: " + value);
				
				byte[] re = Base64.decode(value);
				value = new String(RC4Test.RC4(re, RC4_KEY));
				System.out.println("re2: " + value);
				result = Integer.parseInt(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * 保存到本地
     * @param list 需要保存的数据
     * @param filepath 保存到的文件路径
     */
    public static void save2File(Context ctx, ArrayList<String> list, String filepath){
    	
    	FileWriter fw=null;
    	BufferedWriter bw=null;

    	try{
    		// Overwrites the file and writes one entry per line, each ended with "\n". The toast
    		// appears only after every line has been written without an exception.
    		fw=new FileWriter(filepath, false);  //false表示不追加
    		bw = new BufferedWriter(fw);
    		for(int i=0;i<list.size();i++) {
    			bw.write(list.get(i)+"\n");
    		}
    		Toast.makeText(ctx, "Saved to " + filepath, 0).show();
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if(bw != null)
				try {
					bw.close();
				} catch (IOException e) {
				}
    		if (fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	}
    }
    
	/**
	 * 网络测试结果回调接口
	 */
	public interface OnTestingListener {
		/**
		 * 测试信息返回时下次回调
		 * @param msg
		 * 									测试信息
		 * @param process
		 * 									当前进度
		 */
		public void onTesting(String msg, int process);
		
		/**
		 * 测试结束时回调
		 */
		public void onTestFinish();
	}
}
