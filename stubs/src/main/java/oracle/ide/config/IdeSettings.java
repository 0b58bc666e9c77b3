/* Stand-in for the host IDE platform (not part of this extension): the IDE settings, holding the global ignore list. */
package oracle.ide.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdeSettings {
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public IdeSettings() {
        data.put("global-ignore-list", new GlobalIgnoreList());
    }

    public Object getData(String key) {
        return data.get(key);
    }
}
