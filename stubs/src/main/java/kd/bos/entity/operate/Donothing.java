// Stand-in of the host platform: the form operation of an operation key with no built-in work (only the plug-in events run).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
