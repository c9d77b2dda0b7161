package kd.macc.cad.common.enums;

/**
 * 后台参数（cad_bgparam 的参数标识）
 */
public enum BgParamEnum {
    /** 是否显示生产组织："1" 时单工厂组织的列表也显示生产组织列 */
    IS_SHOW_MANUORG("isShowManuorg");

    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
