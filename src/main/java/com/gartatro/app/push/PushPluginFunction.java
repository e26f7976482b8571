/*
 * Adapts a PushPlugin callback to a one-argument Kotlin function. Selector 0 passes the String
 * argument to onTokenReceived, any other selector passes it to onLinkReceived, and invoke returns
 * that call's result.
 */
package com.gartatro.app.push;

import kotlin.jvm.functions.Function1;

public final class PushPluginFunction implements Function1 {
    public final int selector;
    public final PushPlugin plugin;

    public PushPluginFunction(final PushPlugin plugin, final int selector) {
        this.selector = selector;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(final Object value) {
        return switch (this.selector) {
            case 0 -> PushPlugin.onTokenReceived(this.plugin, (String) value);
            default -> PushPlugin.onLinkReceived(this.plugin, (String) value);
        };
    }
}
