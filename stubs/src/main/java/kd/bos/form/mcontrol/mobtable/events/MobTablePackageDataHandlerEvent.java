// Stand-in of the host platform: asks a listener for the handler that packs a mobile table's data.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
    private MobTablePackageDataHandler handler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return handler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.handler = handler;
    }
}
