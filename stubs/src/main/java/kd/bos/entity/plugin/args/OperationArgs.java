// Stand-in of the host platform: common part of the operation event arguments: the operation key and the objects it works on.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The objects of the operation as the rows the user selected. */
    public List<ExtendedDataEntity> getSelectedRows() {
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            rows.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
        return rows;
    }
}
