// Replacement of the treasury base library's kd.tmc.fbp.common.helper.TmcOrgDataHelper: the org tree of an org view (store entity bos_org_structure), written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class TmcOrgDataHelper {

    private static final String STRUCTURE = "bos_org_structure";
    private static final String ORG_ENTITY = "bos_org";
    private static final String VIEW_ENTITY = "fbd_companysysviewsch";
    private static final String[] ORG_FIELDS = {"rowid", "orgid", "org", "pid", "level", "isgroupnode",
        "orgname", "simplename", "mixorgname", "sortcode", "longnumber"};
    private static final DataType[] ORG_TYPES = {DataType.LongType, DataType.LongType, DataType.LongType,
        DataType.LongType, DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType,
        DataType.StringType, DataType.StringType, DataType.StringType};

    private TmcOrgDataHelper() {
    }

    /** One org of a view's tree. */
    private static final class Node {
        private long id;
        private long pid;
        private String name;
        private String simpleName;
        private String sortCode;
        private String longNumber;
        private final List<Node> children = new ArrayList<>();
    }

    /** The orgs of the view (by id, else by number) by org id, in sortcode order; pid is 0 for a root (no parent in the view). */
    private static Map<Long, Node> tree(Long viewId, String viewNumber) {
        List<Node> nodes = new ArrayList<>();
        for (DynamicObject record : EntityStore.records(STRUCTURE)) {
            DynamicObject view = record.getDynamicObject("view");
            DynamicObject org = record.getDynamicObject("org");
            boolean inView = view != null && (viewId != null && viewId.equals(view.getLong("id"))
                    || viewNumber != null && viewNumber.equals(view.getString("number")));
            if (!inView || org == null) {
                continue;
            }
            Node node = new Node();
            node.id = org.getLong("id");
            DynamicObject parent = record.getDynamicObject("parent");
            node.pid = parent == null ? 0L : parent.getLong("id");
            DynamicObject full = org.containsProperty("name") ? org : EntityStore.find(ORG_ENTITY, node.id);
            node.name = full == null ? null : full.getString("name");
            node.simpleName = full == null ? null : full.getString("simplename");
            node.sortCode = record.getString("sortcode");
            node.longNumber = record.getString("longnumber");
            nodes.add(node);
        }
        nodes.sort(Comparator.comparing((Node n) -> n.sortCode, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(n -> n.longNumber, Comparator.nullsLast(Comparator.naturalOrder())));
        Map<Long, Node> byId = new LinkedHashMap<>();
        for (Node node : nodes) {
            byId.putIfAbsent(node.id, node);
        }
        for (Node node : byId.values()) {
            Node parent = byId.get(node.pid);
            if (parent == null || parent == node) {
                node.pid = 0L;
            } else {
                parent.children.add(node);
            }
        }
        return byId;
    }

    private static int level(Map<Long, Node> tree, Node node) {
        int level = 1;
        for (Node n = node; n.pid != 0L && level <= tree.size(); n = tree.get(n.pid)) {
            level++;
        }
        return level;
    }

    private static void addDescendants(Node node, Set<Long> out) {
        for (Node child : node.children) {
            out.add(child.id);
            addDescendants(child, out);
        }
    }

    /** A fresh DataSet of the view's orgs, one row each, ordered by sortcode. */
    public static DataSet getOrgDateSet(Long orgViewId) {
        Map<Long, Node> tree = tree(orgViewId, null);
        DataSetBuilder builder = Algo.create(TmcOrgDataHelper.class.getName())
                .createDataSetBuilder(new RowMeta(ORG_FIELDS, ORG_TYPES));
        for (Node node : tree.values()) {
            String mixName = node.simpleName != null && !node.simpleName.trim().isEmpty() ? node.simpleName : node.name;
            builder.append(new Object[]{node.id, node.id, node.id, node.pid, level(tree, node),
                node.children.isEmpty() ? "0" : "1", node.name, node.simpleName, mixName, node.sortCode, node.longNumber});
        }
        return builder.build();
    }

    /** The orgs and (includeSelf) all their descendants in the view, in tree order. */
    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Node> tree = tree(viewId, null);
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (includeSelf && orgId != null) {
                    out.add(orgId);
                }
                Node node = orgId == null ? null : tree.get(orgId);
                if (node != null) {
                    addDescendants(node, out);
                }
            }
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean useCache) {
        return getAllSubordinateOrgsForCache(viewId, orgIds, includeSelf);
    }

    /** The direct children of the org in the view (never the org itself); empty for a leaf. */
    public static List<Long> getSecondOrgIdsForCache(Long viewId, Long orgId, boolean useCache) {
        List<Long> out = new ArrayList<>();
        Node node = orgId == null ? null : tree(viewId, null).get(orgId);
        if (node != null) {
            for (Node child : node.children) {
                out.add(child.id);
            }
        }
        return out;
    }

    public static List<Long> getSecondOrgIds(Long viewId, Long orgId, boolean useCache, boolean flag) {
        return getSecondOrgIdsForCache(viewId, orgId, useCache);
    }

    public static List<Long> getAllOrgIdsByViewId(Long viewId) {
        return new ArrayList<>(tree(viewId, null).keySet());
    }

    public static List<Long> getOrgIds(Long viewId) {
        return getAllOrgIdsByViewId(viewId);
    }

    /** The id of the view's root org as text, or null when the view has no org. */
    public static String getOrgRootId(Long viewId) {
        for (Node node : tree(viewId, null).values()) {
            if (node.pid == 0L) {
                return String.valueOf(node.id);
            }
        }
        return null;
    }

    /** The ancestors of the org in the view with that number, root first, without the org itself. */
    public static List<Long> getAllSuperiorOrgs(String orgViewNumber, Long orgId) {
        Long viewId = null;
        for (DynamicObject view : EntityStore.records(VIEW_ENTITY)) {
            if (orgViewNumber != null && orgViewNumber.equals(view.getString("number"))) {
                viewId = view.getLong("id");
            }
        }
        Map<Long, Node> tree = tree(viewId, orgViewNumber);
        List<Long> out = new ArrayList<>();
        Node node = orgId == null ? null : tree.get(orgId);
        while (node != null && node.pid != 0L && out.size() < tree.size()) {
            out.add(0, node.pid);
            node = tree.get(node.pid);
        }
        return out;
    }
}
