package org.brinomex.cocoslib.core;

/**
 * PluginManager calls setId once on registration and initialize on every PluginManager.initialize
 * call.
 */
public interface IPlugin {
    /**
     * @param id Plugin ID
     */
    void setId(String id);


    /**
     * Initialize plugin. Plugin internal logic should start here.
     */
    void initialize();
}
