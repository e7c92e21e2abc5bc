/*
 * Holds one row of a yearly budget as an open API model, bound from the request by the @ApiParam
 * names. Each amount is a nullable Double, so an omitted value stays null rather than becoming
 * zero, and the budget year is held as a full Date rather than a year number. The getters and
 * setters only read and write the fields. Nothing checks that the paid and tax parts fit within
 * the expense budget, or that the income difference matches the other figures.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class YearlyBudGetEntry implements Serializable {
    //预算年度
    @ApiParam("budgetyear")
    private Date budgetyear;
    //费用预算（万元）
    @ApiParam("expensebudget")
    private Double expensebudget;
    //其中报酬（万元）
    @ApiParam("research")
    private Double research;
    //其中税费（万元）
    @ApiParam("science")
    private Double science;
    //产生收入（万元）
    @ApiParam("generateincome")
    private Double generateincome;
    //增收（减收）（-）
    @ApiParam("addprofit")
    private Double addprofit;

    public Date getBudgetyear() {
        return budgetyear;
    }

    public void setBudgetyear(Date budgetyear) {
        this.budgetyear = budgetyear;
    }

    public Double getExpensebudget() {
        return expensebudget;
    }

    public void setExpensebudget(Double expensebudget) {
        this.expensebudget = expensebudget;
    }

    public Double getResearch() {
        return research;
    }

    public void setResearch(Double research) {
        this.research = research;
    }

    public Double getScience() {
        return science;
    }

    public void setScience(Double science) {
        this.science = science;
    }

    public Double getGenerateincome() {
        return generateincome;
    }

    public void setGenerateincome(Double generateincome) {
        this.generateincome = generateincome;
    }

    public Double getAddprofit() {
        return addprofit;
    }

    public void setAddprofit(Double addprofit) {
        this.addprofit = addprofit;
    }
}
