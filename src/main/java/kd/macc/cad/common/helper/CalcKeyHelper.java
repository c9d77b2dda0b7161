/*
 * Finds or creates the cad_keycol row that stands for one set of dimension values, and returns its
 * id with a text key. getCalcKey normalizes each field, loads stored rows for the same material
 * and compares them field by field through sameValues. setPriceKey fills four values from a price
 * row, calls getCalcKey and writes the result back.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 核算主键（cad_keycol）：物料、版本、辅助属性、配置号、跟踪号、项目、批号、WBS 及扩展维度的一组取值对应一个主键。
 */
public class CalcKeyHelper {

    /** 标准维度，主键文本按此顺序拼接，扩展维度接在后面。 */
    private static final List<String> KEY_FIELDS = Arrays.asList("material", "matvers", "auxproperty",
            "configuredcode", "tracknumber", "project", "lot", "wbs");

    /**
     * 取维度值对应的核算主键。
     *
     * @param values 维度 → 取值（id、基础资料或文本），没有的维度按空值
     * @param extFields 参与主键的扩展维度字段
     * @param create 主键行不存在时是否新建
     * @return 主键；不存在且不新建时 id 为 null
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extFields, boolean create) {
        // Works on a copy of KEY_FIELDS, so adding extension fields never changes the shared list.
        List<String> fields = new ArrayList<>(KEY_FIELDS);
        if (extFields != null) {
            fields.addAll(extFields);
        }
        DynamicObject keyRow = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Each value is normalized once and used for both the row and the text, so the two
            // always agree. For example, three fields normalized to 101, 0 and "" give the text
            // "101_0_".
            Object value = normalize(keyRow.getDataEntityType().getProperty(field), values.get(field));
            keyRow.set(field, value);
            text.append(text.length() == 0 ? "" : "_").append(value);
        }
        Object material = keyRow.get("material");
        // Only rows with the same material are loaded, and every field is then compared in Java.
        // The first match is returned, so duplicate stored rows do not cause an error.
        for (DynamicObject stored : BusinessDataServiceHelper.load("cad_keycol", String.join(",", fields),
                new QFilter[]{new QFilter("material", "=", material)})) {
            if (sameValues(stored, keyRow, fields)) {
                return new Keycol((Long) stored.getPkValue(), text.toString());
            }
        }
        if (!create) {
            return new Keycol(null, text.toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{keyRow});
        return new Keycol((Long) keyRow.getPkValue(), text.toString());
    }

    /**
     * 价目表（物料标准价目表、产品委外标准价目表）的核算主键：按“物料+辅助属性+配置号+跟踪号”取（没有则新建），
     * 写入 keycol、keycolid。
     */
    public static void setPriceKey(DynamicObject price) {
        // Only four dimensions are filled and no extension fields are passed; the rest take their
        // empty form through normalize.
        Map<String, Object> values = new HashMap<>(8);
        values.put("material", price.get("material"));
        values.put("auxproperty", price.get("auxpty"));
        values.put("configuredcode", price.get("configuredcode"));
        values.put("tracknumber", price.get("tracknumber"));
        Keycol key = getCalcKey(values, null, true);
        price.set("keycol", key.getKeycol());
        price.set("keycolid", key.getId());
    }

    private static boolean sameValues(DynamicObject stored, DynamicObject keyRow, List<String> fields) {
        for (String field : fields) {
            Object value = normalize(stored.getDataEntityType().getProperty(field), stored.get(field));
            // Stored values are normalized the same way as the new row, so a stored null id equals
            // 0 and stored null text equals "".
            if (!Objects.equals(value, keyRow.get(field))) {
                return false;
            }
        }
        return true;
    }

    /** id 维度取 id（空为 0），其余取去空白后的文本（空为 ""）。 */
    private static Object normalize(IDataEntityProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (property instanceof LongProp) {
            // Parses through toString, so a primary-key object and a numeric string both work; "
            // 42 " becomes 42L. Text that is not numeric throws NumberFormatException.
            return value == null ? 0L : Long.valueOf(value.toString().trim());
        }
        return value == null ? "" : value.toString().trim();
    }
}
