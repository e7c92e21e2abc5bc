/*
 * Carries the fields of one income-project bill through the kd.bos OpenAPI: each private field is
 * exposed as an API parameter named like the field, and callers read or write it through a
 * matching getter and setter pair. No field is computed from another and no setter validates its
 * input, so values go in and come out unchanged. Eight parameters carry required = true in their
 * annotations; acting on that flag is left to whatever reads the annotations.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * @Description: 收入项目API 操作
 */
@ApiModel
public class IncomeProjectModel implements Serializable {
    /**
     * Required together with projectname, societycreditcode, projectlevel, amount, ascription,
     * projectdirector and contractdate; every other parameter carries no required flag.
     */
    @ApiParam(value = "billstatus" ,required = true)
    private String billstatus;//单据状态
    /**
     * Date fields hold java.util.Date, which is mutable, and each setter stores the reference it
     * is given, so changing that Date afterwards also changes what this object holds.
     */
    @ApiParam("applytime")
    private Date applytime;//申请日期
    /**
     * Like clienttype, projectlevel and markettype, this holds a code (the trailing comment says
     * number) as a String rather than a loaded object.
     */
    @ApiParam("createorg")
    private String createorg;//申请部门 number
    @ApiParam("versions")
    private String versions;//当前版本
    @ApiParam("projectno")
    private String projectno;//项目编号
    @ApiParam(value = "projectname" ,required = true)
    private String projectname;//项目名称
    @ApiParam("bidding")
    private String bidding;//标段
    @ApiParam("bidname")
    private String bidname;//标段名称
    /**
     * Money, ratio and day-count fields are boxed Double, so an absent value stays null instead of
     * 0.0; unboxing an unset one, for example assigning getTaxprice() to a double, throws
     * NullPointerException.
     */
    @ApiParam("taxprice")
    private Double taxprice;//合同含税价
    @ApiParam("clientname")
    private String clientname;//客户名称
    @ApiParam(value = "societycreditcode" ,required = true)
    private String societycreditcode;//统一社会信用代码
    @ApiParam("clienttype")
    private String clienttype;//客户类型  number
    @ApiParam(value = "projectlevel" ,required = true)
    private String projectlevel;//项目等级  number
    @ApiParam(value = "amount" ,required = true)
    private Double amount;//项目金额
    @ApiParam("markettype")
    private String markettype;//市场类型 number
    @ApiParam(value = "ascription" ,required = true)
    private String ascription;//注册地
    @ApiParam("contacts")
    private String contacts;//客户方联系人
    @ApiParam("customertel")
    private String customertel;//客户方电话
    @ApiParam("internalcollaboratio")
    private String internalcollaboratio;//部门内协作
    /**
     * Boxed as well, so the flag has three states: true, false, and null when never set.
     */
    @ApiParam("isassertservice")
    private Boolean isassertservice;//是否资产化
    @ApiParam("survey")
    private String survey;//售前调研
    @ApiParam(value = "projectdirector" ,required = true)
    private String projectdirector;//项目经理
    @ApiParam("manager")
    private String manager;//部门管理人
    @ApiParam(value = "contractdate" ,required = true)
    private Date contractdate;//预计签订合同日期
    @ApiParam("outsourcing")
    private String outsourcing;//内外部人力资源外包
    @ApiParam("developmentdays")
    private Double developmentdays;//开发天数
    @ApiParam("implementationdays")
    private Double implementationdays;//实施天数
    @ApiParam("returnedmoney")
    private Double returnedmoney;//回款
    @ApiParam("numberno")
    private String numberno;//合同编号
    @ApiParam("projectincome")
    private Double projectincome;//项目营收
    @ApiParam("itemcost")
    private Double itemcost;//项目成本
    /**
     * Gross margin and its rate are stored as given; nothing here derives them from projectincome
     * and itemcost, so keeping the three consistent is up to the caller.
     */
    @ApiParam("grossmargin")
    private Double grossmargin;//毛利
    @ApiParam("grossmarginrate")
    private Double grossmarginrate;//毛利率
    /**
     * The fields from creator to auditdate are plain values; this class does not fill them in when
     * the object is built or changed.
     */
    @ApiParam("creator")
    private String creator;//创建人
    @ApiParam("createtime")
    private Date createtime;//创建日期
    @ApiParam("modifier")
    private String modifier;//修改人
    @ApiParam("modifytime")
    private Date modifytime;//修改时间
    @ApiParam("auditor")
    private String auditor;//审核人
    @ApiParam("auditdate")
    private Date auditdate;//审核日期
    /**
     * Identifier of the source bill, kept as a String with no format or length enforced.
     */
    @ApiParam("sourcefid")
    private String sourcefid;//来源单据内码


