// Stand-in of the host platform: the platform's shaded copy of fastjson's JSONObject, handed on to fastjson.
package com.huawei.shade.com.alibaba.fastjson;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {
    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    public JSONObject(Map<String, Object> map) {
        super(map);
    }
}
