// Stand-in of the host platform: builds the address of an office document page.
package kd.bos.mvc.form.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class WebOfficeBrowserHelper {
    private WebOfficeBrowserHelper() {
    }

    /** The page address: the form id and each param as a query parameter. */
    public static String buildUrl(WebOfficeBrowserParam param) {
        StringBuilder sb = new StringBuilder("/ierp/weboffice.html?formId=").append(param.getFormId());
        for (Map.Entry<String, Object> e : param.getParams().entrySet()) {
            try {
                sb.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return sb.toString();
    }
}