    public String getSourcefid() {
        return sourcefid;
    }

    public void setSourcefid(String sourcefid) {
        this.sourcefid = sourcefid;
    }

    /**单据状态 */
    public String getBillstatus() {
        return billstatus;
    }
    /**单据状态 */
    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }
    /**申请日期 */
    public Date getApplytime() {
        return applytime;
    }
    /**申请日期 */
    public void setApplytime(Date applytime) {
        this.applytime = applytime;
    }
    /**申请部门 */
    public String getCreateorg() {
        return createorg;
    }
    /**申请部门 */
    public void setCreateorg(String createorg) {
        this.createorg = createorg;
    }
    /**当前版本 */
    public String getVersions() {
        return versions;
    }
    /**当前版本 */
    public void setVersions(String versions) {
        this.versions = versions;
    }
    /**项目编号 */
    public String getProjectno() {
        return projectno;
    }
    /**项目编号 */
    public void setProjectno(String projectno) {
        this.projectno = projectno;
    }
    /**项目名称 */
    public String getProjectname() {
        return projectname;
    }
    /**项目名称 */
    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }
    /**标段 */
    public String getBidding() {
        return bidding;
    }
    /**标段 */
    public void setBidding(String bidding) {
        this.bidding = bidding;
    }
    /**标段名称 */
    public String getBidname() {
        return bidname;
    }
    /**标段名称 */
    public void setBidname(String bidname) {
        this.bidname = bidname;
    }
    /**合同含税价 */
    public Double getTaxprice() {
        return taxprice;
    }
    /**合同含税价 */
    public void setTaxprice(Double taxprice) {
        this.taxprice = taxprice;
    }
    /**客户名称 */
    public String getClientname() {
        return clientname;
    }
    /**客户名称 */
    public void setClientname(String clientname) {
        this.clientname = clientname;
    }
    /**统一社会信用代码 */
    public String getSocietycreditcode() {
        return societycreditcode;
    }
    /**统一社会信用代码 */
    public void setSocietycreditcode(String societycreditcode) {
        this.societycreditcode = societycreditcode;
    }
    /**客户类型 */
    public String getClienttype() {
        return clienttype;
    }
    /**客户类型 */
    public void setClienttype(String clienttype) {
        this.clienttype = clienttype;
    }
    /**项目等级 */
    public String getProjectlevel() {
        return projectlevel;
    }
    /**项目等级 */
    public void setProjectlevel(String projectlevel) {
        this.projectlevel = projectlevel;
    }
    /**项目金额 */
    public Double getAmount() {
        return amount;
    }
    /**项目金额 */
    public void setAmount(Double amount) {
        this.amount = amount;
    }
    /**市场类型 */
    public String getMarkettype() {
        return markettype;
    }
    /**市场类型 */
    public void setMarkettype(String markettype) {
        this.markettype = markettype;
    }
    /**注册地 */
    public String getAscription() {
        return ascription;
    }
    /**注册地 */
    public void setAscription(String ascription) {
        this.ascription = ascription;
    }
    /**客户方联系人 */
    public String getContacts() {
        return contacts;
    }
    /**客户方联系人 */
    public void setContacts(String contacts) {
        this.contacts = contacts;
    }
    /**客户方电话 */
    public String getCustomertel() {
        return customertel;
    }
    /**客户方电话 */
    public void setCustomertel(String customertel) {
        this.customertel = customertel;
    }
    /**部门内协作 */
    public String getInternalcollaboratio() {
        return internalcollaboratio;
    }
    /**部门内协作 */
    public void setInternalcollaboratio(String internalcollaboratio) {
        this.internalcollaboratio = internalcollaboratio;
    }
    /**售前调研 */
    public String getSurvey() {
        return survey;
    }
    /**售前调研 */
    public void setSurvey(String survey) {
        this.survey = survey;
    }
    /**项目经理 */
    public String getProjectdirector() {
        return projectdirector;
    }
    /**项目经理 */
    public void setProjectdirector(String projectdirector) {
        this.projectdirector = projectdirector;
    }
    /**部门管理人 */
    public String getManager() {
        return manager;
    }
    /**部门管理人 */
    public void setManager(String manager) {
        this.manager = manager;
    }
    /**预计签订合同日期 */
    public Date getContractdate() {
        return contractdate;
    }
    /**预计签订合同日期 */
    public void setContractdate(Date contractdate) {
        this.contractdate = contractdate;
    }
    /**内外部人力资源外包 */
    public String getOutsourcing() {
        return outsourcing;
    }
    /**内外部人力资源外包 */
    public void setOutsourcing(String outsourcing) {
        this.outsourcing = outsourcing;
    }
    /**开发天数 */
    public Double getDevelopmentdays() {
        return developmentdays;
    }
    /**开发天数 */
    public void setDevelopmentdays(Double developmentdays) {
        this.developmentdays = developmentdays;
    }
    /**实施天数 */
    public Double getImplementationdays() {
        return implementationdays;
    }
    /**实施天数 */
    public void setImplementationdays(Double implementationdays) {
        this.implementationdays = implementationdays;
    }
    /**回款 */
    public Double getReturnedmoney() {
        return returnedmoney;
    }
    /**回款 */
    public void setReturnedmoney(Double returnedmoney) {
        this.returnedmoney = returnedmoney;
    }
    /**合同编号 */
    public String getNumberno() {
        return numberno;
    }
    /**合同编号 */
    public void setNumberno(String numberno) {
        this.numberno = numberno;
    }
    /**项目营收 */
    public Double getProjectincome() {
        return projectincome;
    }
    /**项目营收 */
    public void setProjectincome(Double projectincome) {
        this.projectincome = projectincome;
    }
    /**项目成本 */
    public Double getItemcost() {
        return itemcost;
    }
    /**项目成本 */
    public void setItemcost(Double itemcost) {
        this.itemcost = itemcost;
    }
    /**毛利 */
    public Double getGrossmargin() {
        return grossmargin;
    }
    /**毛利 */
    public void setGrossmargin(Double grossmargin) {
        this.grossmargin = grossmargin;
    }
    /**毛利率 */
    public Double getGrossmarginrate() {
        return grossmarginrate;
    }
    /**毛利率 */
    public void setGrossmarginrate(Double grossmarginrate) {
        this.grossmarginrate = grossmarginrate;
    }
    /**创建人 */
    public String getCreator() {
        return creator;
    }
    /**创建人 */
    public void setCreator(String creator) {
        this.creator = creator;
    }
    /**创建日期 */
    public Date getCreatetime() {
        return createtime;
    }
    /**创建日期 */
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
    /**修改人 */
    public String getModifier() {
        return modifier;
    }
    /**修改人 */
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }
    /**修改时间 */
    public Date getModifytime() {
        return modifytime;
    }
    /**修改时间 */
    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
    /**审核人 */
    public String getAuditor() {
        return auditor;
    }
    /**审核人 */
    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }
    /**审核日期 */
    public Date getAuditdate() {
        return auditdate;
    }
    /**审核日期 */
    public void setAuditdate(Date auditdate) {
        this.auditdate = auditdate;
    }

    public Boolean getIsassertservice() {
        return isassertservice;
    }

    /**
     * Stores the Boolean reference unchanged; passing null returns the flag to its unset state.
     */
    public void setIsassertservice(Boolean isassertservice) {
        this.isassertservice = isassertservice;
    }
}
