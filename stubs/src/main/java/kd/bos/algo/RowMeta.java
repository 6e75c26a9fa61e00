// Stand-in for the platform's kd.bos.algo.RowMeta: column names and types, written from this project's calls.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the columns in order with two name lookups: getFieldIndex tries the exact name, then the
 * lower-cased name, and the first of any duplicate names wins.
 */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> lowerIndex = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
            index.putIfAbsent(names[i], i);
            lowerIndex.putIfAbsent(names[i].toLowerCase(), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public Field[] getFields() {
        return fields;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = index.get(name);
        if (i == null && name != null) {
            i = lowerIndex.get(name.toLowerCase());
        }
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("Field " + name + " not found in " + String.join(",", getFieldNames()));
            }
            return -1;
        }
        return i;
    }
}
