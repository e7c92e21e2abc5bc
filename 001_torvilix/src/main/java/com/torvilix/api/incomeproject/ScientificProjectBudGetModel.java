/*
 * Defines the request body of the scientific project budget interface: a project number, a
 * required source id, and five lists of entry objects, one list per kind of budget section. Each
 * field is bound from the request key named in its ApiParam and read back through a getter. None
 * of the fields is initialized, and no member holds any logic, so every value arrives exactly as
 * the request supplied it.
 */
package com.torvilix.api.incomeproject;

import java.util.ArrayList;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ScientificProjectBudGetModel implements Serializable {
    @ApiParam("projectnumber")
    private String projectnumber;
    /**
     * Any of the five lists is null when its key is absent from the request, since none is given a
     * default; callers must check for null before iterating.
     */
    @ApiParam("financialresourcesentry")
    private ArrayList<FinancialResourcesEntry> financialresourcesentry;
    /**
     * This is the only field declared required in its ApiParam; the other six may be missing from
     * a request.
     */
    @ApiParam(value = "sourcefid",required = true)
    private String sourcefid;
    @ApiParam("scientificprojectbudgetentry")
    private ArrayList<ScientificProjectBudGetEntry> scientificprojectbudgetentry;
    @ApiParam("researchanddevelopmententry")
    private ArrayList<ResearchandDevelopmentEntry> researchanddevelopmententry;
    @ApiParam("scientificpropertysupportentry")
    private ArrayList<ScientificPropertySupportEntry> scientificpropertysupportentry;
    @ApiParam("yearlybudgetentry")
    private ArrayList<YearlyBudGetEntry> yearlybudgetentry;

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
     * Getters return the model's own list object, so a caller that adds to or removes from a
     * returned list changes the model's contents.
     */
    public ArrayList<FinancialResourcesEntry> getFinancialresourcesentry() {
        return financialresourcesentry;
    }

    public void setFinancialresourcesentry(ArrayList<FinancialResourcesEntry> financialresourcesentry) {
        this.financialresourcesentry = financialresourcesentry;
    }

    public ArrayList<ScientificProjectBudGetEntry> getScientificprojectbudgetentry() {
        return scientificprojectbudgetentry;
    }

    public void setScientificprojectbudgetentry(ArrayList<ScientificProjectBudGetEntry> scientificprojectbudgetentry) {
        this.scientificprojectbudgetentry = scientificprojectbudgetentry;
    }

    public ArrayList<ResearchandDevelopmentEntry> getResearchanddevelopmententry() {
        return researchanddevelopmententry;
    }

    public void setResearchanddevelopmententry(ArrayList<ResearchandDevelopmentEntry> researchanddevelopmententry) {
        this.researchanddevelopmententry = researchanddevelopmententry;
    }

    public ArrayList<ScientificPropertySupportEntry> getScientificpropertysupportentry() {
        return scientificpropertysupportentry;
    }

    public void setScientificpropertysupportentry(ArrayList<ScientificPropertySupportEntry> scientificpropertysupportentry) {
        this.scientificpropertysupportentry = scientificpropertysupportentry;
    }

    public ArrayList<YearlyBudGetEntry> getYearlybudgetentry() {
        return yearlybudgetentry;
    }

    public void setYearlybudgetentry(ArrayList<YearlyBudGetEntry> yearlybudgetentry) {
        this.yearlybudgetentry = yearlybudgetentry;
    }
}
