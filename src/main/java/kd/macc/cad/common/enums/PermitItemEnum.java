/*
 * Pairs each permission-item key with a default display name, and turns a key into its localized
 * name.
 */
package kd.macc.cad.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限项：标识与名称
 */
public enum PermitItemEnum {
    ITEM_VIEW("view", "查看"),
    ITEM_NEW("new", "新增"),
    ITEM_COPY("copy", "复制"),
    ITEM_SAVE("save", "保存"),
    ITEM_MODIFY("modify", "修改"),
    ITEM_DELETE("delete", "删除"),
    ITEM_SUBMIT("submit", "提交"),
    ITEM_UNSUBMIT("unsubmit", "撤销"),
    ITEM_AUDIT("audit", "审核"),
    ITEM_UNAUDIT("unaudit", "反审核"),
    ITEM_MATALLOC_IMPORT("importdata", "引入"),
    ITEM_ALLOCATION("allocation", "分配"),
    ITEM_CONFIRM("confirm", "确认"),
    ITEM_UNCONFIRM("unconfirm", "取消确认"),
    ITEM_GENERATEVOUCHER("generatevoucher", "生成凭证"),
    ITEM_DELETEVOUCHER("deletevoucher", "删除凭证"),
    ITEM_IMPORTCROPDATA("importcropdata", "引用法人核算数据"),
    ITEM_UPDATE("update", "更新");

    private final String key;
    private final String desc;

    PermitItemEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    /**
     * 权限项名称；未知标识返回标识本身。
     */
    public static String getDesc(String key) {
        // Linear scan on key. The resource id is built from the constant name; for example,
        // ITEM_AUDIT looks up "PermitItemEnum_ITEM_AUDIT", with desc passed as the text.
        for (PermitItemEnum item : values()) {
            if (item.key.equals(key)) {
                return ResManager.loadKDString(item.desc, "PermitItemEnum_" + item.name(), "macc-cad-common");
            }
        }
        // An unknown key is handed back unchanged, so null input returns null.
        return key;
    }
}
