// Stand-in of the host platform: the model of a list (its entity and data provider).
package kd.bos.entity.datamodel;

import kd.bos.mvc.list.ListDataProvider;

public interface IListModel {
    String getEntityId();

    ListDataProvider getProvider();
}
