/*
 * Reads a JSON array of calls from the file named by the calls property and invokes each, in
 * order, on one PrintModule whose instance wraps Robolectric's application. For each entry it
 * finds a public UniJSMethod method by the entry's "method" name, fills its parameters by type and
 * invokes it, and each result is printed through that call's callback. ShadowLog goes to standard
 * out, so Android log lines appear among the results.
 */
package com.evbelor.uni.esc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the uni-app host's part, under Robolectric: calls PrintModule's methods by name, as a page
 * would, from the JSON file named by -Dcalls (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PrintModule module = new PrintModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"))) {
            JSONObject call = (JSONObject) item;
            String name = call.getString("method");
            Method method = null;
            // If several annotated methods share the name, the last one that getMethods returns
            // wins, and that order is not fixed.
            for (Method candidate : PrintModule.class.getMethods()) {
                if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                System.out.println(name + ": no such method, skipped");
                continue;
            }
            UniJSCallback callback = data -> System.out.println(name + " " + JSON.toJSONString(data));
            Object[] params = new Object[method.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                // Every parameter that is not a callback gets the same "args" object, which is
                // null when the entry has none.
                params[i] = method.getParameterTypes()[i] == UniJSCallback.class ? callback : call.getJSONObject("args");
            }
            method.invoke(module, params);
        }
    }
}
