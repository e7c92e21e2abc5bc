// Stand-in of the host platform: the filter a list is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter) {
        super(filter);
    }
}
