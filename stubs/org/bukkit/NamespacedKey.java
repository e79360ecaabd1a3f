// Stand-in for the server API's NamespacedKey: "namespace:key".
package org.bukkit;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, which rejects invalid namespace or key characters, this stub accepts any
     * strings.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
