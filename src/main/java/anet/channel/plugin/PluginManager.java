/*
 * Keeps one instance of each registered plugin, keyed by name, and hands them out on request. The
 * nested holder class builds the singleton on the first getInstance call. In that same class
 * initialisation it instantiates every class in PluginRegistry.pluginClasses through its
 * no-argument constructor, and getPlugin then reads the concurrent map.
 */
package anet.channel.plugin;

import anet.channel.util.ALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin管理类
 *
 */
public final class PluginManager {

    private ConcurrentHashMap<String, Plugin> plugins = new ConcurrentHashMap<String, Plugin>();

    private static final class Holder {
        static PluginManager instance = new PluginManager();

        static {
            // This runs after the field initializer above, so instance is already non-null; a
            // class that fails to instantiate is logged and skipped, and getPlugin then returns
            // null for its name.
            for (Map.Entry<String, Class<? extends Plugin>> entry : PluginRegistry.pluginClasses.entrySet()) {
                try {
                    Plugin plugin = entry.getValue().newInstance();
                    instance.plugins.put(entry.getKey(), plugin);
                } catch (Exception e) {
                    ALog.e("instantiate plugin failed.", null, e);
                }
            }
        }
    }

    public static PluginManager getInstance() {
        return Holder.instance;
    }

    private PluginManager() {

    }

    /**
     * 根据名称获取Plugin实例
     *
     * @param name
     *            Plugin名称
     * @return 返回Plugin实例
     */
    @SuppressWarnings("unchecked")
    public final <T extends Plugin> T getPlugin(String name) {

        // The cast is unchecked: if T does not match the stored plugin, the ClassCastException
        // surfaces at the caller's assignment, not here.
        return (T) plugins.get(name);
    }
}
