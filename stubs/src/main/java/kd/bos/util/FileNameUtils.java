// Stand-in of the host platform: the storage path of an attachment file: /tenant/account/attachments/uuid/name.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, Object uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + uid + "/" + fileName;
    }
}
