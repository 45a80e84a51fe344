// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.security.TpnsSecurity.
// Gives the hex MD5 of the package's first signing certificate.
package com.tencent.android.tpush.service.channel.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.qq.taf.jce.HexUtil;

import java.security.MessageDigest;

public class TpnsSecurity {

    public static String getEncryptAPKSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return HexUtil.bytes2HexStr(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }
}
