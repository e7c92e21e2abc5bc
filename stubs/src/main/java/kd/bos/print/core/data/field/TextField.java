// Stand-in of the host platform: a text value of a print data row.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    private String value;

    public TextField() {
    }

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
