// Stand-in of the host platform: a container control holding other controls.
package kd.bos.form.container;

public interface Container {

    String getKey();

    java.util.List<kd.bos.form.control.Control> getItems();
}
