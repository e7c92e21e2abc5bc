/*
 * Takes an uploaded file through a POST endpoint and writes its bytes to the platform attachment
 * file service under /image/test/ plus the file's base name. The returned URL is then attached to
 * the attachment panel of the jrx_auditproblemrec record found by a fixed bill number. Any
 * exception on that path becomes a fail result carrying the exception message; otherwise the reply
 * echoes the file name and content type. getFileSize separately asks a URL for its length with an
 * HTTP HEAD request.
 */
package com.torvilix.api.source;

import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

@ApiController(value = "crrc", desc = "寻源上传附件接口")
public class FileUploadService {

    @ApiPostMapping(value = "/uploadFileTemp", desc = "寻源上传附件接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
            @ApiParam("文件流")  @NotNull OpenApiFile file) {
        //返回JSONObject
        JSONObject returnObj = new JSONObject();
        try {
            // A missing file or a missing byte array ends the call with a fail result before
            // anything is stored.
            if (file == null || file.getFileData() == null) {
                return CustomApiResult.fail("500","文件为空");
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = new ByteArrayInputStream(file.getFileData());
            // Only the last segment after a slash or backslash goes into the storage path;
            // baseName throws for an empty, "." or ".." segment, and the catch below turns that
            // into a fail result.
            String storedName = baseName(file.getFileName());
            String uploadPath = new StringBuilder().append("/image/test/").append(storedName).toString();
            String tempUrl = fileService.upload(new FileItem(storedName, uploadPath, inputStream));
            // The attachment always goes to the jrx_auditproblemrec record with this fixed bill
            // number, whatever file is sent.
            QFilter qFilter = new QFilter("billno","=","SJZG-20250116-001");
            DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_auditproblemrec", qFilter.toArray());
            List<Map<String, Object>> attachmentList = new ArrayList<>();
            Map<String, Object> newAttachment = new HashMap<>();
            newAttachment.put("url",tempUrl);
            // The uid joins the current time in milliseconds with a random number from 0 to 99,
            // for example rc-upload-<millis>-42.
            newAttachment.put("uid","rc-upload-"+System.currentTimeMillis()+"-"+new SecureRandom().nextInt(100));
            newAttachment.put("name", file.getFileName());
            // size is the exact byte count received, not a value reported by the client.
            newAttachment.put("size",file.getFileData().length);
            newAttachment.put("status","success");
            newAttachment.put("entityNum","jrx_auditproblemrec");
            newAttachment.put("billPkId","0");
            attachmentList.add(newAttachment);
            AttachmentServiceHelper.upload("jrx_auditproblemrec",single.getPkValue(),"attachmentpanel",attachmentList);
            returnObj.put("code","200");
            returnObj.put("RESULT","成功");
            returnObj.put("fileName", file.getFileName());
            returnObj.put("contentType", file.getContentType());

        } catch (Exception e) {
            return CustomApiResult.fail("500",e.getMessage());
        }
        return CustomApiResult.success(returnObj);
    }

    /**
     * Example: for docs/scan\page.pdf, lastIndexOf('/') is 4 and lastIndexOf('\\') is 9, so the
     * substring from 10 gives page.pdf. A name with neither separator gives -1 and is kept whole,
     * and a trailing separator leaves an empty name, which throws.
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(idx + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("文件名无效");
        }
        return name;
    }

    /**
     * Sends an HTTP HEAD request and reads the Content-Length header; getContentLengthLong returns
     * -1 when the length is unknown, and the connection is dropped before the value is returned.
     */
    public long getFileSize(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        long fileSize = connection.getContentLengthLong();
        connection.disconnect();
        return fileSize; // 返回字节数
    }
}
