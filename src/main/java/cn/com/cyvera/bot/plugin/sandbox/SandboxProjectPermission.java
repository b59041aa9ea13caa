/*
 * Fixed set of the permission names treated as supported for sandbox projects.
 */
package cn.com.cyvera.bot.plugin.sandbox;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class SandboxProjectPermission {
    public static final Set<String> supported = ArraysKt.toSet(new String[]{"database", "xiaowan", "ai", "network"});
}
