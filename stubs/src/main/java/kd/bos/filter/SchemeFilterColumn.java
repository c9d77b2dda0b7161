// Stand-in for the host platform: a column of the list's filter scheme panel.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    private String defaultCompareType;

    public String getDefaultCompareType() {
        return defaultCompareType;
    }

    public void setDefaultCompareType(String defaultCompareType) {
        this.defaultCompareType = defaultCompareType;
    }
}
