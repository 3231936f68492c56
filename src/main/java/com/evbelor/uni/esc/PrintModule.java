/*
 * Turns JS calls into calls on the static Print class and returns what Print reports to JS. Each
 * method reads named fields from its JSON argument, passes them to Print, logs the return value,
 * and, where a callback is given, sends that value back under the key "result". connectBT and
 * connectWifi open a port and closePort closes it. The print, feed, status, read and write methods
 * all go through the same static class. The isPrint flag, set by setLog, controls both this
 * module's debug logging and PrinterHelper.isLog. Methods without a callback only log their result
 * or error, so JS gets no answer from them.
 */
package com.evbelor.uni.esc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.esc.PrinterHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

import print.Print;

/**
 * Bridges uni-app JS calls to the Print SDK. Every method runs off the UI thread. Where a call
 * fails, for example on a missing key unboxed from getInteger, the callback gets the exception.
 */
public class PrintModule extends UniModule {

    /**
     * Log tag for every message here; it holds the fully qualified class name.
     */
    private String TAG = PrintModule.class.getName();
    /**
     * Starts false, so printLog writes nothing until setLog turns it on.
     */
    private boolean isPrint = false;

    @UniJSMethod(uiThread = false)
    public void connectBT(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        printLog("connectBT " + jsonObject);
        // If any of these is null, the method returns without invoking the callback, so JS gets no
        // reply. mUniSDKInstance is needed here only to supply the Android Context.
        if (jsonObject != null && uniJSCallback != null && mUniSDKInstance != null) {

            try {
                String address = jsonObject.getString("address");
                // The integer from portOpenBT goes back to JS unchanged; its meaning is defined by
                // Print.
                int result = Print.portOpenBT(mUniSDKInstance.getContext(), address);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "connectionBT error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void connectWifi(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        printLog("connectWifi " + jsonObject);
        if (jsonObject != null && uniJSCallback != null && mUniSDKInstance != null) {
            try {
                String ip = jsonObject.getString("IP");
                int result = Print.PortOpen(mUniSDKInstance.getContext(),"WiFi," + ip + ",9100");
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result",result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "connectWifi error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void closePort() {
        printLog("closePort");
        try {
            Print.PortClose();
        } catch (Exception e) {
        }
    }

    @UniJSMethod(uiThread = false)
    public void printText(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        printLog("printText " + jsonObject);
        // There is no mUniSDKInstance check here, because PrintText takes no Context.
        if (jsonObject != null && uniJSCallback != null) {
            try {
                String data = jsonObject.getString("data");
                int alignment = jsonObject.getInteger("alignment");
                int attribute = jsonObject.getInteger("attribute");
                int textSize = jsonObject.getInteger("textSize");
                // Arguments are passed in the order data, alignment, attribute, textSize, exactly
                // as read from JSON.
                int result = Print.PrintText(data,alignment,attribute,textSize);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result",result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "printText error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void printBarCode(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        printLog("printBarCode " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                int bcType = jsonObject.getInteger("bcType");
                String bcData = jsonObject.getString("bcData");
                int width = jsonObject.getInteger("width");
                int height = jsonObject.getInteger("height");
                int hriPosition = jsonObject.getInteger("hriPosition");
                int justification = jsonObject.getInteger("justification");
                // All six JSON fields are passed straight through in this order, with no range
                // checks here.
                int result = Print.PrintBarCode(bcType,bcData,width,height,hriPosition,justification);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "printBarCode error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void printQRCode(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        printLog("printQRCode " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                String bcData = jsonObject.getString("bcData");
                int sizeOfModule = jsonObject.getInteger("sizeOfModule");
                int errorLevel = jsonObject.getInteger("errorLevel");
                int justification = jsonObject.getInteger("justification");
                // sizeOfModule, errorLevel and justification reach the SDK unvalidated.
                int result = Print.PrintQRCode(bcData,sizeOfModule,errorLevel,justification);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "printQRCode error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void printBitmapBase64(JSONObject jsonObject, UniJSCallback uniJSCallback){
        printLog("printBitmapBase64 " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                String base64 = jsonObject.getString("base64");
                // NO_WRAP matches the decoder to single-line input. Malformed Base64 throws here.
                byte[] buffer = Base64.decode(base64, Base64.NO_WRAP);
                // decodeByteArray returns null when the bytes are not a decodable image, which the
                // next check handles.
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                // The result here is a String, not an int, so JS callers must handle both types.
                if(bitmap == null){
                    JSONObject object = new JSONObject();
                    object.put("result", "bitmap == null");
                    uniJSCallback.invoke(object);
                    return;
                }
                // This is read only after a successful decode.
                int halftoneType = jsonObject.getInteger("halftoneType");
                // The last argument is fixed at 0 and cannot be set from JS.
                int result = Print.PrintBitmap(bitmap,halftoneType,0);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "printQRCode error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void printBitmapPath(JSONObject jsonObject, UniJSCallback uniJSCallback){
        printLog("printBitmapBase64 " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                int halftoneType = jsonObject.getInteger("halftoneType");
                // No bitmap is decoded here; the path string goes to PrintImage as given. Casting
                // to byte keeps only the low 8 bits, e.g. halftoneType 257 becomes 1.
                int result = Print.PrintImage(jsonObject.getString("path"), (byte) halftoneType,(byte) 0,0);
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "printQRCode error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void printForm(){
        printLog("printForm");
        try {
            // Only the result is logged, because this method has no callback.
            int result = Print.GotoNextLabel();
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "printForm error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void writeData(JSONObject jsonObject, UniJSCallback uniJSCallback){
        printLog("writeData " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                // The JSON array arrives as a List. intToBytes turns each element into one byte. A
                // missing "bData" gives null, and intToBytes then throws, which reaches the
                // callback.
                List<Integer> bData = (List<Integer>) jsonObject.get("bData");
                int result = Print.WriteData(intToBytes(bData));
                printLog("result " + result);
                JSONObject object = new JSONObject();
                object.put("result", result);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "writeData error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void readData(JSONObject jsonObject, UniJSCallback uniJSCallback){
        printLog("readData " + jsonObject);
        if (jsonObject != null && uniJSCallback != null) {
            try {
                int time = jsonObject.getInteger("time");
                // time is passed unchanged to ReadData, and the returned byte array is sent back
                // as "result".
                byte[] bytes = Print.ReadData(time);
                // The hex conversion is for the log only; JS receives the raw byte array.
                printLog("result " + PrinterHelper.bytetohex(bytes));
                JSONObject object = new JSONObject();
                object.put("result", bytes);
                uniJSCallback.invoke(object);
            } catch (Exception e) {
                Log.e(TAG, "readData error: " + e.getMessage());
                invokeError(uniJSCallback, e);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCodePage(JSONObject jsonObject){
        printLog("setCodePage " + jsonObject);
        try {
            int codePage = jsonObject.getInteger("codePage");
            // The cast keeps the low 8 bits and is signed, e.g. codePage 255 is passed as -1.
            int result = Print.SetCharacterSet((byte) codePage);
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "setCodePage error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setLanguageEncode(JSONObject jsonObject){
        printLog("setLanguageEncode " + jsonObject);
        try {
            // LanguageEncode is a static field on PrinterHelper, so this setting applies to every
            // later user of that field, not just this module instance.
            PrinterHelper.LanguageEncode = jsonObject.getString("language");
        } catch (Exception e) {
            Log.e(TAG, "setLanguageEncode error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void feed(JSONObject jsonObject){
        printLog("feed " + jsonObject);
        try {
            int lines = jsonObject.getInteger("lines");
            // The line count is truncated to a signed byte: 300 becomes 44, and 200 becomes -56.
            int result = Print.PrintAndFeedNLine((byte) lines);
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "feed error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCharacterFont(JSONObject jsonObject){
        printLog("setCharacterFont " + jsonObject);
        try {
            // byteValue truncates the same way as a cast, keeping only the low 8 bits.
            byte font = jsonObject.getInteger("characterFont").byteValue();
            int result = Print.SelectCharacterFont(font);
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "setCharacterFont error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setJustification(JSONObject jsonObject){
        printLog("setJustification " + jsonObject);
        try {
            int justification = jsonObject.getInteger("justification");
            int result = Print.SetJustification(justification);
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "setJustification error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void getPrinterStatus(JSONObject jsonObject, UniJSCallback uniJSCallback){
        printLog("getPrinterStatus " + jsonObject);
        try {
            byte item = jsonObject.getInteger("realTimeItem").byteValue();
            byte[] bytes = Print.GetRealTimeStatus(item);
            // The byte array is returned to JS unchanged; only the log shows it as hex.
            printLog("result " + PrinterHelper.bytetohex(bytes));
            JSONObject object = new JSONObject();
            object.put("result", bytes);
            uniJSCallback.invoke(object);
        } catch (Exception e) {
            Log.e(TAG, "getPrinterStatus error: " + e.getMessage());
            invokeError(uniJSCallback, e);
        }
    }

    @UniJSMethod(uiThread = false)
    public void initPrint(){
        printLog("initPrint");
        try {
            // The result is logged only; JS gets no confirmation that initialization ran.
            int result = Print.Initialize();
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "initPrint error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void cutPaper(JSONObject jsonObject){
        printLog("cutPaper " + jsonObject);
        try {
            int cutMode = jsonObject.getInteger("cutMode");
            // cutMode is passed as an int with no narrowing, unlike the byte-sized settings above.
            int result = Print.CutPaper(cutMode);
            printLog("result " + result);
        } catch (Exception e) {
            Log.e(TAG, "cutPaper error: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setLog(JSONObject jsonObject) {
        // There is no try block here: a missing "isPrint" unboxes null and throws out of the
        // method.
        isPrint = jsonObject.getBoolean("isPrint");
        // Sets the library flag at once, so SDK logging follows the same switch before any
        // printLog call.
        PrinterHelper.isLog = isPrint;
    }

    /**
     * Errors use the same "result" key as successes, so JS tells them apart by value: success is a
     * number or byte array, failure is a string such as "java.lang.NullPointerException".
     */
    private void invokeError(UniJSCallback uniJSCallback, Exception e) {
        if (uniJSCallback != null) {
            JSONObject object = new JSONObject();
            object.put("result", e.toString());
            uniJSCallback.invoke(object);
        }
    }

    private void printLog(String msg){
        if(isPrint){
            // Sets PrinterHelper.isLog again on each logged message, keeping the library flag in
            // step whenever logging is on.
            PrinterHelper.isLog = isPrint;
            Log.d(TAG,msg);
        }
    }

    private byte[] intToBytes(List<Integer> intArray) {
        // The output array has the same length as the list, so an empty list gives an empty array.
        byte[] newbyte = new byte[intArray.size()];
        for (int i = 0; i < intArray.size(); i++) {
            // Masking with 0xff keeps the low 8 bits before the signed cast: 255 becomes -1 and
            // 256 becomes 0. A null element throws on unboxing.
            newbyte[i] = (byte) (intArray.get(i) & 0xff);
        }
        return newbyte;
    }

}
