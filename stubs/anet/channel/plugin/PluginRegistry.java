// Stand-in for the push channel's plugin list: the stand-in channel ships no plugins, so the
// list starts empty.
package anet.channel.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
	public static final Map<String, Class<? extends Plugin>> pluginClasses = new LinkedHashMap<String, Class<? extends Plugin>>();
}
