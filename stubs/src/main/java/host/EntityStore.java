// The host's in-memory entity store: records loaded from JSON files, read by the platform stand-in.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public final class EntityStore {

    private static final String META = "$meta";
    private static final String META_NAME = "name";
    private static final String META_COMBOS = "combos";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> BY_ID = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    // nested object / entry row types, keyed by "<parent type name>.<field>"
    private static final Map<String, DynamicObjectType> NESTED_TYPES = new HashMap<>();
    private static long nextId = FIRST_ID;

    private EntityStore() {
    }

    /** Reads a UTF-8 JSON file of entity records and adds it to the store. */
    public static void load(String path) {
        try {
            loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read entity data " + path, e);
        }
    }

    /** Adds the records (and "$meta") of one JSON text; a record whose id is already present is merged into it. */
    public static synchronized void loadJson(String text) {
        Map<String, Object> root = JSON.parseObject(text, Feature.OrderedField, Feature.UseBigDecimal);
        Object meta = root.get(META);
        if (meta instanceof Map) {
            applyMeta(asMap(meta));
        }
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (META.equals(e.getKey())) {
                continue;
            }
            if (!(e.getValue() instanceof List)) {
                throw new IllegalArgumentException("Entity " + e.getKey() + " must hold an array of records");
            }
            for (Object record : (List<?>) e.getValue()) {
                if (record instanceof Map) {
                    addRecord(e.getKey(), asMap(record));
                }
            }
        }
    }

    public static synchronized void clear() {
        RECORDS.clear();
        BY_ID.clear();
        TYPES.clear();
        NESTED_TYPES.clear();
        nextId = FIRST_ID;
    }

    /** The live list of an entity's records (empty when none were loaded). */
    public static synchronized List<DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The names of the entities that hold records. */
    public static synchronized Collection<String> entityNames() {
        return Collections.unmodifiableCollection(new ArrayList<>(RECORDS.keySet()));
    }

    /** The record whose id has that numeric value, else the one whose number is that text; null if none. */
    public static synchronized DynamicObject find(String entity, Object idOrNumber) {
        Object key = idOrNumber instanceof DynamicObject ? ((DynamicObject) idOrNumber).getPkValue() : idOrNumber;
        if (key == null) {
            return null;
        }
        Long id = toLong(key);
        Map<Long, DynamicObject> byId = BY_ID.get(entity);
        if (id != null && byId != null && byId.containsKey(id)) {
            return byId.get(id);
        }
        String text = key instanceof BigDecimal ? ((BigDecimal) key).toPlainString() : key.toString();
        for (DynamicObject record : records(entity)) {
            Object number = record.get(NUMBER);
            if (number != null && text.equals(number.toString())) {
                return record;
            }
        }
        return null;
    }

    /** The entity's metadata: display name, properties (the union of its records' fields) and combo items. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, k -> new MainEntityType(k, k));
    }

    /** A new unique id, above every loaded one. */
    public static synchronized long newId() {
        return nextId++;
    }

    /** Fills a new object of that type from a JSON object, converting values as records are converted. */
    public static synchronized DynamicObject fromJson(Map<String, Object> json, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            object.set(e.getKey(), convert(type, e.getKey(), e.getValue()));
        }
        return object;
    }

    private static void addRecord(String entity, Map<String, Object> json) {
        MainEntityType type = type(entity);
        Long id = toLong(json.get(ID));
        Map<Long, DynamicObject> byId = BY_ID.computeIfAbsent(entity, k -> new HashMap<>());
        DynamicObject existing = id == null ? null : byId.get(id);
        if (existing != null) {
            for (Map.Entry<String, Object> e : json.entrySet()) {
                existing.set(e.getKey(), convert(type, e.getKey(), e.getValue()));
            }
            return;
        }
        DynamicObject record = fromJson(json, type);
        records(entity).add(record);
        if (id != null) {
            byId.put(id, record);
            nextId = Math.max(nextId, id + 1);
        }
    }

    private static void applyMeta(Map<String, Object> meta) {
        for (Map.Entry<String, Object> e : meta.entrySet()) {
            if (!(e.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> entityMeta = asMap(e.getValue());
            Object name = entityMeta.get(META_NAME);
            MainEntityType type = TYPES.get(e.getKey());
            if (type == null) {
                type = new MainEntityType(e.getKey(), name == null ? e.getKey() : name.toString());
                TYPES.put(e.getKey(), type);
            }
            Object combos = entityMeta.get(META_COMBOS);
            if (combos instanceof Map) {
                for (Map.Entry<String, Object> combo : asMap(combos).entrySet()) {
                    if (combo.getValue() instanceof Map) {
                        addCombo(type, combo.getKey(), asMap(combo.getValue()));
                    }
                }
            }
        }
    }

    private static void addCombo(MainEntityType type, String field, Map<String, Object> items) {
        ComboProp prop = new ComboProp(field);
        for (Map.Entry<String, Object> item : items.entrySet()) {
            prop.getComboItems().add(new ValueMapItem("", item.getKey(),
                    new LocaleString(item.getValue() == null ? "" : item.getValue().toString())));
        }
        DataEntityPropertyCollection properties = type.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty p = properties.get(i);
            if (p.getName().equals(field)) {
                properties.set(i, prop);
                return;
            }
        }
        properties.add(prop);
    }

    private static Object convert(DynamicObjectType parent, String field, Object value) {
        if (value instanceof Map) {
            return fromJson(asMap(value), nestedType(parent, field));
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            boolean rows = true;
            for (Object o : list) {
                rows &= o instanceof Map;
            }
            if (rows) {
                DynamicObjectType rowType = nestedType(parent, field);
                DynamicObjectCollection entry = new DynamicObjectCollection(rowType);
                for (Object o : list) {
                    entry.add(fromJson(asMap(o), rowType));
                }
                return entry;
            }
            List<Object> out = new ArrayList<>();
            for (Object o : list) {
                out.add(convert(parent, field, o));
            }
            return out;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            BigInteger big = (BigInteger) value;
            return big.bitLength() < 64 ? (Object) big.longValue() : new BigDecimal(big);
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            return toDate((String) value);
        }
        return value;
    }

    private static DynamicObjectType nestedType(DynamicObjectType parent, String field) {
        return NESTED_TYPES.computeIfAbsent(parent.getName() + "." + field, k -> new DynamicObjectType(field));
    }

    private static Object toDate(String text) {
        String format;
        if (DATE.matcher(text).matches()) {
            format = "yyyy-MM-dd";
        } else if (DATE_TIME.matcher(text).matches()) {
            format = "yyyy-MM-dd HH:mm:ss";
        } else {
            return text;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = parser.parse(text, pos);
        return date == null || pos.getIndex() != text.length() ? text : date;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
