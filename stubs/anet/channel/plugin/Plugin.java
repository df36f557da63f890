// Stand-in for the push channel's plugin type.
package anet.channel.plugin;

public interface Plugin {
}
