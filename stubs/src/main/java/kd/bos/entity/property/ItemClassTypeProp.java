// Stand-in for the host platform: the field that chooses which entity an item-class reference points to.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends DynamicProperty {
    private MainEntityType itemType;
    private List<String> baseEntityIds;

    public ItemClassTypeProp(String name, String kind) {
        super(name, kind);
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
