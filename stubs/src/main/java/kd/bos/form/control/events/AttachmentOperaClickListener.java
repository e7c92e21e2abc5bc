// Stand-in of the host platform: a listener of attachment operation buttons.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
    default void attachmentOperaClick(AttachmentOperaClickEvent e) {
    }
}
