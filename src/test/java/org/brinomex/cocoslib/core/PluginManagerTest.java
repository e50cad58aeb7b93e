/*
 * Checks PluginManager registration with a plugin stub that records the ids it is given and counts
 * initialize calls: the first plugin under a name wins, null is skipped, class lookup matches
 * subclasses, and initialize reaches each registered plugin once.
 */
package org.brinomex.cocoslib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PluginManagerTest {
    static class Plugin implements IPlugin {
        final List<String> ids = new ArrayList<>();
        int initialized;

        @Override
        public void setId(String id) {
            ids.add(id);
        }

        @Override
        public void initialize() {
            initialized++;
        }
    }

    static class SubPlugin extends Plugin {
    }

    @Test
    public void firstRegistrationWinsNullIsIgnoredAndSubclassesMatch() {
        PluginManager manager = new PluginManager();
        Plugin first = new Plugin();
        SubPlugin second = new SubPlugin();
        manager.addPlugin("A", first);
        // The second plugin under "A" is ignored and never receives the id "A".
        manager.addPlugin("A", second);
        manager.addPlugin("B", null);
        manager.addPlugin("C", second);
        assertSame(first, manager.getPlugin("A"));
        assertNull(manager.getPlugin("B"));
        assertEquals("[A]", first.ids.toString());
        assertEquals("[C]", second.ids.toString());
        // Plugin matches both the stub and its subclass, while SubPlugin matches only second.
        assertEquals(2, manager.findPluginByClass(Plugin.class).size());
        assertEquals(1, manager.findPluginByClass(SubPlugin.class).size());
        manager.initialize();
        assertEquals(1, first.initialized);
        assertEquals(1, second.initialized);
    }
}
