// Stand-in of the host platform: the edit control of a multi-select base data field.
package kd.bos.form.field;

public interface MulBasedataEdit extends BasedataEdit {

}
