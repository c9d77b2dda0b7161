// Stand-in for the host platform: bill numbers from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** A number is the entity's number in capitals, "-" and a counter of six digits, e.g. CAD_PURPRICES-000001; numbers already stored in billno/number are skipped. */
public class CodeRuleServiceHelper {
    private static final Map<String, Long> COUNTERS = new HashMap<>();

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String number;
        do {
            long n = COUNTERS.merge(entityNumber, 1L, Long::sum);
            number = entityNumber.toUpperCase() + "-" + String.format("%06d", n);
        } while (used(entityNumber, number));
        return number;
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        List<String> out = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            out.add(getNumber(entityNumber, obj, ""));
        }
        return out;
    }

    private static boolean used(String entityNumber, String number) {
        for (DynamicObject row : Store.rows(entityNumber)) {
            for (String field : new String[]{"billno", "number"}) {
                if (row.containsProperty(field) && number.equals(row.getString(field))) {
                    return true;
                }
            }
        }
        return false;
    }
}
