// Stand-in of the host platform: the design of a field control (its field and look).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
    private Field<?> field;
    private String backColor;
    private boolean autoTextWrap;
    private int fieldFontSize;
    private String fieldTextAlign;
    private boolean fireUpdEvt;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public boolean isAutoTextWrap() {
        return autoTextWrap;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public int getFieldFontSize() {
        return fieldFontSize;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public String getFieldTextAlign() {
        return fieldTextAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.getKey());
        }
        return m;
    }
}
