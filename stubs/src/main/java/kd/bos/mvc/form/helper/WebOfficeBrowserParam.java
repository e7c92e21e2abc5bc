// Stand-in of the host platform: the parameter of an office document page (form id and params).
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params.clear();
        if (params != null) {
            this.params.putAll(params);
        }
    }
}
