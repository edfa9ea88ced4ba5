package com.nornefen.iface.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the plug-in as the uni-app host does and makes the JS calls of a calls file, a JSON array
 * of {"method", "options"}: mvn -q test -Dtest=UniHostExample -Dcalls=example/calls.json
 * Prints every answer that reaches JS, and every screen the plug-in opens, as a line of JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    @Test
    public void run() throws Exception {
        // Defaults to the calls file in the example folder.
        String file = System.getProperty("calls", "example/calls.json");
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        UniHost host = new UniHost(true);
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println("{\"call\":" + call.toJSONString() + "}");
            // A call without options passes null options to the module.
            host.call(call.getString("method"), call.getJSONObject("options"));
            // Run after each call, so the screens and late answers of one call print before the
            // next call.
            host.runLooper();
        }
    }
}
