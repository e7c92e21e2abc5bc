// Stand-in of the host platform: a listener of tree node expansion.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
