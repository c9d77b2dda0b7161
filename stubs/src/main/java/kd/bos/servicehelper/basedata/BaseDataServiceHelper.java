// Stand-in for the host platform: which base data rows an org may use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;
import standin.Values;

/**
 * The rule: a row of base data may be used by an org when its creating org ("createorg", else
 * "useorg") is that org or an org above it in the bos_org tree (data is shared downwards), or when
 * it has none. An entity with neither field, or without metadata, is not org-controlled: all rows.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, orgId == null ? Collections.emptyList() : Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeParent) {
        String field = orgField(entityNumber);
        if (field == null) {
            return new QFilter("1", "=", 1);
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            orgs.addAll(selfAndAbove(orgId));
        }
        return new QFilter(field, "in", new ArrayList<>(orgs)).or(QFilter.isNull(field));
    }

    private static String orgField(String entityNumber) {
        if (!Meta.exists(entityNumber)) {
            return null;
        }
        DynamicObjectType type = Meta.type(entityNumber);
        for (String f : new String[]{"createorg", "useorg"}) {
            if (type.getProperty(f) instanceof BasedataProp) {
                return f;
            }
        }
        return null;
    }

    private static List<Long> selfAndAbove(Long orgId) {
        List<Long> out = new ArrayList<>();
        Long cur = orgId;
        while (cur != null && cur != 0L && !out.contains(cur)) {
            out.add(cur);
            DynamicObject org = Store.load("bos_org", cur);
            cur = org == null ? null : Values.toLong(org.get("parent"));
        }
        return out;
    }
}
