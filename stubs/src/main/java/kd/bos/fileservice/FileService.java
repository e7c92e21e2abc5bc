// Stand-in of the host platform: a file service that keeps the files in a temporary folder of this machine.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Out;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** The file a service path names ("/a/b.txt" or "a/b.txt"; a "?query" part is ignored). */
    public Path file(String path) {
        String p = path == null ? "" : path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        p = p.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path f = root.resolve(p).normalize();
        if (!f.startsWith(root)) {
            throw new IllegalArgumentException("bad file path " + path);
        }
        return f;
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(file(path));
    }

    /** Stores the file; returns its path (a new one when the path is taken and the item asks for that). */
    public String upload(FileItem item) {
        String path = item.getPath();
        if (item.isCreateNewFileWhenExists()) {
            String base = path;
            String ext = "";
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                base = path.substring(0, dot);
                ext = path.substring(dot);
            }
            for (int i = 1; exists(path); i++) {
                path = base + "(" + i + ")" + ext;
            }
        }
        Path f = file(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(f.getParent());
            Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Out.print("file", "stored " + path + " (" + size(path) + " bytes)");
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException("no file " + path, e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(file(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException("no file " + path, e);
        }
    }

    /** Writes a zip with one folder per Dir and the Dir's files in it. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            Set<String> names = new HashSet<>();
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    String name = dir.getName() + "/" + f.getName();
                    if (!names.add(name)) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(file(f.getPath()), zip);
                    zip.closeEntry();
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long size(String path) {
        try {
            return Files.size(file(path));
        } catch (IOException e) {
            return 0L;
        }
    }
}
