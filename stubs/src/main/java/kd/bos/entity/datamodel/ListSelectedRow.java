// Stand-in of the host platform: one selected row of a list (pk, bill no, number, name, entry pk).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billNo;
    private String number;
    private String name;
    private String billStatus;
    private String entryEntityKey;
    private int rowKey;
    private String entityNumber;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** A row for a stored object: its id, billno, number, name and billstatus. */
    public static ListSelectedRow of(DynamicObject o) {
        ListSelectedRow r = new ListSelectedRow(o.getPkValue());
        r.billNo = o.getString("billno");
        r.number = o.getString("number");
        r.name = o.getString("name");
        r.billStatus = o.getString("billstatus");
        r.entityNumber = o.getDynamicObjectType().getName();
        return r;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    /** The row's primary key as text (callers load the row's object by it). */
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
