/*
 * Holds a process-wide concurrent map from runtime id to a factory that builds a
 * RuntimeBundleAdapter from a Context and a RuntimeBundleDefinition. Registration rejects blank
 * ids and never replaces an existing entry.
 */
package cn.com.cyvera.bot.plugin.runtime;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public abstract class RuntimeBundleAdapterRegistry {
    public static final ConcurrentHashMap<String, Function2<Context, RuntimeBundleDefinition, RuntimeBundleAdapter>> factories = new ConcurrentHashMap<>();

    public static void register(String id, Function2<Context, RuntimeBundleDefinition, RuntimeBundleAdapter> factory) {
        String runtimeId = id;
        if (StringsKt.isBlank((CharSequence) id)) {
            throw new IllegalArgumentException("Runtime bundle adapter id cannot be blank");
        } else if (factories.putIfAbsent(runtimeId, factory) != null) {
            throw new IllegalStateException(("Runtime bundle adapter is already registered: " + runtimeId));
        }
    }
}
