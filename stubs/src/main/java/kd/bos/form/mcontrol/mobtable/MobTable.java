// Stand-in of the host platform: a mobile table control. Its data is packed by the handler its listeners give.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {
    private final List<IBeforeCreateMobTableColumnsListener> columnListeners = new ArrayList<>();
    private final List<IMobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener l) {
        columnListeners.add(l);
    }

    public void addMobTablePackageDataHandlerListener(IMobTablePackageDataHandlerListener l) {
        handlerListeners.add(l);
    }

    public List<IBeforeCreateMobTableColumnsListener> getColumnListeners() {
        return columnListeners;
    }

    /** Packs the table's rows for the given columns with the handler the listeners give (printed). */
    public MobTableHandleResult packageData(List<MobTableColumn> columns) {
        MobTablePackageDataHandler handler = new MobTablePackageDataHandler();
        for (IMobTablePackageDataHandlerListener l : handlerListeners) {
            MobTablePackageDataHandlerEvent e = new MobTablePackageDataHandlerEvent(this);
            l.createMobTablePackageDataHandler(e);
            if (e.getMobTablePackageDataHandler() != null) {
                handler = e.getMobTablePackageDataHandler();
            }
        }
        MobTableHandleResult r = handler.handleData(new MobTablePackageDataHandlerArgs(columns));
        for (MobTableRowData row : r.getMobTableRowDataList()) {
            // Each packed row is also printed with the table's key, which the platform's mobile
            // table does not do.
            standin.Out.print("mobtable " + key, row);
        }
        return r;
    }
}
