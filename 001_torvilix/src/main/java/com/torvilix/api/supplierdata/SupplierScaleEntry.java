/*
 * Holds one entry of the supplierscale list in SupplierDataModel: four nullable Double amounts, a
 * head count kept as a primitive int, and two text fields, each with a plain getter and setter.
 */
package com.torvilix.api.supplierdata;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class SupplierScaleEntry implements Serializable {
    @ApiParam(value = "totalassets")
    private Double totalassets;

    @ApiParam(value = "totalsales")
    private Double totalsales;

    @ApiParam(value = "totalprofit")
    private Double totalprofit;

    /**
     * totalemployees is a primitive int, so an absent value reads as 0 and cannot be told apart
     * from a real zero, unlike the Double fields, which stay null.
     */
    @ApiParam(value = "totalemployees")
    private int totalemployees;

    @ApiParam(value = "annualinfo")
    private String annualinfo;

    /**
     * assetliability is kept as text rather than as a number like the Double fields, so no parsing
     * or range check applies to it.
     */
    @ApiParam(value = "assetliability")
    private String assetliability;

    @ApiParam(value = "fixedassets")
    private Double fixedassets;

    // Getter and Setter methods

    public Double getTotalassets() {
        return totalassets;
    }

    /**
     * Accepts null, which later reads back as null from the getter.
     */
    public void setTotalassets(Double totalassets) {
        this.totalassets = totalassets;
    }

    public Double getTotalsales() {
        return totalsales;
    }

    public void setTotalsales(Double totalsales) {
        this.totalsales = totalsales;
    }

    public Double getTotalprofit() {
        return totalprofit;
    }

    public void setTotalprofit(Double totalprofit) {
        this.totalprofit = totalprofit;
    }

    /**
     * Returns 0 when the value was never set.
     */
    public int getTotalemployees() {
        return totalemployees;
    }

    public void setTotalemployees(int totalemployees) {
        this.totalemployees = totalemployees;
    }

    public String getAnnualinfo() {
        return annualinfo;
    }

    public void setAnnualinfo(String annualinfo) {
        this.annualinfo = annualinfo;
    }

    public String getAssetliability() {
        return assetliability;
    }

    public void setAssetliability(String assetliability) {
        this.assetliability = assetliability;
    }

    public Double getFixedassets() {
        return fixedassets;
    }

    public void setFixedassets(Double fixedassets) {
        this.fixedassets = fixedassets;
    }
}
