/*
 * Wraps one deferred PushPlugin notification as a Runnable, with the plugin and argument fixed at
 * construction. When run, selector 0 passes the argument to notifyTokenChanged, and any other
 * selector passes it to notifyLinkOpened.
 */
package com.gartatro.app.push;

public final class PushPluginRunnable implements Runnable {
    public final int selector;
    public final PushPlugin plugin;
    public final String argument;

    public PushPluginRunnable(final PushPlugin plugin, final String argument, final int selector) {
        this.selector = selector;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0: {
                PushPlugin.notifyTokenChanged(this.plugin, this.argument);
                break;
            }
            default: {
                PushPlugin.notifyLinkOpened(this.plugin, this.argument);
                break;
            }
        }
    }
}
