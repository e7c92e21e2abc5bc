// Stand-in of the host platform: a file handed to the file service (name, path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;
    private boolean createNewFileWhenExists = true;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** false: an upload to an existing path replaces that file instead of making a new one. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
