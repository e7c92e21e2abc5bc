/*
 * Request body for a project revenue budget: sourcefid and projectnumber identify the project, and
 * a list of ProjectBudGetRevenueEntry lines carries the figures.
 */
package com.torvilix.api.incomeproject;

import java.util.ArrayList;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * 项目预算表-收入预算
 */
@ApiModel
public class ProjectBudGetRevenueModel implements Serializable {
    /**
     * Marked required through the annotation, the same as in the other request models.
     */
    @ApiParam(value ="sourcefid",required = true)
    private String sourcefid;
    @ApiParam(value = "projectnumber")
    private String projectnumber;
    /**
     * Bound under the parameter name projectbudgetrevenueentry, while the field itself is named
     * after the entry class.
     */
    @ApiParam(value = "projectbudgetrevenueentry")
    private ArrayList<ProjectBudGetRevenueEntry> ProjectBudGetRevenueEntry;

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

    /**
     * Returns the stored list itself, so changes made through it affect this model; null until
     * set.
     */
    public java.util.ArrayList<ProjectBudGetRevenueEntry> getProjectBudGetRevenueEntry() {
        return ProjectBudGetRevenueEntry;
    }

    /**
     * Keeps the given list rather than a copy.
     */
    public void setProjectBudGetRevenueEntry(java.util.ArrayList<ProjectBudGetRevenueEntry> projectBudGetRevenueEntry) {
        ProjectBudGetRevenueEntry = projectBudGetRevenueEntry;
    }
}
