// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final Class<?> propertyType;

    /**
     * This stub drops defaultValue, which the platform keeps.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
