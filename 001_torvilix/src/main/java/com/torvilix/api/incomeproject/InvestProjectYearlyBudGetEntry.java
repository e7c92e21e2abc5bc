/*
 * Holds one year's budget figures for the API. The framework fills and reads each field through
 * its plain getter and setter, under the name given in its @ApiParam. No method derives or checks
 * a value, so each field holds exactly what was last set.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * One budget year row of an investment project; amounts are boxed Doubles, so a missing amount stays null.
 */
@ApiModel
public class InvestProjectYearlyBudGetEntry implements Serializable {
    /**
     * A full Date, not a number: nothing here truncates it to the first day of the year, so any
     * day within the year may arrive.
     */
    @ApiParam("year")
    private Date year;

    @ApiParam("budget")
    private Double budget;

    @ApiParam("expenditure")
    private Double expenditure;

    /**
     * Stored as given, not computed from budget and expenditure; setting either of those leaves
     * this value unchanged.
     */
    @ApiParam("ratio")
    private Double ratio;

    /**
     * The four quarter fields are independent of budget: nothing checks that they add up to it.
     */
    @ApiParam("quarter1")
    private Double quarter1;

    @ApiParam("quarter2")
    private Double quarter2;

    @ApiParam("quarter3")
    private Double quarter3;

    @ApiParam("quarter4")
    private Double quarter4;

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(Double budget) {
        this.budget = budget;
    }

    public Double getExpenditure() {
        return expenditure;
    }

    public void setExpenditure(Double expenditure) {
        this.expenditure = expenditure;
    }

    public Double getRatio() {
        return ratio;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public Double getQuarter1() {
        return quarter1;
    }

    public void setQuarter1(Double quarter1) {
        this.quarter1 = quarter1;
    }

    public Double getQuarter2() {
        return quarter2;
    }

    public void setQuarter2(Double quarter2) {
        this.quarter2 = quarter2;
    }

    public Double getQuarter3() {
        return quarter3;
    }

    public void setQuarter3(Double quarter3) {
        this.quarter3 = quarter3;
    }

    public Double getQuarter4() {
        return quarter4;
    }

    public void setQuarter4(Double quarter4) {
        this.quarter4 = quarter4;
    }
}
