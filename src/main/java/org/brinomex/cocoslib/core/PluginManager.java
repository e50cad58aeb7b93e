package org.brinomex.cocoslib.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
    protected ConcurrentHashMap<String, IPlugin> pluginMap;

    /**
     * Constructs PluginManager
     */
    public PluginManager(){
        pluginMap = new ConcurrentHashMap<>();
    }

    /**
     * Add plugin with ID.
     * @param id Plugin ID to register.
     * @param plugin IPlugin instance to add.
     */
    public void addPlugin(final String id, final IPlugin plugin){
        // The first registration for an ID wins. Later adds with the same ID are silently ignored,
        // as are null plugins. A null ID throws, because ConcurrentHashMap rejects null keys.
        if (!pluginMap.containsKey(id) && plugin != null){
            plugin.setId(id);
            pluginMap.put(id, plugin);
        }
    }

    /**
     * Get IPlugin with plugin ID. Returns null if not found.
     * @param id Plugin ID to find.
     */
    public IPlugin getPlugin(final String id){
        // A null ID throws here for the same reason.
        return pluginMap.containsKey(id) ? pluginMap.get(id) : null;
    }

    /**
     * Returns list of Plugins registered.
     * If not registered, this will return empty list.
     * @param pluginClass Plugin class.
     */
    public List<IPlugin> findPluginByClass(final Class<?> pluginClass){
        List<IPlugin> list = new ArrayList<>();

        // ConcurrentHashMap iteration order is unspecified, so the order of the returned list is
        // not stable.
        final Iterator<String> iterator = pluginMap.keySet().iterator();
        while (iterator.hasNext()){
            IPlugin plugin = pluginMap.get(iterator.next());
            // Matches subclasses and implementations too, not only the exact class.
            if (pluginClass.isInstance(plugin)){
                list.add(plugin);
            }
        }

        return list;
    }

    /**
     * Initialize all the bundled Plugins.
     */
    public void initialize(){
        // Plugins are initialized in unspecified order, so none may depend on another being
        // initialized first. An exception from one plugin stops the rest. Calling this again
        // re-initializes every plugin.
        final Iterator<String> iterator = pluginMap.keySet().iterator();
        while (iterator.hasNext()){
            final IPlugin plugin = pluginMap.get(iterator.next());
            plugin.initialize();
        }
    }
}
