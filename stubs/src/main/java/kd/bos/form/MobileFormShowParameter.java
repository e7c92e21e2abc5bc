// Stand-in of the host platform: the parameter a mobile form is opened with.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    public MobileFormShowParameter() {
    }
}
