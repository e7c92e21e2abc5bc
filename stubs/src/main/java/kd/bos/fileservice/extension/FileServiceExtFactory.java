// Stand-in of the host platform: hands out the file service extensions.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

public final class FileServiceExtFactory {
    private FileServiceExtFactory() {
    }

    public static FileServiceExt getDefaultFileServiceExt() {
        return new FileServiceExt(FileServiceFactory.getAttachmentFileService());
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt(FileServiceFactory.getAttachmentFileService());
    }
}
