/*
 * Holds one line of a project's revenue budget, sent inside ProjectBudGetRevenueModel. A level and
 * subject identify the line, three estimated cost amounts and a total give its figures, and a
 * free-text statement explains it. The class only stores values: total is kept as sent and is not
 * derived from the three cost fields here.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * 项目预算表-收入预算
 */
@ApiModel
public class ProjectBudGetRevenueEntry implements Serializable {
    // 层级
    @ApiParam("level")
    private String level;
    // 项目核算科目
    @ApiParam("subject")
    private String subject;
    // 预计销售费用
    @ApiParam("salescost")
    private Double salescost;
    // 预计研发费用
    @ApiParam("developcost")
    private Double developcost;
    // 预计实施费用
    @ApiParam("implementcost")
    private Double implementcost;
    // 收入预算总计
    @ApiParam("total")
    private Double total;
    // 预算说明
    @ApiParam("budgetstatement")
    private String budgetstatement;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Amounts are boxed Double, so an absent value stays null rather than 0.
     */
    public Double getSalescost() {
        return salescost;
    }

    public void setSalescost(Double salescost) {
        this.salescost = salescost;
    }

    public Double getDevelopcost() {
        return developcost;
    }

    public void setDevelopcost(Double developcost) {
        this.developcost = developcost;
    }

    public Double getImplementcost() {
        return implementcost;
    }

    public void setImplementcost(Double implementcost) {
        this.implementcost = implementcost;
    }

    /**
     * Returns the total as received, which need not equal salescost plus developcost plus
     * implementcost, since nothing here ties them together.
     */
    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public String getBudgetstatement() {
        return budgetstatement;
    }

    public void setBudgetstatement(String budgetstatement) {
        this.budgetstatement = budgetstatement;
    }
}
