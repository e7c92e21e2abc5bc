/*
 * Describes one qualification certificate of a supplier: its type, name and code, the attached
 * files as Powerattorney items, and its validity period. The fields are set and read only through
 * the getters and setters; no method checks that the period is in order or that a files list is
 * present.
 */
package com.torvilix.api.supplierdata;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * One element of SupplierDataModel.quacertificate: a qualification certificate. Dates arrive as Long.
 */
@ApiModel
public class SystemProductsEntry implements Serializable {
    @ApiParam("certtype")
    private String certtype;

    @ApiParam("quaname")
    private String quaname;

    @ApiParam("quacode")
    private String quacode;

    /**
     * The list reference is stored and returned as is, so a caller who changes the returned list
     * changes this entry's files.
     */
    @ApiParam("files")
    private List<Powerattorney> files;

    /**
     * Boxed, so it may be null; nothing here compares it with expirationdate.
     */
    @ApiParam("effectivedate")
    private Long effectivedate;

    @ApiParam("expirationdate")
    private Long expirationdate;

    public String getCerttype() {
        return certtype;
    }

    public void setCerttype(String certtype) {
        this.certtype = certtype;
    }

    public String getQuaname() {
        return quaname;
    }

    public void setQuaname(String quaname) {
        this.quaname = quaname;
    }

    public String getQuacode() {
        return quacode;
    }

    public void setQuacode(String quacode) {
        this.quacode = quacode;
    }

    public List<Powerattorney> getFiles() {
        return files;
    }

    public void setFiles(List<Powerattorney> files) {
        this.files = files;
    }

    public Long getEffectivedate() {
        return effectivedate;
    }

    public void setEffectivedate(Long effectivedate) {
        this.effectivedate = effectivedate;
    }

    public Long getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(Long expirationdate) {
        this.expirationdate = expirationdate;
    }
}
