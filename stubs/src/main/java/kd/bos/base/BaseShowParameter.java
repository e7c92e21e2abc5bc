// Stand-in of the host platform: the parameter a base data or bill form is opened with (its pk).
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public BaseShowParameter() {
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + (pkId != null ? " pk=" + pkId : "");
    }
}
