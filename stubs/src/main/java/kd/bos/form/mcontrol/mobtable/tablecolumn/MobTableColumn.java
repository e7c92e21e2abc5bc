// Stand-in of the host platform: a column of a mobile table.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumn {
    private String key;

    public MobTableColumn() {
    }

    public MobTableColumn(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
