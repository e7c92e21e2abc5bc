/*
 * Holds one budget line of the scientific project budget request: an expenditure subject name and
 * five numeric amounts. Each field is bound from the request key named in its ApiParam and exposed
 * through plain getters and setters, with no checks or defaults.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ScientificProjectBudGetEntry implements Serializable {
    @ApiParam("expendituresub")
    private String expendituresub;
    /**
     * All five amounts are boxed Double, so an amount missing from the request stays null rather
     * than zero; readers must guard before unboxing.
     */
    @ApiParam("hlappropriation")
    private Double hlappropriation;
    @ApiParam("hlascale")
    private Double hlascale;
    @ApiParam("sfbudget")
    private Double sfbudget;
    /**
     * The field and its ApiParam key are both spelled sfbsclae, so a request must use exactly that
     * key for the value to bind.
     */
    @ApiParam("sfbsclae")
    private Double sfbsclae;
    @ApiParam("edtotal")
    private Double edtotal;

    public String getExpendituresub() {
        return expendituresub;
    }

    public void setExpendituresub(String expendituresub) {
        this.expendituresub = expendituresub;
    }

    public Double getHlappropriation() {
        return hlappropriation;
    }

    public void setHlappropriation(Double hlappropriation) {
        this.hlappropriation = hlappropriation;
    }

    public Double getHlascale() {
        return hlascale;
    }

    public void setHlascale(Double hlascale) {
        this.hlascale = hlascale;
    }

    public Double getSfbudget() {
        return sfbudget;
    }

    public void setSfbudget(Double sfbudget) {
        this.sfbudget = sfbudget;
    }

    public Double getSfbsclae() {
        return sfbsclae;
    }

    public void setSfbsclae(Double sfbsclae) {
        this.sfbsclae = sfbsclae;
    }

    public Double getEdtotal() {
        return edtotal;
    }

    public void setEdtotal(Double edtotal) {
        this.edtotal = edtotal;
    }
}
