// Stand-in of the host platform: a date-time field with its display format (see FieldProp for its place).
package kd.bos.entity.property;

public class DateTimeProp extends MulComboProp {
    private String displayFormatString;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}
