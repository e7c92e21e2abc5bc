// Stand-in of the host platform: a listener of attachment downloads.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {
    default void attachmentAfterDownload(AttachmentDownLoadEvent e) {
    }

    default void attachmentBeforeDownload(AttachmentDownLoadEvent e) {
    }
}
