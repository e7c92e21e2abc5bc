/*
 * Carries one research and development line of a request: a name and a budget amount, bound from
 * the request keys named in their ApiParam annotations.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ResearchandDevelopmentEntry implements Serializable {
    @ApiParam("researchname")
    private String researchname;
    @ApiParam("resbudget")
    private Double resbudget;

    public String getResearchname() {
        return researchname;
    }

    public void setResearchname(String researchname) {
        this.researchname = researchname;
    }

    public Double getResbudget() {
        return resbudget;
    }

    public void setResbudget(Double resbudget) {
        this.resbudget = resbudget;
    }
}
