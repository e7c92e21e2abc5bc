// Stand-in of the host platform: a custom data source of a print template (name, fields asked for, bill printed).
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class CustomDataSource {
    private final String dsName;
    private final List<String> queryField;
    private final Object pkId;

    public CustomDataSource(String dsName, List<String> queryField, Object pkId) {
        this.dsName = dsName;
        this.queryField = queryField == null ? new ArrayList<String>() : queryField;
        this.pkId = pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    public Object getPkId() {
        return pkId;
    }
}
