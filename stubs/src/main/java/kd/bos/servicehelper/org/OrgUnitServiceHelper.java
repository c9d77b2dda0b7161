// Stand-in for the host platform: org functions, tree and business relations, from bos_org and bos_orgrelation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import standin.Store;
import standin.Values;

/**
 * The rules:
 * <ul>
 * <li>An org's functions (duties) are the numbers in its bos_org "orgduty" text, e.g. ",10,04,"
 * (10 accounting, 04 factory, 05 storage); "04" and "4" are the same duty.</li>
 * <li>The org tree is bos_org "parent"; the root is the org without a parent (the lowest id).</li>
 * <li>Business relations are bos_orgrelation rows: fromorg (with its view fromview) relates to toorg
 * (with its view toview), e.g. an accounting org (10) to its factories (04).</li>
 * </ul>
 */
public class OrgUnitServiceHelper {

    /** The orgs of the list that have the duty, in the list's order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> out = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (id != null && checkOrgFunction(id, duty)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    public static boolean checkOrgFunction(Long orgId, String duty) {
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        return org != null && hasDuty(org, duty);
    }

    /** Every org that has the duty. */
    public static List<Long> getAllOrg(String duty) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            if (hasDuty(org, duty)) {
                out.add(id(org));
            }
        }
        return out;
    }

    /** The org without a parent (the lowest id when several), 0 when there is no org. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : Store.rows("bos_org")) {
            if (parentId(org) == 0L && (root == 0L || id(org) < root)) {
                root = id(org);
            }
        }
        return root;
    }

    /** The orgs the org relates to from its view fromView to their view toView; the org first if includeSelf. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        return related(fromView, toView, orgId, "fromorg", "toorg", includeSelf);
    }

    /** The orgs (view fromView) that relate to the org (view toView); the org first if includeSelf. */
    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView, boolean includeSelf) {
        return related(fromView, toView, orgId, "toorg", "fromorg", includeSelf);
    }

    /** The other ends of the relations (fromView to toView) whose end "from" is the org. */
    private static List<Long> related(String fromView, String toView, Long orgId, String from, String to,
                                      boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf && orgId != null) {
            out.add(orgId);
        }
        for (DynamicObject stored : Store.rows("bos_orgrelation")) {
            DynamicObject rel = Store.copy(stored);
            if (sameDuty(rel.getString("fromview"), fromView) && sameDuty(rel.getString("toview"), toView)
                    && orgId != null && rel.getLong(from) == orgId && rel.getLong(to) != 0L) {
                out.add(rel.getLong(to));
            }
        }
        return new ArrayList<>(out);
    }

    /** The relation the parameter names: "fromorg" follows it backwards, anything else forwards. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        if ("fromorg".equalsIgnoreCase(param.getDirectViewType())) {
            return getFromOrgs(param.getToViewType(), param.getOrgId(), param.getFromViewType(), param.isIncludeSelf());
        }
        return getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    /** The orgs below the given ones in the tree (at any depth) that have the view's duty; the given ones too if includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds == null) {
            return new ArrayList<>();
        }
        if (includeSelf) {
            out.addAll(orgIds);
        }
        List<DynamicObject> all = Store.rows("bos_org");
        Set<Long> level = new LinkedHashSet<>(orgIds);
        Set<Long> visited = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject org : all) {
                if (level.contains(parentId(org)) && visited.add(id(org))) {
                    next.add(id(org));
                    if (hasDuty(org, view)) {
                        out.add(id(org));
                    }
                }
            }
            level = next;
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getAllSubordinateOrgs(Long view, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(view == null ? null : view.toString(), orgIds, includeSelf);
    }

    // ---- rows ---------------------------------------------------------------------------------

    private static long id(DynamicObject org) {
        Long id = Values.toLong(org.getPkValue());
        return id == null ? 0L : id;
    }

    private static long parentId(DynamicObject org) {
        Object parent = Store.copy(org).get("parent");
        Long id = parent == null ? null : Values.toLong(parent);
        return id == null ? 0L : id;
    }

    static boolean hasDuty(DynamicObject org, String duty) {
        return duties(org.getString("orgduty")).contains(norm(duty));
    }

    private static Collection<String> duties(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(norm(s));
                }
            }
        }
        return out;
    }

    private static boolean sameDuty(String a, String b) {
        return norm(a).equals(norm(b));
    }

    /** "04" and "4" name the same duty. */
    private static String norm(String duty) {
        String s = duty == null ? "" : duty.trim();
        return s.matches("\\d+") ? String.valueOf(Long.parseLong(s)) : s;
    }
}
