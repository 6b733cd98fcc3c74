/*
 * Flutter plugin with two method channels. The file_metadata channel answers
 * getFileMessageMetadata by running FileMessageMetadata.query on a single background thread and
 * replying on the main thread. The push channel answers getDeviceManufacturer and configure.
 * configure is handed to an AndroidPushManager, whose token and error events return over the same
 * channel as tokenChanged and pushError. Detaching from the engine clears both handlers, stops the
 * executor and closes the manager.
 */
package io.rong.im.flutter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.rong.im.flutter.push.AndroidPushManager;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RCIMFlutterPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    public static final String CHANNEL_NAME = "cn.rongcloud.im.flutter/android_push";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;
    private MethodChannel fileMetadataChannel;
    private ExecutorService fileMetadataExecutor;
    private AndroidPushManager pushManager;
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        // The lambda captures this local, not the field, so queued queries keep their executor
        // after detach sets the field to null.
        ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
        fileMetadataExecutor = metadataExecutor;
        fileMetadataChannel = new MethodChannel(
                binding.getBinaryMessenger(), "cn.rongcloud.im.flutter/file_metadata");
        fileMetadataChannel.setMethodCallHandler((call, result) -> {
            if (!"getFileMessageMetadata".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // A missing or non-map argument, or a uri that is not a string, is passed on as null,
            // which query answers with a null result rather than an error.
            Object rawUri = call.arguments instanceof Map
                    ? ((Map<?, ?>) call.arguments).get("uri") : null;
            metadataExecutor.execute(() -> {
                Map<String, Object> metadata = FileMessageMetadata.query(
                        context.getContentResolver(), rawUri instanceof String ? (String) rawUri : null);
                // The query runs off the main thread, and the reply is posted back to it for the
                // Flutter result.
                mainHandler.post(() -> result.success(metadata));
            });
        });
        pushManager = new AndroidPushManager(context);
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        pushManager.setListener(new AndroidPushManager.Listener() {
            @Override
            public void onToken(Map<String, Object> token) {
                // Reads the field once. After detach it is null and the event is dropped.
                MethodChannel activeChannel = channel;
                if (activeChannel != null) activeChannel.invokeMethod("tokenChanged", token);
            }

            @Override
            public void onError(Map<String, Object> error) {
                MethodChannel activeChannel = channel;
                if (activeChannel != null) activeChannel.invokeMethod("pushError", error);
            }
        });
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getDeviceManufacturer".equals(call.method)) {
            // Hyphens become underscores and the value is lowercased at the end, so "Some-Brand"
            // is returned as "some_brand".
            String manufacturer = Build.MANUFACTURER.replace('-', '_');
            if (manufacturer.isEmpty()) {
                // Fall back to detecting MIUI through its system property.
                try {
                    Class<?> systemProperties =
                            Class.forName("android.os.SystemProperties");
                    Method get = systemProperties.getDeclaredMethod(
                            "get", String.class);
                    // Any reflection failure is ignored and leaves the empty manufacturer as the
                    // answer.
                    String miui = (String) get.invoke(
                            null, "ro.miui.ui.version.name");
                    if (miui != null && !miui.isEmpty()) {
                        manufacturer = "Xiaomi";
                    }
                } catch (Exception ignored) {
                }
            }
            result.success(manufacturer.toLowerCase(Locale.ROOT));
            return;
        }
        if (!"configure".equals(call.method)) {
            result.notImplemented();
            return;
        }
        AndroidPushManager manager = pushManager;
        // A null manager means the plugin has been detached from the engine.
        if (manager == null) {
            result.error("invalid_state", "Android Push plugin is detached", null);
            return;
        }
        if (!(call.arguments instanceof Map)) {
            result.error("invalid_arguments", "configure expects a map", null);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> arguments = (Map<String, Object>) call.arguments;
        // completed lets the Flutter result be answered at most once, whether the asynchronous
        // callback or a synchronous exception from configure comes first. The callback is also
        // dropped if pushManager no longer refers to this manager, after a detach or a new attach.
        AtomicBoolean completed = new AtomicBoolean();
        try {
            manager.configure(arguments, (response, error) ->
                    mainHandler.post(() -> {
                        if (completed.get() || pushManager != manager
                                || !completed.compareAndSet(false, true)) return;
                        if (error != null) {
                            result.error("platform_failure", error.getMessage(), null);
                        } else {
                            result.success(response);
                        }
                    }));
        } catch (IllegalArgumentException error) {
            if (completed.compareAndSet(false, true)) {
                result.error("invalid_arguments", error.getMessage(), null);
            }
        } catch (RuntimeException error) {
            if (completed.compareAndSet(false, true)) {
                result.error("platform_failure", error.getMessage(), null);
            }
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        ExecutorService metadataExecutor = fileMetadataExecutor;
        fileMetadataExecutor = null;
        // The file handler is cleared before the executor is shut down, so no new query is
        // submitted after shutdown. shutdown still lets queued queries run.
        if (fileMetadataChannel != null) {
            fileMetadataChannel.setMethodCallHandler(null);
            fileMetadataChannel = null;
        }
        if (metadataExecutor != null) {
            metadataExecutor.shutdown();
        }
        AndroidPushManager manager = pushManager;
        // The field is cleared before close, so any configure callback still posted sees
        // pushManager != manager and does not reply.
        pushManager = null;
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        if (manager != null) manager.close();
        activity = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // activity follows the activity lifecycle: set on attach and reattach, cleared on each
        // detach.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
