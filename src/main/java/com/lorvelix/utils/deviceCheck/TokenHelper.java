/*
 * decodeLog reports whether its input contains "H". fetchVideo ignores its argument and returns
 * true while tailMarker still contains "th".
 */
package com.lorvelix.utils.deviceCheck;

import java.security.NoSuchAlgorithmException;

public class TokenHelper {

    private static String tailMarker = "th";

    static Boolean decodeLog(String data) throws NoSuchAlgorithmException {
        return data.contains("H");
    }


    static Boolean fetchVideo(String value) throws NoSuchAlgorithmException {
        return tailMarker.contains("th");
    }



}
