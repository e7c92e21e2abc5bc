// Stand-in of the host platform: file service extension (where a stored file really is).
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FileServiceExt {
    private final FileService service;

    public FileServiceExt(FileService service) {
        this.service = service;
    }

    /**
     * The real location of a stored file, named by its path or by an attachment download url: ".../attachment/download.do?id=N..."
     * names the file of stored attachment N (its bos_attachment row), "...?path=P..." the file at P.
     */
    public String getRealPath(String path) {
        String file = path;
        if (path.contains("/attachment/download.do?")) {
            for (String param : path.substring(path.indexOf('?') + 1).split("&")) {
                if (param.startsWith("id=")) {
                    file = AttachmentServiceHelper.getAttachmentInfoByAttPk(param.substring(3)).getResourcePath();
                } else if (param.startsWith("path=")) {
                    file = param.substring(5);
                }
            }
        }
        return service.file(file).toString();
    }
}
