// Stand-in of the host platform: the parameter a bill form is opened with.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    public BillShowParameter() {
    }
}
