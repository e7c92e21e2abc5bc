/*
 * Request body for the procurement sourcing endpoint, bound from JSON through each field's
 * ApiParam key. The service reads the header values (purapply, zclotnum, sourcename, opentime,
 * supplieroutcome) into the new bill and iterates the evaluate and award lists to build its entry
 * rows. The purapply value carries the most weight: it is also the bill number used to find the
 * requisition bill whose data is copied across. The per-lot fields below the lists repeat those of
 * AwardInformation at the top level.
 */
package com.torvilix.api.prosource;

import java.util.Date;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * The Serializable interface here is imported from the scala package rather than from java.io.
 */
@ApiModel
public class ProcurementSourceModel implements Serializable {

    /**
     * Fixed serial version so serialized instances stay compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam("fielddescrip")
    private String fielddescrip;

    /** 采购申请单 */
    @ApiParam("purapply")
    private String purapply;

    /** 标段号 */
    @ApiParam("zclotnum")
    private String zclotnum;

    @ApiParam("sourcename")
    private String sourcename;

    /** 开标/竞价日期 */
    @ApiParam("opentime")
    private Date opentime;

    /** 参与评标供应商 */
    @ApiParam("evaluate")
    private List<EvaluationResult> evaluate;

    /** 选择供应商结果 */
    @ApiParam("supplieroutcome")
    private String supplieroutcome;

    /** 中标信息 */
    @ApiParam("award")
    private List<AwardInformation> award;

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

    public String getFielddescrip() {
        return fielddescrip;
    }

    public void setFielddescrip(String fielddescrip) {
        this.fielddescrip = fielddescrip;
    }

    /**
     * Written to jrx_purreq on the new bill and also matched against billno of the requisition
     * bill; if no such bill exists, the service fails and answers with code 500.
     */
    public String getPurapply() {
        return purapply;
    }

    public void setPurapply(String purapply) {
        this.purapply = purapply;
    }

    /**
     * This lot number goes to the bill header as jrx_biaoduanno; the lotnum fields below and in
     * AwardInformation are separate keys.
     */
    public String getZclotnum() {
        return zclotnum;
    }

    public void setZclotnum(String zclotnum) {
        this.zclotnum = zclotnum;
    }

    public String getSourcename() {
        return sourcename;
    }

    public void setSourcename(String sourcename) {
        this.sourcename = sourcename;
    }

    /**
     * Passed as a Date straight into the bill's date field without any conversion in the service.
     */
    public Date getOpentime() {
        return opentime;
    }

    public void setOpentime(Date opentime) {
        this.opentime = opentime;
    }

    /**
     * Stored unchanged in the bill's supplier selection field.
     */
    public String getSupplieroutcome() {
        return supplieroutcome;
    }

    public void setSupplieroutcome(String supplieroutcome) {
        this.supplieroutcome = supplieroutcome;
    }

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

    public String getUnittax() {
        return unittax;
    }

    public void setUnittax(String unittax) {
        this.unittax = unittax;
    }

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

    /**
     * The service loops over this list without a null check, so a request that omits evaluate ends
     * in the failure result; an empty list simply adds no bidder rows.
     */
    public List<EvaluationResult> getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(List<EvaluationResult> evaluate) {
        this.evaluate = evaluate;
    }

    /**
     * Same rule as the evaluate list: absent means failure, empty means no award rows.
     */
    public List<AwardInformation> getAward() {
        return award;
    }

    public void setAward(List<AwardInformation> award) {
        this.award = award;
    }

}
