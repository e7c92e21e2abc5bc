/*
 * Holds one line of other research funding as an open API model: a text name and a nullable Double
 * amount, bound by their @ApiParam names and read or written only through plain getters and
 * setters that do no checks.
 */
package com.torvilix.api.incomeproject;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ScientificPropertySupportEntry implements Serializable {
    //本年度已获其他科研性资助情况
    @ApiParam("sciencename")
    private String sciencename;
    //金额（万元）
    @ApiParam("sciencebudget")
    private Double sciencebudget;

    public String getSciencename() {
        return sciencename;
    }

    public void setSciencename(String sciencename) {
        this.sciencename = sciencename;
    }

    public Double getSciencebudget() {
        return sciencebudget;
    }

    public void setSciencebudget(Double sciencebudget) {
        this.sciencebudget = sciencebudget;
    }
}
