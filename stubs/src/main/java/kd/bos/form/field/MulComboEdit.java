// Stand-in of the host platform: the edit control of a multi-select combo field.
package kd.bos.form.field;

public interface MulComboEdit extends ComboEdit {

}
