/*
 * Static text helpers that strip whitespace, build the hotspot name and password from a numeric
 * secret code, and produce random digit strings.
 */
package com.telvozo.remoteshot.util;

import java.security.SecureRandom;
import java.util.Random;

public class TextUtil {

    /*
    * 移除字符串中的空格，回车，换行符，制表符等
    * */
    public static String trimAll(String str) {
        return str.replaceAll("\\s*", "");
    }

    /*
    * 通过指定数字生成wifi热点名
    * */
    public static String apName(String secretCode) {
        return "RS" + secretCode;
    }

    /*
    * 通过指定数字生成wifi热点密码
    * */
    public static String apPassword(String secretCode) {
        // The secret code must parse as an int, or this throws NumberFormatException. The sum's
        // digits are padded with the code's leading characters to eight. For example, "1234" gives
        // 6233 (four digits) plus "1234", so "62331234". "12345678" gives 12350677, which is
        // already eight digits, so nothing is added. It throws if the code is shorter than the
        // padding needed.
        int x = Integer.parseInt(secretCode);
        int n = x + 4999;
        int len= (n + "").length();
        return n + secretCode.substring(0, 8 - len);
    }

    /*
    * 生成指定长度的随机数字字符串
    * */
    public static String randomNumber(int length) {
        final String CHARS = "0123456789";

        // Each digit is drawn on its own from SecureRandom, so leading zeros can occur. A length
        // of zero or less gives an empty string.
        StringBuilder builder = new StringBuilder();
        Random random = new SecureRandom();

        for (int i = 0;i < length;i++)
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));

        return builder.toString();
    }

}
