// Stand-in of the host platform: an item of a transfer (shuttle) box's list.
package kd.bos.form.transfer;

public class TransferNode {
    private final String id;
    private final String text;
    private final boolean selected;

    public TransferNode(String id, String text, boolean selected) {
        this.id = id;
        this.text = text;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
