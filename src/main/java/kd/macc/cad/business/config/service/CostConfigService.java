/*
 * Maintains cost-collection config plans and their configs. copyConfigBill clones a config field
 * by field for an org. Deleting plan entries or whole plans is split into two steps around the
 * platform operation. deleteEntry or delCostConfigByPlanBillIds runs beforehand and stores the
 * affected config ids in the page cache. realDeleteEntry runs after success, deletes the configs
 * that no plan entry references any more, and clears the cache.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本归集配置方案（cad_costconfigplan）与其配置单（cad_costcollectconfig）的维护：复制配置单、删除方案或方案分录时
 * 一并删除不再被任何方案使用的配置单。
 */
public class CostConfigService {

    private static final String PLAN = "cad_costconfigplan";
    private static final String CONFIG = "cad_costcollectconfig";
    private static final String ENTRY = "configinfoentity";
    /** 方案页面缓存：已删分录的配置单 id（JSON 数组），保存成功后再真正删除 */
    private static final String DELETED_CONFIGS = "deletedConfigIds";

    /**
     * 把配置单复制给组织：新配置单属于该组织，非预置。
     *
     * @return 新配置单 id
     */
    public static Long copyConfigBill(long orgId, long configId) {
        // The source config is loaded completely, so copyValues can walk all of its properties and
        // entry rows.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(configId, CONFIG);
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        copyValues(source, target);
        target.set("org", orgId);
        // The copy is always saved as an org-owned, non-preset config, whatever the source was.
        target.set("preset", false);
        SaveServiceHelper.save(new DynamicObject[]{target});
        // The primary key is read after saving, once the save has assigned it.
        return (Long) target.getPkValue();
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        // Walks the entity type's properties recursively: plain properties are assigned directly,
        // collection properties get a new row per source row, copied the same way.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The id is skipped at every level, so the new object and each new entry row keep
            // their own keys.
            if ("id".equals(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyValues(row, rows.addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * 配置单是否已被成本单据引用：该成本单据（bos_formmeta 中的单据）有按这些配置单归集（collconfig）的数据。
     */
    public static boolean configBillIsRef(String costBill, Set<Long> configIds) {
        // costBill is treated as the form-meta id; the form number found for it names the entity
        // to check.
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number",
                new QFilter[]{new QFilter("id", "=", costBill)});
        if (form == null) {
            return false;
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(form.getString("number"));
        // The result is false when the form has no collconfig property, so no query runs against
        // entities that cannot reference configs.
        return billType != null && billType.getProperty("collconfig") != null
                && QueryServiceHelper.exists(form.getString("number"), new QFilter[]{new QFilter("collconfig", "in", configIds)});
    }

    /**
     * 删除方案分录前：记下所选分录的配置单，方案保存成功后由 realDeleteEntry 删除。未选分录时取消。
     */
    public static void deleteEntry(IDataModel model, IFormView view, BeforeDoOperationEventArgs e) {
        int[] rows = ((EntryGrid) view.getControl(ENTRY)).getSelectRows();
        // Without selected rows the deletion is cancelled and the cache is left unchanged.
        if (rows == null || rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的分录行。", "CostConfigService_0", "macc-cad-business"));
            e.setCancel(true);
            return;
        }
        // Ids from earlier deletions not yet saved are kept and the new ones appended, so several
        // deletions before one save are all handled.
        List<Long> configIds = getDeletedConfigIds(view);
        for (int row : rows) {
            DynamicObject config = (DynamicObject) model.getValue("costconfig", row);
            if (config != null) {
                configIds.add((Long) config.getPkValue());
            }
        }
        // Only the ids are cached here; nothing is deleted until realDeleteEntry runs.
        view.getPageCache().put(DELETED_CONFIGS, SerializationUtils.toJsonString(configIds));
    }

    /**
     * 方案保存或删除成功后：删除已删分录或已删方案中不再被任何方案使用的配置单。
     */
    public static void realDeleteEntry(IFormView view) {
        // Each cached config is re-checked against all plans at this point, so a config still used
        // by another plan survives.
        deleteUnusedConfigs(getDeletedConfigIds(view));
        // Clearing the cache stops a later save from processing the same ids again.
        view.getPageCache().remove(DELETED_CONFIGS);
    }

    /**
     * 删除方案前：只能删除当前组织自己的非预置方案；通过后记下这些方案的配置单，方案删除成功后由 realDeleteEntry 删除。
     */
    public static void delCostConfigByPlanBillIds(BeforeDoOperationEventArgs e, Long orgId, Set<Long> planIds,
                                                  IFormView view) {
        Set<Long> configIds = new HashSet<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load(PLAN, "number,org,preset," + ENTRY + ".costconfig",
                new QFilter[]{new QFilter("id", "in", planIds)})) {
            // The first preset plan, or a plan of another org, cancels the whole operation. Ids
            // collected so far are discarded because the method returns before caching.
            if (plan.getBoolean("preset") || plan.getLong("org.id") != orgId) {
                view.showTipNotification(String.format(ResManager.loadKDString("方案“%s”为预置方案或不属于当前组织，不能删除。",
                        "CostConfigService_1", "macc-cad-business"), plan.getString("number")));
                e.setCancel(true);
                return;
            }
            for (DynamicObject row : plan.getDynamicObjectCollection(ENTRY)) {
                if (row.getDynamicObject("costconfig") != null) {
                    configIds.add((Long) row.getDynamicObject("costconfig").getPkValue());
                }
            }
        }
        // Unlike deleteEntry, this replaces any ids already in the cache.
        view.getPageCache().put(DELETED_CONFIGS, SerializationUtils.toJsonString(configIds));
    }

    private static List<Long> getDeletedConfigIds(IFormView view) {
        String cached = view.getPageCache().get(DELETED_CONFIGS);
        List<Long> ids = new ArrayList<>();
        if (cached != null) {
            // Each element is converted through toString, so whatever numeric type the JSON parse
            // yields becomes a Long.
            for (Object id : (List<?>) SerializationUtils.fromJsonString(cached, List.class)) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    /** 删除不被任何方案分录使用的配置单。 */
    private static void deleteUnusedConfigs(Collection<Long> configIds) {
        List<Long> unused = new ArrayList<>();
        for (Long configId : configIds) {
            // A config counts as unused only if no plan entry at all references it; usage is not
            // limited to the current org.
            if (!QueryServiceHelper.exists(PLAN, new QFilter[]{new QFilter(ENTRY + ".costconfig", "=", configId)})) {
                unused.add(configId);
            }
        }
        // The delete runs only when there is something to delete, avoiding an empty "in" filter.
        if (!unused.isEmpty()) {
            DeleteServiceHelper.delete(CONFIG, new QFilter[]{new QFilter("id", "in", unused)});
        }
    }
}
