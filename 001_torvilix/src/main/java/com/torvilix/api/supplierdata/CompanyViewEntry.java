/*
 * Holds one entry of the corporateview list in SupplierDataModel: four text fields and six Long
 * values, each with a plain getter and setter and no checks.
 */
package com.torvilix.api.supplierdata;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class CompanyViewEntry implements Serializable {
    /**
     * Each ApiParam value repeats its field name exactly, mixed casing included, so a field and
     * its parameter name have to be renamed together.
     */
    @ApiParam(value = "rycardCorporation")
    private String rycardCorporation;

    /**
     * The Long fields are boxed, so a value absent from the request stays null rather than 0, and
     * callers must check before unboxing.
     */
    @ApiParam(value = "viewDisposalDate")
    private Long viewDisposalDate;

    @ApiParam(value = "comdimstatename")
    private String comdimstatename;

    /**
     * disposalcausesubry is plain text; no list of allowed values is enforced here.
     */
    @ApiParam(value = "disposalcausesubry")
    private String disposalcausesubry;

    @ApiParam(value = "auditdate")
    private Long auditdate;

    @ApiParam(value = "viewcreatedate")
    private Long viewcreatedate;

    @ApiParam(value = "addblackdate")
    private Long addblackdate;

    @ApiParam(value = "rycardCorpupdate")
    private Long rycardCorpupdate;

    /**
     * gradename and gradeupdatedate are separate fields, and nothing here keeps them in step.
     */
    @ApiParam(value = "gradename")
    private String gradename;

    @ApiParam(value = "gradeupdatedate")
    private Long gradeupdatedate;

    // Getter and Setter methods

    public String getRycardCorporation() {
        return rycardCorporation;
    }

    public void setRycardCorporation(String rycardCorporation) {
        this.rycardCorporation = rycardCorporation;
    }

    /**
     * Returns the boxed value as stored, null included.
     */
    public Long getViewDisposalDate() {
        return viewDisposalDate;
    }

    public void setViewDisposalDate(Long viewDisposalDate) {
        this.viewDisposalDate = viewDisposalDate;
    }

    public String getComdimstatename() {
        return comdimstatename;
    }

    public void setComdimstatename(String comdimstatename) {
        this.comdimstatename = comdimstatename;
    }

    public String getDisposalcausesubry() {
        return disposalcausesubry;
    }

    public void setDisposalcausesubry(String disposalcausesubry) {
        this.disposalcausesubry = disposalcausesubry;
    }

    public Long getAuditdate() {
        return auditdate;
    }

    public void setAuditdate(Long auditdate) {
        this.auditdate = auditdate;
    }

    public Long getViewcreatedate() {
        return viewcreatedate;
    }

    public void setViewcreatedate(Long viewcreatedate) {
        this.viewcreatedate = viewcreatedate;
    }

    public Long getAddblackdate() {
        return addblackdate;
    }

    public void setAddblackdate(Long addblackdate) {
        this.addblackdate = addblackdate;
    }

    public Long getRycardCorpupdate() {
        return rycardCorpupdate;
    }

    public void setRycardCorpupdate(Long rycardCorpupdate) {
        this.rycardCorpupdate = rycardCorpupdate;
    }

    public String getGradename() {
        return gradename;
    }

    public void setGradename(String gradename) {
        this.gradename = gradename;
    }

    public Long getGradeupdatedate() {
        return gradeupdatedate;
    }

    public void setGradeupdatedate(Long gradeupdatedate) {
        this.gradeupdatedate = gradeupdatedate;
    }
}
