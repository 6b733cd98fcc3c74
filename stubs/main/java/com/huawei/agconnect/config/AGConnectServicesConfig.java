// Stand-in for the Huawei AppGallery Connect SDK's AGConnectServicesConfig, written from the
// project's callers (HuaweiPushAdapter, and the stand-in HmsInstanceId).
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's assets/agconnect-services.json. getString takes a "/"-separated key path such as
 * "client/app_id" and returns null when the file, a key on the path, or the value is missing.
 */
public final class AGConnectServicesConfig {
    private static final String FILE = "agconnect-services.json";

    private final JSONObject root;

    private AGConnectServicesConfig(JSONObject root) {
        this.root = root;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        JSONObject root = null;
        try (InputStream in = context.getAssets().open(FILE)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            // No config file, or an unreadable one: every value is missing.
        }
        return new AGConnectServicesConfig(root);
    }

    public String getString(String path) {
        if (root == null || path == null) return null;
        String[] keys = path.split("/");
        JSONObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            node = node.optJSONObject(keys[i]);
            if (node == null) return null;
        }
        Object value = node.opt(keys[keys.length - 1]);
        return value == null || value == JSONObject.NULL || value instanceof JSONObject
                ? null : value.toString();
    }
}
