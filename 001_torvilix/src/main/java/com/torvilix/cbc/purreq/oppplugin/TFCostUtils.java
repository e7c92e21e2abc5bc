package com.torvilix.cbc.purreq.oppplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Calls to the purchasing platform the requests, contracts and asset purchases are pushed to.
 */
public class TFCostUtils {

    /**
     * POSTs body (UTF-8 text) to url with the given headers and returns the JSON object the
     * reply holds. An empty reply gives an empty object; a reply that is not a JSON object makes
     * parsing fail.
     */
    public static JSONObject postForJson(String url, Map<String, String> header, String body) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }
            post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(post)) {
                String reply = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (reply == null || reply.trim().isEmpty()) {
                    return new JSONObject();
                }
                return JSONObject.parseObject(reply);
            }
        }
    }
}
