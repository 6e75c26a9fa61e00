// Stand-in for the platform's kd.bos.entity.datamodel.FormDataModel: field values by name, base-data fields resolved from the store, written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;

public class FormDataModel implements IDataModel {

    private static final String FILTER_COMPANY = "filter_company";
    private static final String ORG_ENTITY = "bos_org";
    private static final Map<String, String> BASE_DATA = new HashMap<>();

    static {
        BASE_DATA.put("orgview", "fbd_companysysviewsch");
        BASE_DATA.put("org", ORG_ENTITY);
        BASE_DATA.put("currency", "bd_currency");
    }

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MainEntityType dataEntityType = new MainEntityType("formmodel", "formmodel");

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Object resolved;
        // Only orgview, org and currency are looked up as base data in this stub; the platform
        // resolves any base-data field from the form's metadata.
        if (BASE_DATA.containsKey(name)) {
            resolved = value instanceof DynamicObject ? value : EntityStore.find(BASE_DATA.get(name), value);
        } else if (FILTER_COMPANY.equals(name)) {
            resolved = toOrgs(value);
        } else {
            resolved = value;
        }
        // An unknown name gets a new property here, typed from the first value set; the platform's
        // model holds only the fields its form declares.
        if (!dataEntityType.getProperties().containsKey(name)) {
            Class<?> type = resolved == null ? Object.class : resolved.getClass();
            dataEntityType.addProperty(new DynamicSimpleProperty(name, type, null));
        }
        values.put(name, resolved);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /** A collection of org records from a collection, a record, an id, a number, or a list of those. */
    private static DynamicObjectCollection toOrgs(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object item : items) {
            DynamicObject org = item instanceof DynamicObject ? (DynamicObject) item : EntityStore.find(ORG_ENTITY, item);
            if (org != null) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
