/*
 * Digests each signing certificate of the app with the given MessageDigest algorithm and returns
 * one lowercase hex string per certificate, in the order PackageManager lists them.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用签名证书的摘要（如"MD5"），十六进制小写；取不到时返回空列表
 */
public class ULGetSign {

    public static List<String> getSingInfo(Context context, String algorithm) {
        List<String> result = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // An unknown algorithm name throws here, and the catch returns the list as
                    // filled so far.
                    byte[] digest = MessageDigest.getInstance(algorithm).digest(signature.toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest) {
                        // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 prints
                        // as "ff" and not as a sign-extended value; %02x pads 10 to "0a".
                        hex.append(String.format("%02x", b & 0xff));
                    }
                    result.add(hex.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
