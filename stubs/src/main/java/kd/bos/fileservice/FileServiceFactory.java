// Stand-in of the host platform: hands out the attachment and image file services (temporary folders).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileServiceFactory {
    private static Path root;
    private static FileService attachment;
    private static FileService image;

    private FileServiceFactory() {
    }

    /** The folder all files of this run are kept in. */
    public static synchronized Path root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("standin-files").toRealPath();
                final Path dir = root;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
                        paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    } catch (IOException e) {
                        // the folder stays
                    }
                }));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null) {
            attachment = new FileService(root().resolve("attachment"));
        }
        return attachment;
    }

    public static synchronized FileService getImageFileService() {
        if (image == null) {
            image = new FileService(root().resolve("image"));
        }
        return image;
    }
}
