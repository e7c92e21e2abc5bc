/*
 * Holds one counterparty row for a contract: a contract code, the second party's name and its
 * unified social credit code, kept as plain strings and set or read through simple accessors.
 */
package com.torvilix.api.contract;

public class OppositentryInfo {
    private String connumber;//合同编码
    private String name;//乙方名称
    private String societycreditcode;//统一社会信用代码

    public String getConnumber() {
        return connumber;
    }

    public void setConnumber(String connumber) {
        this.connumber = connumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSocietycreditcode() {
        return societycreditcode;
    }

    public void setSocietycreditcode(String societycreditcode) {
        this.societycreditcode = societycreditcode;
    }
}
