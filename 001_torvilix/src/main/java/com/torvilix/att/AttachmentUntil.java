package com.torvilix.att;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * Copies attachments from one bill to another.
 */
public class AttachmentUntil {

    /**
     * Adds the attachments (as AttachmentServiceHelper.getAttachments gives them for the source
     * bill) to attachment panel panelKey of bill pkId of entity. Each is handed on as a copy of
     * its map, the source's maps stay untouched: the download url becomes the stored file path
     * (the decoded text after "path=", as an attachment path), and lastModified becomes epoch
     * milliseconds.
     */
    public static void uploadTargetAttachments(String entity, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> copy = new HashMap<>(attachment);
            Object url = copy.get("url");
            if (url != null) {
                copy.put("url", filePath(String.valueOf(url)));
            }
            Object lastModified = copy.get("lastModified");
            if (lastModified instanceof Date) {
                copy.put("lastModified", ((Date) lastModified).getTime());
            }
            copies.add(copy);
        }
        AttachmentServiceHelper.upload(entity, pkId, panelKey, copies);
    }

    /** The file path a download url points at; a url without "path=" is a path already. */
    private static String filePath(String url) {
        try {
            String decoded = URLDecoder.decode(url, "UTF-8");
            int at = decoded.indexOf("path=");
            if (at < 0) {
                return url;
            }
            String path = URLDecoder.decode(decoded.substring(at + "path=".length()), "UTF-8");
            return FilePathUtil.dealPath(path, "attach");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
