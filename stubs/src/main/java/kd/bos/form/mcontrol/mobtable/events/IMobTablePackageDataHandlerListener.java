// Stand-in of the host platform: listener that hands a mobile table its data handler.
package kd.bos.form.mcontrol.mobtable.events;

public interface IMobTablePackageDataHandlerListener {
    void createMobTablePackageDataHandler(MobTablePackageDataHandlerEvent event);
}
