/* Stand-in for the host IDE platform (not part of this extension): what changed in an observed model object. */
package oracle.ide.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class UpdateMessage {
    public static final int CHILD_ADDED = 1;
    public static final int CHILD_REMOVED = 2;
    public static final int PROPERTY_SET = 3;
    public static final int STRUCTURE_CHANGED = 4;
    public static final int OBJECT_RELOADED = 5;

    private final int messageID;
    private final List<?> objects;
    private final List<String> properties;

    private UpdateMessage(int messageID, List<?> objects, String... properties) {
        this.messageID = messageID;
        this.objects = objects;
        this.properties = Arrays.asList(properties);
    }

    public static UpdateMessage childAdded(Object... children) {
        return new UpdateMessage(CHILD_ADDED, Arrays.asList(children));
    }

    public static UpdateMessage propertySet(String... properties) {
        return new UpdateMessage(PROPERTY_SET, List.of(), properties);
    }

    /** A structure change of the given objects; none means the whole structure. */
    public static UpdateMessage structureChanged(Object... modified) {
        return new UpdateMessage(STRUCTURE_CHANGED, Arrays.asList(modified));
    }

    public static UpdateMessage objectReloaded() {
        return new UpdateMessage(OBJECT_RELOADED, List.of());
    }

    public int getMessageID() {
        return messageID;
    }

    public boolean containsProperty(String property) {
        return properties.contains(property);
    }

    public List<?> getAddObjects() {
        return messageID == CHILD_ADDED ? objects : List.of();
    }

    public List<?> getRemoveObjects() {
        return messageID == CHILD_REMOVED ? objects : List.of();
    }

    public Collection<?> getModifyObjects() {
        return messageID == STRUCTURE_CHANGED ? objects : List.of();
    }
}
