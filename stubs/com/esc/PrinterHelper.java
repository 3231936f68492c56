// Replacement for the printer SDK's helper (not served): the text encoding, the log switch and the
// hex form of bytes that print.Print uses.
package com.esc;

public class PrinterHelper {
    /** Charset of text and code data; changing it applies to every later call. */
    public static String LanguageEncode = "gb2312";
    /** When true, print.Print logs every byte it sends. */
    public static boolean isLog = false;

    public static String bytetohex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }
}
