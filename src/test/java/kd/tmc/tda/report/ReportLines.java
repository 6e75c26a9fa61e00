package kd.tmc.tda.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what host.ReportHost printed: "row N: key=value, key=value" lines and "opened FORMID ..." lines.
 */
public final class ReportLines {

    private static final String[] SAMPLE_QUERY = {"org=G", "querydate=2024-06-30"};

    private ReportLines() {
    }

    /** Every printed row as a map of its values. */
    public static List<Map<String, String>> rows(List<String> lines) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("row ")) {
                Map<String, String> row = new LinkedHashMap<>();
                for (String cell : line.substring(line.indexOf(": ") + 2).split(", ")) {
                    int eq = cell.indexOf('=');
                    row.put(cell.substring(0, eq), cell.substring(eq + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first printed row whose key holds that value; fails when there is none. */
    public static Map<String, String> row(List<String> lines, String key, String value) {
        for (Map<String, String> row : rows(lines)) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        throw new AssertionError("no row with " + key + "=" + value + " in " + lines);
    }

    /** The printed lines that start with the given text. */
    public static List<String> starting(List<String> lines, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    /** The arguments followed by more arguments. */
    public static String[] with(String[] args, String... more) {
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    /** The row's values of those keys, numbers without trailing zeros ("7.2", "3600000"), empty cells as they are. */
    public static List<String> values(Map<String, String> row, String... keys) {
        return Arrays.asList(Arrays.stream(keys).map(key -> {
            String value = row.get(key);
            return value == null || value.isEmpty() ? value : new BigDecimal(value).stripTrailingZeros().toPlainString();
        }).toArray(String[]::new));
    }

    /** A report run at the sample's group and date (org=G, querydate=2024-06-30; later values override). */
    public static List<String> report(String formId, String plugins, String... more) {
        return host.ReportHost.report(with(with(new String[]{formId}, plugins.split(" ")), with(SAMPLE_QUERY, more)));
    }

    /** A card run at the sample's group and date. */
    public static List<String> qing(String formId, String plugin, String... more) {
        return host.ReportHost.qing(with(new String[]{formId, plugin}, with(SAMPLE_QUERY, more)));
    }
}
