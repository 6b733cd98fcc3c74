/*
 * Coordinates vendor push registration. configure chooses a config, picks the vendors for this
 * device, and activates and loads cached tokens on PushTokenCacheQueue. Then, on the main thread,
 * it answers the callback and starts each vendor's adapter on that vendor's own single-thread
 * executor. configurationGeneration is raised by each configure and by close. Every queued step
 * compares the value it captured with the current one, so work from an overtaken configure, or
 * after close, is dropped. Tokens and errors from PushTokenDispatcher are filtered to the active
 * vendors and passed to the Listener on the main thread.
 */
package io.rong.im.flutter.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class AndroidPushManager implements PushTokenDispatcher.Listener {
    public interface Listener {
        void onToken(Map<String, Object> token);
        void onError(Map<String, Object> error);
    }

    /**
     * Static, so it outlives a manager instance and is shared by later managers in the same
     * process.
     */
    private static volatile VendorPushConfig retainedConfig;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by vendor code. One single-thread executor per vendor keeps that vendor's
     * registrations in order and off the main thread. adapters caches each loaded adapter
     * instance.
     */
    private final Map<String, ExecutorService> executors = new LinkedHashMap<>();
    private final Map<String, VendorPushAdapter> adapters = new LinkedHashMap<>();
    private volatile Listener listener;
    private volatile VendorPushConfig activeConfig;
    private volatile Set<String> activeVendors = Collections.emptySet();
    private volatile long configurationGeneration;
    private volatile boolean closed;

    public AndroidPushManager(Context context) {
        this.context = context.getApplicationContext();
        // Makes this instance the dispatcher's listener as soon as it is built; close removes it
        // again.
        PushTokenDispatcher.setListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void configure(Map<String, Object> arguments,
                          BiConsumer<Map<String, Object>, RuntimeException> callback) {
        VendorPushConfig supplied = VendorPushConfig.from(context, arguments);
        // A call without pushOptions reuses the retained config once one exists. Otherwise the
        // config built from the arguments is used and then retained.
        VendorPushConfig config = arguments.get("pushOptions") == null && retainedConfig != null
                ? retainedConfig : supplied;
        PushTokenDispatcher.configure(this, config.fingerprint);
        retainedConfig = config;
        activeConfig = config;
        // The generation captured here tags every later step of this configure.
        long generation = ++configurationGeneration;
        Set<String> selected = config.vendorsForDevice(Build.MANUFACTURER);
        activeVendors = selected;
        // Token store reads and writes run on PushTokenCacheQueue, and the results are posted back
        // to the main thread.
        PushTokenCacheQueue.execute(() -> {
            try {
                PushTokenStore store = new PushTokenStore(context);
                for (String vendor : selected) store.activate(vendor, config.fingerprint);
                List<Map<String, Object>> tokens = new ArrayList<>();
                for (PushTokenRecord token : store.load(config.fingerprint, selected)) {
                    tokens.add(token.toMap());
                }
                // Copied so that the missing_adapter entries added below do not change
                // config.errors. Because the response holds this same list, those entries still
                // reach the caller.
                List<Map<String, Object>> errors = new ArrayList<>(config.errors);
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("tokens", tokens);
                response.put("errors", errors);
                response.put("enabledVendors", new ArrayList<>(selected));
                mainHandler.post(() -> {
                    // A closed manager never calls the callback. A configure overtaken by a newer
                    // one is still answered with its response, but starts no adapters.
                    if (closed) return;
                    if (generation != configurationGeneration) {
                        callback.accept(response, null);
                        return;
                    }
                    try {
                        for (String vendor : selected) {
                            VendorPushAdapter adapter = adapterFor(vendor);
                            if (adapter == null) {
                                errors.add(VendorPushConfig.error(
                                        vendor, "missing_adapter", "Push adapter is not packaged"));
                                continue;
                            }
                            // The generation is checked again on the executor, because a newer
                            // configure or close may run before the task starts.
                            executorFor(vendor).execute(() -> {
                                if (!closed && generation == configurationGeneration) {
                                    register(adapter, config);
                                }
                            });
                            if ("MI".equals(vendor)) {
                                // Retry Xiaomi registration if no token was stored after a delay.
                                mainHandler.postDelayed(() -> {
                                    if (closed || generation != configurationGeneration) return;
                                    PushTokenCacheQueue.execute(() -> {
                                        if (closed || generation != configurationGeneration) return;
                                        // The vendor is registered again only when the store still
                                        // has no MI token for this fingerprint, 8000 ms after the
                                        // first attempt.
                                        if (new PushTokenStore(context)
                                                .load(config.fingerprint, Collections.singleton("MI"))
                                                .isEmpty()) {
                                            // The executor map is only touched on the main thread.
                                            mainHandler.post(() -> {
                                                if (closed || generation != configurationGeneration) return;
                                                executorFor(vendor).execute(() -> {
                                                    if (!closed && generation == configurationGeneration) {
                                                        register(adapter, config);
                                                    }
                                                });
                                            });
                                        }
                                    });
                                }, 8_000);
                            }
                        }
                    } catch (RuntimeException error) {
                        // A runtime failure while starting adapters replaces the response with the
                        // error. Registrations already submitted keep running.
                        callback.accept(null, error);
                        return;
                    }
                    callback.accept(response, null);
                });
            } catch (RuntimeException error) {
                mainHandler.post(() -> {
                    // A failure on the cache queue is reported to the callback unless the manager
                    // has closed.
                    if (!closed) callback.accept(null, error);
                });
            }
        });
    }

    public void close() {
        // closed and the generation bump come first, so tasks already queued on other threads stop
        // at their checks. Pending main-thread posts of this handler are then removed, including
        // the delayed MI retry. Running registrations are interrupted by shutdownNow.
        closed = true;
        ++configurationGeneration;
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        PushTokenDispatcher.clearListener(this);
        for (ExecutorService executor : executors.values()) executor.shutdownNow();
    }

    @Override
    public void onToken(PushTokenRecord token) {
        // The checks run both before and after the hop to the main thread, because configure or
        // close can run in between. listener == current drops events meant for a listener that has
        // been replaced.
        if (!acceptsToken(token.vendor)) return;
        long generation = configurationGeneration;
        Listener current = listener;
        if (current != null) mainHandler.post(() -> {
            if (!closed && generation == configurationGeneration
                    && acceptsToken(token.vendor) && listener == current) {
                current.onToken(token.toMap());
            }
        });
    }

    @Override
    public void onError(String vendor, String code, String message) {
        if (!acceptsToken(vendor)) return;
        long generation = configurationGeneration;
        Listener current = listener;
        if (current != null) {
            Map<String, Object> error = VendorPushConfig.error(vendor, code, message);
            mainHandler.post(() -> {
                if (!closed && generation == configurationGeneration && listener == current) {
                    current.onError(error);
                }
            });
        }
    }

    @Override
    public boolean acceptsToken(String vendor) {
        // Before the first configure every vendor is accepted, afterwards only the selected
        // vendors, and after close none.
        return !closed && (activeConfig == null || activeVendors.contains(vendor));
    }

    @Override
    public long generation() {
        return configurationGeneration;
    }

    private void register(VendorPushAdapter adapter, VendorPushConfig config) {
        try {
            adapter.register(context, config);
        } catch (Throwable error) {
            // Any Throwable from the adapter becomes a registration_failed event through the
            // dispatcher, and that event comes back through the filters in onError.
            PushTokenDispatcher.onError(adapter.vendor(),
                    "registration_failed", safeMessage(error));
        }
    }

    private VendorPushAdapter adapterFor(String vendor) {
        // Only successful loads are cached, so a vendor that failed to load is tried again on the
        // next configure.
        if (adapters.containsKey(vendor)) return adapters.get(vendor);
        String className;
        switch (vendor) {
            case "HW": className = "io.rong.im.flutter.push.vendor.HuaweiPushAdapter"; break;
            case "HONOR": className = "io.rong.im.flutter.push.vendor.HonorPushAdapter"; break;
            case "FCM": className = "io.rong.im.flutter.push.vendor.FcmPushAdapter"; break;
            case "OPPO": className = "io.rong.im.flutter.push.vendor.OppoPushAdapter"; break;
            case "VIVO": className = "io.rong.im.flutter.push.vendor.VivoPushAdapter"; break;
            case "MI": className = "io.rong.im.flutter.push.vendor.XiaomiPushAdapter"; break;
            case "MEIZU": className = "io.rong.im.flutter.push.vendor.MeizuPushAdapter"; break;
            default: return null;
        }
        try {
            // Adapters are loaded by class name through reflection, so a vendor whose class is
            // absent or of the wrong type gives null, which configure reports as missing_adapter.
            Object adapter = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(adapter instanceof VendorPushAdapter)) return null;
            VendorPushAdapter vendorAdapter = (VendorPushAdapter) adapter;
            adapters.put(vendor, vendorAdapter);
            return vendorAdapter;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private ExecutorService executorFor(String vendor) {
        ExecutorService executor = executors.get(vendor);
        if (executor != null) return executor;
        executor = Executors.newSingleThreadExecutor();
        executors.put(vendor, executor);
        return executor;
    }

    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        // An exception without a message is reported by its class name, such as
        // "IllegalStateException".
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }
}
