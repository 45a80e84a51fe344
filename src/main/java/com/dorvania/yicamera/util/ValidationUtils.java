/*
 * Static checks for account input: a pass/fail password rule, a three-level strength score built
 * on a substring search, and whole-string patterns for e-mail and phone.
 */
package com.dorvania.yicamera.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * 验证密码：至少8个可打印ASCII字符，且大写字母、小写字母、数字、特殊字符中至少包含三类
     */
    public static boolean isStrongPassword(String passwd) {
        if (TextUtils.isEmpty(passwd)) {
            return false;
        }
        // The lookaheads reject every mix of only two of digits, lowercase, uppercase and symbols,
        // so three classes are needed, and the body needs 8 or more characters: abcd123! passes,
        // abcdEFGH fails.
        String regex = "^(?![0-9a-z]+$)(?![0-9A-Z]+$)(?![0-9\\W_]+$)(?![a-z\\W_]+$)(?![a-zA-Z]+$)(?![A-Z\\W_]+$)[a-zA-Z0-9\\W_]+.{7,15}$";
        String regex1 = "^[\\x20-\\x7e]+$";
        Pattern pattern = Pattern.compile(regex);
        Pattern pattern1 = Pattern.compile(regex1);
        Matcher matcher = pattern.matcher(passwd);
        Matcher matcher1 = pattern1.matcher(passwd);
        return matcher.matches() && matcher1.matches();
    }

    /**
     * return -1 弱（常见弱密码、4个以上相同字符或4位以上连续序列）
     * return 1 无3个相同字符且连续序列少于3位
     * return 0 其他
     */
    public static int getPasswordStrength(String passwd) {
        // Any of these case-sensitive substrings makes the result -1; passwd must be non-null.
        String[] arr = new String[]{"abcabc", "abc123", "a1b2c3", "aaa111", "123qwe", "admin", "password", "p@ssword", "passwd", "iloveyou", "5201314", "asdw"};
        for (String anArr : arr) {
            if (passwd.contains(anArr)) {
                return -1;
            }
        }
        String regex = "^.*(.)\\1{3,}.*$";
        // A run of three equal characters skips the sequence check and yields 0.
        String regex1 = "^.*(.)\\1{2}.*$";
        Pattern pattern = Pattern.compile(regex);
        Pattern pattern1 = Pattern.compile(regex1);
        Matcher matcher = pattern.matcher(passwd);
        Matcher matcher1 = pattern1.matcher(passwd);
        if (matcher.matches()) {
            return -1;
        }
        if (!matcher1.matches()) {
            List<String> seqArr = new ArrayList<>();
            seqArr.add("0123456789");
            seqArr.add("9876543210");
            seqArr.add("zxcvbnm");
            seqArr.add("zxcvbnm".toUpperCase());
            seqArr.add("asdfghjkl");
            seqArr.add("asdfghjkl".toUpperCase());
            seqArr.add("qwertyuiop");
            seqArr.add("qwertyuiop".toUpperCase());
            seqArr.add("abcdefghijklmnopqrstuvwxyz");
            seqArr.add("abcdefghijklmnopqrstuvwxyz".toUpperCase());
            int max = 0;
            // The longest piece shared with a keyboard row, digit run or alphabet decides:
            // ab12xyZ! shares 2 and scores 1, abcd shares 4 and scores -1.
            for (String anSeqArr : seqArr) {
                String result = longestCommonSubstring(passwd, anSeqArr);
                max = Math.max(max, result.length());
            }
            if (max > 3) {
                return -1;
            } else {
                if (max == 3) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Tries every start and end index of str1 and keeps the first longest substring found in str2,
     * so ties keep the earliest start; empty str1 yields an empty string.
     */
    public static String longestCommonSubstring(String str1, String str2) {
        String maxString = "";
        for (int i = 0; i < str1.length(); i++) {
            for (int j = i; j <= str1.length(); j++) {
                String subString = str1.substring(i, j);
                if (str2.indexOf(subString) != -1 && subString.length() > maxString.length()) {
                    maxString = subString;
                }
            }
        }
        return maxString;
    }

    /**
     * 验证邮箱
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;

        String strPattern = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";

        Pattern pattern = Pattern.compile(strPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 验证手机号
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // Exactly 11 digits with a leading 1.
        Pattern pattern = Pattern.compile("^1([\\d]{10})$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

}
