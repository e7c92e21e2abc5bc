// Stand-in of the host platform: file service extension (where a stored file really is).
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;

public class FileServiceExt {
    private final FileService service;

    public FileServiceExt(FileService service) {
        this.service = service;
    }

    /** The real location of a stored file. */
    public String getRealPath(String path) {
        return service.file(path).toString();
    }
}
