// Stand-in of the host platform: a column of a list control.
package kd.bos.list;

import kd.bos.form.container.Container;

public interface IListColumn {
    String getKey();

    String getListFieldKey();

    void setParent(Container parent);

    void setParentViewKey(String key);

    void setBlankFieldCanOrderAndFilter(boolean b);

    void setHyperlink(boolean b);

    void setVisible(int visible);

    void setColumnOrderAndFilter(boolean b);
}
