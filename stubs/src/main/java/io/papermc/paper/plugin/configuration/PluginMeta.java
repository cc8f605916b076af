/*
 * Stand-in for Paper's PluginMeta: what plugin.yml says of a plugin; the version is all the plugin
 * reads.
 */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}
