// Stand-in of the host platform: packs a mobile table's rows; a plug-in's subclass gives the rows.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandler {
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        return new MobTableHandleResult();
    }

    /** The format info of the columns: each column key. */
    protected Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (MobTableColumn c : args.getMobTableColumns()) {
            m.put(c.getKey(), "text");
        }
        return m;
    }
}
