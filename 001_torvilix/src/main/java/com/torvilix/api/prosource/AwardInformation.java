/*
 * Holds one award row of a sourcing request: lot, virtual and standard product codes, material
 * description, winning bidder, unit price, quantity, total and product category. Every field is a
 * String bound to the JSON key named in its ApiParam annotation. The service copies each entry of
 * the request's award list into a new row of the bill's award entry collection. It also uses
 * standardnum and categorynum as lookup numbers for base data.
 */
package com.torvilix.api.prosource;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * The ApiModel and ApiParam annotations tie this class to the open API request body, so renaming a
 * field's ApiParam key changes the JSON name callers must send.
 */
@ApiModel
public class AwardInformation {

    /** 标段号 */
    @ApiParam("lotnum")
    private String lotnum;

    /** 标段名称 */
    @ApiParam("lotname")
    private String lotname;

    /** 虚拟商品编码 */
    @ApiParam("virtualnum")
    private String virtualnum;

    /** 标准物料编码 */
    @ApiParam("standardnum")
    private String standardnum;

    /** 物料描述 */
    @ApiParam("materieldec")
    private String materieldec;

    /** 中标单位名称 */
    @ApiParam("bidname")
    private String bidname;

    /** 中标单价 */
    @ApiParam("unittax")
    private String unittax;

    /** 中标数量 */
    @ApiParam("awardqut")
    private String awardqut;

    /** 中标总价 */
    @ApiParam("totaltax")
    private String totaltax;

    /** 商品分类编号 */
    @ApiParam("categorynum")
    private String categorynum;

    /** 商品分类名称 */
    @ApiParam("categoryname")
    private String categoryname;


    public String getLotnum() {
        return lotnum;
    }

    public void setLotnum(String lotnum) {
        this.lotnum = lotnum;
    }

    public String getLotname() {
        return lotname;
    }

    public void setLotname(String lotname) {
        this.lotname = lotname;
    }

    public String getVirtualnum() {
        return virtualnum;
    }

    public void setVirtualnum(String virtualnum) {
        this.virtualnum = virtualnum;
    }

    /**
     * The service does not store this text directly; it loads the standard material whose number
     * equals it and sets that record as the product code, leaving the field empty when nothing
     * matches.
     */
    public String getStandardnum() {
        return standardnum;
    }

    public void setStandardnum(String standardnum) {
        this.standardnum = standardnum;
    }

    public String getMaterieldec() {
        return materieldec;
    }

    public void setMaterieldec(String materieldec) {
        this.materieldec = materieldec;
    }

    public String getBidname() {
        return bidname;
    }

    public void setBidname(String bidname) {
        this.bidname = bidname;
    }

    /**
     * Kept as text with no parsing here, so whatever string the caller sends is what the service
     * writes into the bill's unit price field.
     */
    public String getUnittax() {
        return unittax;
    }

    public void setUnittax(String unittax) {
        this.unittax = unittax;
    }

    /**
     * Also text rather than a number; the service passes it unchanged to the award quantity field.
     */
    public String getAwardqut() {
        return awardqut;
    }

    public void setAwardqut(String awardqut) {
        this.awardqut = awardqut;
    }

    public String getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(String totaltax) {
        this.totaltax = totaltax;
    }

    /**
     * Used as a lookup number for the sample category; a match sets both the category reference
     * and its jrx_names value on the award row, and no match leaves both empty.
     */
    public String getCategorynum() {
        return categorynum;
    }

    public void setCategorynum(String categorynum) {
        this.categorynum = categorynum;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

}
