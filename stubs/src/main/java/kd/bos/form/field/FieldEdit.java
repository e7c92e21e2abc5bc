// Stand-in of the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface FieldEdit {

    String getKey();

    String getFieldKey();

    void setMustInput(boolean mustInput);

    IDataEntityProperty getProperty();
}
