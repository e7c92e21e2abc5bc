// Stand-in of the host platform: a listener of entry cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
