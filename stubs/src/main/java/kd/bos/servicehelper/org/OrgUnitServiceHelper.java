// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: org trees read from the bos_org_structure records of the host's entity store, written from this project's calls.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    private static final String ORG_STRUCTURE = "bos_org_structure";
    private static final String VIEW = "view";
    private static final String ORG = "org";
    private static final String PARENT = "parent";

    public static List<Long> getAllSubordinateOrgs(String orgViewNumber, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(orgViewNumber, orgIds, includeSelf, false);
    }

    /**
     * The ids of every org below the given ones in the org view of that number (or id), breadth first; the given
     * orgs first when includeSelf. The last flag is accepted and has no effect on the store's data.
     */
    public static List<Long> getAllSubordinateOrgs(String orgViewNumber, List<Long> orgIds, boolean includeSelf, boolean flag) {
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        for (DynamicObject node : nodes()) {
            if (viewMatches(node.get(VIEW), orgViewNumber, null)) {
                Long org = idOf(node.get(ORG));
                Long parent = idOf(node.get(PARENT));
                if (org != null && parent != null) {
                    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org);
                }
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null) {
            return new ArrayList<>();
        }
        if (includeSelf) {
            for (Long id : orgIds) {
                if (id != null) {
                    result.add(id);
                }
            }
        }
        Set<Long> visited = new HashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        for (Long id : orgIds) {
            if (id != null && visited.add(id)) {
                queue.add(id);
            }
        }
        while (!queue.isEmpty()) {
            for (Long child : children.getOrDefault(queue.poll(), new ArrayList<>())) {
                result.add(child);
                if (visited.add(child)) {
                    queue.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The direct children of param's org in the org view of param's view id, as maps with "id", "number", "name", "parentid". */
    public static List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (DynamicObject node : nodes()) {
            Long parent = idOf(node.get(PARENT));
            if (parent == null || !parent.equals(param.getId())
                    || param.getOrgViewId() != null && !viewMatches(node.get(VIEW), null, param.getOrgViewId())) {
                continue;
            }
            Object org = node.get(ORG);
            Long id = idOf(org);
            if (id != null && seen.add(id)) {
                Map<String, Object> child = new LinkedHashMap<>();
                child.put("id", id);
                child.put("number", org instanceof DynamicObject ? ((DynamicObject) org).get("number") : null);
                child.put("name", org instanceof DynamicObject ? ((DynamicObject) org).get("name") : null);
                child.put("parentid", parent);
                out.add(child);
            }
        }
        return out;
    }

    private static List<DynamicObject> nodes() {
        synchronized (EntityStore.class) {
            return new ArrayList<>(EntityStore.records(ORG_STRUCTURE));
        }
    }

    // a view given by number (or its id as text), or by id
    private static boolean viewMatches(Object view, String number, Long id) {
        Long viewId = idOf(view);
        if (id != null) {
            return id.equals(viewId);
        }
        if (number == null) {
            return true;
        }
        if (view instanceof DynamicObject) {
            Object viewNumber = ((DynamicObject) view).get("number");
            if (viewNumber != null && number.equals(viewNumber.toString())) {
                return true;
            }
        } else if (view != null && number.equals(view.toString())) {
            return true;
        }
        return viewId != null && number.equals(viewId.toString());
    }

    private static Long idOf(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v instanceof Number) {
            long id = ((Number) v).longValue();
            return id == 0L ? null : id;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            try {
                return Long.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
