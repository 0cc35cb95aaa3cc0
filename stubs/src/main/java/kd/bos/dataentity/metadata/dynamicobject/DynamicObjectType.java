// Stand-in for the host platform: an entity's type, its properties in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
