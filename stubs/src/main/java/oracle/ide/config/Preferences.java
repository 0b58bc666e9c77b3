/* Stand-in for the host IDE platform (not part of this extension): the user's IDE preferences. */
package oracle.ide.config;

public final class Preferences {
    private static final Preferences PREFERENCES = new Preferences();

    private Preferences() {
    }

    public static Preferences getPreferences() {
        return PREFERENCES;
    }
}
