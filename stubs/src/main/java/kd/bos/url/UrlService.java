// Stand-in of the host platform: the addresses of the host's own web server (domain, attachment download).
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    /** The host's address; the run's setting {@code standin.domain} names it (this machine by default). */
    public static String getDomainContextUrl() {
        return System.getProperty("standin.domain", "http://127.0.0.1:8000/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
