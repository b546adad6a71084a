/*
 * Stand-in for the Oracle Forms runtime's property ID: one ID per registered name.
 */
package oracle.forms.properties;

import java.util.HashMap;
import java.util.Map;

public final class ID {

    private static final Map<String, ID> ids = new HashMap<String, ID>();

    private final String name;

    private ID(String name) {
        this.name = name;
    }

    public static synchronized ID registerProperty(String name) {
        ID id = ids.get(name);
        if (id == null) {
            id = new ID(name);
            ids.put(name, id);
        }
        return id;
    }

    public String getName() {
        return name;
    }
}
