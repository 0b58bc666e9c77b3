/* Stand-in for the host IDE platform (not part of this extension): a set of technology keys. */
package oracle.ide.model;

public final class TechnologyScope {
    private final String[] keys;

    TechnologyScope(String[] keys) {
        this.keys = keys;
    }

    public String[] getTechnologyKeys() {
        return keys.clone();
    }
}
