// Stand-in of the host platform: the field a filter column filters, with the property it reads.
package kd.bos.filter;

public class FilterField {
    private final String fieldName;
    private final Object fieldProp;

    public FilterField(String fieldName, Object fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldProp() {
        return fieldProp;
    }
}
