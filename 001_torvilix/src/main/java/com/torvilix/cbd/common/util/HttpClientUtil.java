package com.torvilix.cbd.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to outside systems.
 */
public class HttpClientUtil {

    /**
     * POSTs json (UTF-8, application/json) to url and returns the reply body as text, whatever
     * the status. A call that fails to connect or read is tried again up to reSend more times;
     * when every try fails, the last IOException is thrown.
     */
    public static String sendPostByJson(String url, String json, int reSend) throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt <= Math.max(0, reSend); attempt++) {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
                try (CloseableHttpResponse response = client.execute(post)) {
                    return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
