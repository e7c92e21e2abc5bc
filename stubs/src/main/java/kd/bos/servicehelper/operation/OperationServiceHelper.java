// Stand-in of the host platform: runs an operation from code, with the operation plug-ins registered for the entity.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, Operations.plugins(entityNumber), option);
    }

    /** Loads the stored objects with these ids and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entityNumber, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }
}
