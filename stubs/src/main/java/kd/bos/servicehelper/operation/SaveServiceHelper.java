// Stand-in of the host platform: writes business objects to the in-memory store (a new one gets an id).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import standin.Query;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        return Query.save(objs);
    }

    public static Object[] save(DynamicObjectCollection objs) {
        return Query.save(objs.toArray(new DynamicObject[0]));
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] objs) {
        return Query.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Query.save(objs);
    }

    public static void update(DynamicObject obj) {
        Query.save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObjectCollection objs) {
        Query.save(objs.toArray(new DynamicObject[0]));
    }

    /** The save operation of the entity on the objects (the host's operation pipeline), with its result. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return saveOperate("save", entity, objs, option);
    }

    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs) {
        return saveOperate(opKey, entity, objs, OperateOption.create());
    }

    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return standin.Operations.execute(opKey, entity, objs, Arrays.<Object>asList(), option == null ? OperateOption.create() : option);
    }
}
