/*
 * Request body for the budget endpoint. sourcefid picks the management bill, and abudget is the
 * amount ProjectBudGetManagService writes onto that bill and then onto its project information
 * record.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ProjectBudGetManagModel implements Serializable {
    @ApiParam(value ="sourcefid",required = true)
    private String sourcefid;
    @ApiParam(value = "projectnumber")
    private String projectnumber;
    /**
     * Boxed, so a missing amount stays null and is written onto the bill as null.
     */
    @ApiParam(value = "abudget")
    private Double abudget;

    public String getSourcefid() {
        return sourcefid;
    }

    public void setSourcefid(String sourcefid) {
        this.sourcefid = sourcefid;
    }

    public String getProjectnumber() {
        return projectnumber;
    }

    public void setProjectnumber(String projectnumber) {
        this.projectnumber = projectnumber;
    }

    public Double getAbudget() {
        return abudget;
    }

    public void setAbudget(Double abudget) {
        this.abudget = abudget;
    }
}
