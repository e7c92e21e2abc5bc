// Stand-in of the host platform: a listener of list box clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    default void listboxClick(ListboxEvent e) {
    }
}
