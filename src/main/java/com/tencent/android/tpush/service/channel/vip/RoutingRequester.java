/*
 * Asks a routing server for VIP routing data over a raw TCP socket. requestRouting builds a
 * TpnsRoutingReq from app configuration and device details, resolves the routing host by DNS or
 * falls back to a shuffled pool of fixed addresses, and picks a port from a second pool. It then
 * writes one framed request and reads one framed response under a 3 second read timeout. Every
 * failure is logged and becomes a null result, and the socket is always closed. The address and
 * port pools are static, so all instances draw from and refill the same pools.
 */
package com.tencent.android.tpush.service.channel.vip;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.qq.taf.jce.HexUtil;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.common.AppInfo;
import com.tencent.android.tpush.common.CloseUtil;
import com.tencent.android.tpush.logging.TLogger;
import com.tencent.android.tpush.service.channel.packet.ResponseDecoder;
import com.tencent.android.tpush.service.channel.packet.RequestPacket;
import com.tencent.android.tpush.service.channel.protocol.routing.AppEnv;
import com.tencent.android.tpush.service.channel.protocol.routing.DeviceEnv;
import com.tencent.android.tpush.service.channel.protocol.routing.TpnsRoutingReq;
import com.tencent.android.tpush.service.channel.protocol.routing.TpnsRoutingRsp;
import com.tencent.android.tpush.service.channel.security.TpnsSecurity;
import com.tencent.bigdata.dataacquisition.CustomDeviceInfos;
import com.tencent.bigdata.dataacquisition.DeviceInfos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RoutingRequester {

    /**
     * Resolved by DNS first; the IP arrays below are used only when that lookup fails with
     * UnknownHostException.
     */
    public static String routingHost = "routing.push.example";
    public static String[] primaryIps = {"203.0.113.1", "203.0.113.2"};
    public static String[] secondaryIps = {"203.0.113.3", "203.0.113.4"};
    public static String[] tertiaryIps = {"203.0.113.5", "203.0.113.6"};

    /**
     * Holds the fallback addresses not yet handed out; shared by all instances and refilled by
     * nextIp when empty.
     */
    private static ArrayList<String> ipPool = new ArrayList<String>();

    /**
     * Hands out ports without repeats until the pool runs dry: the four default ports are copied
     * in and shuffled, then removed one per call. Four successive calls therefore return each of
     * 443, 8080, 80 and 14000 once before a refill. Any exception yields 80.
     */
    public int nextPort() {
        try {
            if (portPool.isEmpty()) {
                portPool.addAll(defaultPorts);
                Collections.shuffle(portPool);
            }
            if (!portPool.isEmpty()) {
                return portPool.remove(0);
            }
        } catch (Exception e) {
        }
        return 80;
    }

    /**
     * Works like nextPort over all six fallback addresses, so each is handed out once per cycle
     * before the pool is refilled and reshuffled; an exception yields the first primary address.
     */
    public String nextIp() {
        try {
            if (ipPool.isEmpty()) {
                ipPool.addAll(Arrays.asList(primaryIps));
                ipPool.addAll(Arrays.asList(secondaryIps));
                ipPool.addAll(Arrays.asList(tertiaryIps));
                Collections.shuffle(ipPool);
            }
            if (!ipPool.isEmpty()) {
                return ipPool.remove(0);
            }
        } catch (Exception e) {
        }
        return "203.0.113.1";
    }

    private static ArrayList<Integer> portPool = new ArrayList<Integer>();
    /**
     * Source copied into portPool on each refill; nothing is ever removed from it, so every refill
     * restores all four ports.
     */
    private static ArrayList<Integer> defaultPorts = new ArrayList<Integer>(Arrays.asList(443, 8080, 80, 14000));

    private static Random random = new Random();

    private Context context = null;

    public RoutingRequester(Context context) {
        this.context = context;
    }

    /**
     * Gathers identity fields from XGPushConfig plus device and app details into the request. The
     * resolution is width and height joined by '*', e.g. 1080*1920. If reading the APK signature
     * throws anything, appCert is sent as an empty string instead of failing the request.
     */
    private JceStruct buildRequest() {
        TpnsRoutingReq req = new TpnsRoutingReq();
        req.accessId = XGPushConfig.getAccessId(context);
        req.accesskey = XGPushConfig.getAccessKey(context);
        req.os = 1;
        req.packageName = context.getPackageName();
        req.sdkVersion = "1.0.2.3";
        req.timestamp = System.currentTimeMillis();
        req.token = XGPushConfig.getToken(context);
        req.version = 0;
        req.type = 1;
        DeviceEnv deviceEnv = new DeviceEnv();
        deviceEnv.model = DeviceInfos.getDeviceModel(context);
        deviceEnv.network = DeviceInfos.getLinkedWay(context);
        DisplayMetrics displayMetrics = DeviceInfos.getDisplayMetrics(context);
        deviceEnv.resolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        deviceEnv.manu = Build.MANUFACTURER;
        deviceEnv.apiLevel = "" + AppInfo.getApiLevel();
        deviceEnv.sdkVersionName = Build.VERSION.RELEASE;
        deviceEnv.imei = CustomDeviceInfos.getDeviceId(context);
        deviceEnv.language = Locale.getDefault().getLanguage();
        deviceEnv.timezone = TimeZone.getDefault().getID();
        req.deviceEnv = deviceEnv;
        AppEnv appEnv = new AppEnv();
        appEnv.appversion = AppInfo.getAppVersion(context);
        String appCert = "";
        try {
            appCert = TpnsSecurity.getEncryptAPKSignature(context.createPackageContext(req.packageName, 0));
        } catch (Throwable e) {
        }
        appEnv.appCert = appCert;
        req.appEnv = appEnv;
        return req;
    }

    /**
     * Returns null when connecting, sending or decoding fails, so callers must handle null; the
     * socket is closed in finally on every path.
     */
    public TpnsRoutingRsp requestRouting() {
        Socket socket = null;
        JceStruct requestStruct = buildRequest();
        TpnsRoutingRsp routingRsp = null;
        try {
            TLogger.d("xg.vip", "begin to request routing server.");
            //建立连接
            int port = nextPort();
            String ip = routingHost;
            try {
                // Only an unknown host falls back to the address pool; any other exception from
                // here reaches the outer catch and ends the attempt.
                ip = InetAddress.getByName(routingHost).getHostAddress();
                TLogger.d("xg.vip", "get routing host:" + ip);
            } catch (UnknownHostException e) {
                TLogger.d("xg.vip", "getHostAddress failed:" + e.getMessage());
                ip = nextIp();
            }
            TLogger.d("xg.vip", "begin connect routing server host:" + ip + ",port:" + port);
            // The connect itself is given no explicit timeout; the 3 second limit set below
            // applies only to later reads, where a stalled server makes receiveResponse fail with
            // a timeout.
            socket = new Socket(ip, port);
            TLogger.d("xg.vip", "success connect routing server host:" + ip + ",port:" + port);
            socket.setSoTimeout(3 * 1000);
            socket.setKeepAlive(false);
            //发送数据
            sendRequest(socket, requestStruct);
            //接收数据
            routingRsp = (TpnsRoutingRsp) receiveResponse(socket);
            TLogger.d("xg.vip", "end to request routing server, routingRsp=:" + routingRsp);
        } catch (Exception e) {
            TLogger.ee("xg.vip", "getTpnsRoutingRsp err", e);
            e.printStackTrace();
        } finally {
            CloseUtil.closeSocket(socket);
        }
        return routingRsp;
    }

    /**
     * nextInt(0x7FFFFFFE) gives 0 to 0x7FFFFFFD, and adding 1 shifts this to 1 to 0x7FFFFFFE, so
     * the id is always positive and never zero.
     */
    private int nextRequestId() {
        return random.nextInt(0x7FFFFFFE) + 1;
    }

    /**
     * Serializes the JCE struct as UTF-8, wraps it in a RequestPacket with version 10 and command
     * 22, and writes the whole packet to the socket. Errors are only logged, so a failed send
     * shows up later when no complete response arrives.
     */
    private void sendRequest(Socket socket, JceStruct requestData) {
        ByteArrayOutputStream bOutputStream = null;
        try {
            TLogger.d("xg.vip", "data to request routing server, jceStruct:" + requestData);
            //生成data
            JceOutputStream jceOutputStream = new JceOutputStream();
            jceOutputStream.setServerEncoding("UTF-8");
            requestData.writeTo(jceOutputStream);
            RequestPacket requestPacket = new RequestPacket(nextRequestId());
            requestPacket.setVersion((short) 10);//version
            requestPacket.setCommand((short) 22);//cmd
            byte[] dataBuffer = jceOutputStream.getByteBuffer().array();
            requestPacket.setContent(dataBuffer);
            //发送数据
            bOutputStream = new ByteArrayOutputStream();
            // The packet is assembled in memory first so the socket receives it as a single buffer
            // write.
            requestPacket.writeTo(bOutputStream);
            bOutputStream.writeTo(socket.getOutputStream());
            bOutputStream.flush();
            TLogger.d("xg.vip", "send data to request routing server, packet:" + requestPacket.toDetailString());
        } catch (Exception e) {
            TLogger.e("xg.vip", "send data to request routing server error.", e);
        } finally {
            CloseUtil.closeStream(bOutputStream);
        }
    }

    /**
     * Reads until the ResponseDecoder reports a complete packet, then decodes its body as a
     * TpnsRoutingRsp. Any error, including end of stream or a read timeout, yields null.
     */
    private JceStruct receiveResponse(Socket socket) {
        JceStruct responseStruct = null;
        try {
            TLogger.d("xg.vip", "begin to receive data from routing server");
            //循环解析数据
            ResponseDecoder decoder = new ResponseDecoder();
            InputStream inputStream = socket.getInputStream();
            byte[] bufferBytes = new byte[1024];
            ByteArrayInputStream in;
            int alreadyReadLength = 0;
            while (!decoder.isComplete()) {
                // Each read appends after the bytes already held, so the buffer always contains
                // the response from its first byte.
                int inBytesLength = inputStream.read(bufferBytes, alreadyReadLength, bufferBytes.length - alreadyReadLength);
                if (inBytesLength < 0) {
                    throw new EOFException("routing server closed connection before response was complete");
                }
                in = new ByteArrayInputStream(bufferBytes, 0, alreadyReadLength + inBytesLength);
                TLogger.d("xg.vip", "receive data inBytesLength:" + inBytesLength
                        + ",buffer.length:" + bufferBytes.length
                        + ",buffer:" + HexUtil.bytes2HexStr(bufferBytes));
                decoder.read(in);
                // the next read continues after the bytes already received
                alreadyReadLength += inBytesLength;
                // Responses are capped at 1024 bytes: once the buffer is full without a complete
                // packet, reading stops with an error instead of calling read with zero space
                // left, which would return 0 and loop forever.
                if (alreadyReadLength >= bufferBytes.length && !decoder.isComplete()) {
                    throw new IOException("routing response exceeds buffer size " + bufferBytes.length);
                }
                //TODO 接收包体过大情况
            }
            TLogger.d("xg.vip", "response Code:" + (int) decoder.getResponseCode() + "detail:" + decoder.toDetailString());
            final byte[] bodyBytes = decoder.getContent();
            //解析body为TpnsRoutingRsp
            JceInputStream jceInputStream = new JceInputStream(bodyBytes);
            jceInputStream.setServerEncoding("UTF-8");
            responseStruct = new TpnsRoutingRsp();
            responseStruct.readFrom(jceInputStream);

            TLogger.d("xg.vip", "TpnsRoutingRsp(type=" + ((TpnsRoutingRsp) responseStruct).type
                    + ",content=" + ((TpnsRoutingRsp) responseStruct).content
                    + ",version=" + ((TpnsRoutingRsp) responseStruct).version
                    + ",status=" + ((TpnsRoutingRsp) responseStruct).status
                    + ",statusMsg=" + ((TpnsRoutingRsp) responseStruct).statusMsg + ")");

        } catch (Exception e) {
            TLogger.e("xg.vip", "recv data from request routing server error.", e);
            responseStruct = null;
        }
        return responseStruct;
    }

}
