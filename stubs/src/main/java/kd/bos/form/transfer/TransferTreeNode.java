// Stand-in of the host platform: a node of a transfer (shuttle) box's tree.
package kd.bos.form.transfer;

import java.util.ArrayList;
import java.util.List;

public class TransferTreeNode {
    private final String id;
    private final String text;
    private final boolean isParent;
    private boolean opened;
    private final List<TransferTreeNode> children = new ArrayList<>();

    public TransferTreeNode(String id, String text, boolean isParent) {
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public void setIsOpened(Boolean opened) {
        this.opened = Boolean.TRUE.equals(opened);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isParent() {
        return isParent;
    }

    public void addChild(TransferTreeNode child) {
        children.add(child);
    }

    public List<TransferTreeNode> getChildren() {
        return children;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return id + ":" + text + (children.isEmpty() ? "" : children.toString());
    }
}
