/*
 * Holds one funding-source row for the income-project API: a subject code, an amount and a share,
 * exposed through the kd.bos OpenAPI annotations with plain getters and setters and no checks.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * 资金来源实体类
 */
@ApiModel
public class FinancialResourcesEntry implements Serializable {
    @ApiParam("fundssubject")
    private String fundssubject;//资金科目
    /**
     * Both numbers are boxed Double, so an unset amount or share stays null rather than 0.0, and
     * nothing here checks that shares add up.
     */
    @ApiParam("fdsum")
    private Double fdsum;//资金额度
    @ApiParam("scale")
    private Double scale;//占比

    /**资金科目 */
    public String getFundssubject() {
        return fundssubject;
    }
    /**资金科目 */
    public void setFundssubject(String fundssubject) {
        this.fundssubject = fundssubject;
    }
    /**资金额度 */
    public Double getFdsum() {
        return fdsum;
    }
    /**资金额度 */
    public void setFdsum(Double fDSum) {
        this.fdsum = fDSum;
    }
    /**占比 */
    public Double getScale() {
        return scale;
    }
    /**占比 */
    public void setScale(Double scale) {
        this.scale = scale;
    }
}
