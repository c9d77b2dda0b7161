/*
 * Builds a tree of an entity's fields by walking its metadata. buildTree loads the main entity
 * type and creates the root node, and buildNodes recurses into each entry collection. Each
 * non-entry field must pass a fixed chain of tests before the injected strategy is consulted. The
 * setters must be called before buildTree or buildTree2JSON, because their flags are read during
 * the walk.
 */
package kd.macc.cad.business.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 按实体元数据构建字段树（选列页面用）：根节点为实体，其下为表头字段，分录为子节点、其字段在分录下。
 * 节点 id 为字段标识，分录字段为“分录标识.字段标识”；节点文本为字段名称。
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;
    private final String entityNumber;
    /** 只列二开字段：带开发商前缀（“前缀_标识”）的字段，标准字段标识不带前缀。 */
    private boolean secondDevelop;
    /** 已选用的字段（节点 id），不再列出。 */
    private Set<String> existFields = new HashSet<>();
    /** 供公式取数：只列出数值字段。 */
    private boolean formulaCall;

    /**
     * The strategy is not checked here; a null strategy throws on the first field that passes
     * every other test.
     */
    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    public void setSecondDevelop(boolean secondDevelop) {
        this.secondDevelop = secondDevelop;
    }

    /**
     * Null resets this to an empty set. A non-null set is kept by reference, and its ids must use
     * the same "entry.field" form that the tree produces.
     */
    public void setExistFields(Set<String> existFields) {
        this.existFields = existFields == null ? new HashSet<>() : existFields;
    }

    public void setFormulaCall(boolean formulaCall) {
        this.formulaCall = formulaCall;
    }

    public String buildTree2JSON() {
        return SerializationUtils.toJsonString(buildTree());
    }

    /**
     * The root node has a null parent and uses the entity number as its id, and its direct
     * children take the entity number as their parent id.
     */
    public TreeNode buildTree() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = new TreeNode(null, entityNumber, type.getName());
        root.addChildren(buildNodes(type, entityNumber, ""));
        return root;
    }

    /**
     * Returns the nodes for one level. parentId is the node they hang under, and prefix is put in
     * front of every id: "" for the header, or "entryentity." inside that entry, where a field qty
     * gets the id "entryentity.qty". A nested entry extends the prefix again.
     */
    private List<TreeNode> buildNodes(DynamicObjectType type, String parentId, String prefix) {
        List<TreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                List<TreeNode> children = buildNodes(((DynamicCollectionProperty) property).getItemType(),
                        prefix + key, prefix + key + ".");
                // An entry whose fields were all filtered out is dropped, so no entry node without
                // children is added.
                if (!children.isEmpty()) {
                    TreeNode entry = new TreeNode(parentId, prefix + key, property.getDisplayName().getLocaleValue());
                    entry.addChildren(children);
                    nodes.add(entry);
                }
            } else if (!"id".equals(key) && !"seq".equals(key) && (!secondDevelop || key.indexOf('_') > 0)
                    && !existFields.contains(prefix + key) && (!formulaCall || property instanceof DecimalProp)
                    && strategy.isSelectable(property)) {
                // Skips id and seq. With secondDevelop set, only names with an underscore after
                // the first character pass: "ab_qty" passes, but "qty" and "_qty" do not.
                // existFields is checked against the prefixed id, and formulaCall keeps only
                // DecimalProp. The strategy is called only if every earlier test passed.
                nodes.add(new TreeNode(parentId, prefix + key, property.getDisplayName().getLocaleValue()));
            }
        }
        return nodes;
    }
}
