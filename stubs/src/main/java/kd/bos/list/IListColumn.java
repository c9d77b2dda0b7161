// Stand-in for the host platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    /** 0 hides the column. */
    void setVisible(int visible);

    int getVisible();

    void setFixed(boolean fixed);

    boolean isFixed();
}
