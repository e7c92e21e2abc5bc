// Stand-in of the host platform: one print task (template, form, bills to print).
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintTask {
    private String tplId;
    private List<Object> pkIds = new ArrayList<>();
    private String printType;
    private String formId;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
