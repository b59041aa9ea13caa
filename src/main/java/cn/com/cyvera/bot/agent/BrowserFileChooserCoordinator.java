/*
 * Holds one static ConcurrentHashMap of file chooser callbacks that any thread can read or update.
 */
package cn.com.cyvera.bot.agent;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BrowserFileChooserCoordinator {
    public static final ConcurrentHashMap callbacks = new ConcurrentHashMap<>();
}
