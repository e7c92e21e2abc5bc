// Stand-in of the host platform: a listener of list filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
