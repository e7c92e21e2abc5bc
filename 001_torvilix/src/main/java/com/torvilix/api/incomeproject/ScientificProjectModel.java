/*
 * Carries one scientific research project request posted to the open API. The framework binds the
 * JSON body onto these fields by the names in each @ApiParam. ScientificProjectService then reads
 * them back through the getters to fill a jrx_researchproject record and, from that record, a
 * jrx_projectinfo record. Each field is a plain holder with a getter and setter. The class checks
 * nothing itself: required = true only flags mandatory parameters to the API layer, and all code
 * mapping, lookups and truncation happen in the service.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ScientificProjectModel implements Serializable {
    /**
     * researchtime is copied unchanged into jrx_researchtime; like every Date and Double here, it
     * stays null when the caller omits it, and that null is written through as is.
     */
    @ApiParam("researchtime")
    private Date researchtime;
    /**
     * billstatus arrives as an external numeric code, not a platform status: the service maps
     * 2201, 2205, 2202 and 2210 to A, B, C and D, and any other value leaves the stored status as
     * it was.
     */
    @ApiParam(value = "billstatus", required = true)
    private String billstatus;
    //申请组织
    @ApiParam("createorg")
    private String createorg;
    //科研项目名称
    @ApiParam(value = "name", required = true)
    private String name;
    //简称
    @ApiParam("abbreviation")
    private String abbreviation;
    //密级
    @ApiParam("secrecylevel")
    private String secrecylevel;
    //经费性质
    @ApiParam(value = "fundsource", required = true)
    private String fundsource;
    //参与情况
    @ApiParam(value = "participation", required = true)
    private String participation;
    //项目负责人
    @ApiParam(value = "projectleader", required = true)
    private String projectleader;
    //联系电话
    @ApiParam("priphone")
    private String priphone;
    //申报单位负责人
    @ApiParam(value = "orgprincipal", required = true)
    private String orgprincipal;
    //合同开始时间
    @ApiParam(value = "prostarting", required = true)
    private Date prostarting;
    //合同结束时间
    @ApiParam(value = "proending", required = true)
    private Date proending;
    //计划年限
    @ApiParam("projectcycle")
    private Double projectcycle;
    //投资预算
    @ApiParam(value = "researchbudget", required = true)
    private Double researchbudget;
    //去年度已获得资助
    @ApiParam(value = "sleffunded", required = true)
    private Double sleffunded;
    //关注度
    @ApiParam("emphasis")
    private String emphasis;
    //立项依据
    @ApiParam("guide")
    private String guide;
    //目标与指标
    @ApiParam(value = "targetindex", required = true)
    private String targetindex;
    //研究内容及技术途径
    @ApiParam(value = "contentskillway", required = true)
    private String contentskillway;
    //研究目标及考核指标
    @ApiParam(value = "plantarget", required = true)
    private String plantarget;
    //本单位已有工作基础
    @ApiParam("workbase")
    private String workbase;
    //合作单位
    @ApiParam("cooperator")
    private String cooperator;
    //申报时间
    @ApiParam("reportingtime")
    private Date reportingtime;
    //项目合同编号
    @ApiParam("prono")
    private String prono;
    //备注
    @ApiParam("remark")
    private String remark;
    //报批驳回理由
    @ApiParam("submission")
    private String submission;

    /**
     * nyear through n3year are four yearly amounts copied one-to-one into jrx_nyear to jrx_n3year
     * and logged together before saving; nothing sums, orders or range-checks them.
     */
    @ApiParam("nyear")
    private Double nyear;
    @ApiParam("n1year")
    private Double n1year;
    @ApiParam("n2year")
    private Double n2year;
    @ApiParam("n3year")
    private Double n3year;

    /**
     * creator is a user number, not a name: the service looks it up in bos_user and links the user
     * it finds; an empty value clears the creator, and an unmatched number keeps the current one.
     */
    @ApiParam("creator")
    private String creator;
    @ApiParam("createtime")
    private Date createtime;
    @ApiParam("modifier")
    private String modifier;
    @ApiParam("modifytime")
    private Date modifytime;
    /**
     * auditor follows the same rule as creator: a bos_user number, null when empty, and no change
     * when no user has that number.
     */
    @ApiParam("auditor")
    private String auditor;
    @ApiParam("auditdate")
    private Date auditdate;

    /**
     * sourcefid is the caller's own record id and the upsert key: the service updates the
     * jrx_researchproject whose jrx_sourcefid equals it, or creates one, so repeated posts with
     * the same value overwrite rather than duplicate.
     */
    @ApiParam("sourcefid")
    private String sourcefid;

    public String getSourcefid() {
        return sourcefid;
    }

    public void setSourcefid(String sourcefid) {
        this.sourcefid = sourcefid;
    }

    public Date getResearchtime() {
        return researchtime;
    }

    public void setResearchtime(Date researchtime) {
        this.researchtime = researchtime;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    /**
     * Expected to hold an organisation number; the service links the bos_org with that number and
     * silently skips the field when none matches.
     */
    public String getCreateorg() {
        return createorg;
    }

    public void setCreateorg(String createorg) {
        this.createorg = createorg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getSecrecylevel() {
        return secrecylevel;
    }

    public void setSecrecylevel(String secrecylevel) {
        this.secrecylevel = secrecylevel;
    }

    /**
     * Only the four category names the service compares against are mapped, to 1 to 4 in that
     * order; any other text, even with different spacing, leaves jrx_fundsource unset.
     */
    public String getFundsource() {
        return fundsource;
    }

    public void setFundsource(String fundsource) {
        this.fundsource = fundsource;
    }

    /**
     * Only the exact words for leading and for participating map to A and B; any other value
     * leaves jrx_participation unchanged.
     */
    public String getParticipation() {
        return participation;
    }

    public void setParticipation(String participation) {
        this.participation = participation;
    }

    /**
     * A bos_user number; the matched user becomes jrx_projectleader and later supplies the primary
     * key written to jrx_user on the project info record.
     */
    public String getProjectleader() {
        return projectleader;
    }

    public void setProjectleader(String projectleader) {
        this.projectleader = projectleader;
    }

    public String getPriphone() {
        return priphone;
    }

    public void setPriphone(String priphone) {
        this.priphone = priphone;
    }

    public String getOrgprincipal() {
        return orgprincipal;
    }

    public void setOrgprincipal(String orgprincipal) {
        this.orgprincipal = orgprincipal;
    }

    public Date getProstarting() {
        return prostarting;
    }

    public void setProstarting(Date prostarting) {
        this.prostarting = prostarting;
    }

    public Date getProending() {
        return proending;
    }

    public void setProending(Date proending) {
        this.proending = proending;
    }

    public Double getProjectcycle() {
        return projectcycle;
    }

    public void setProjectcycle(Double projectcycle) {
        this.projectcycle = projectcycle;
    }

    public Double getResearchbudget() {
        return researchbudget;
    }

    public void setResearchbudget(Double researchbudget) {
        this.researchbudget = researchbudget;
    }

    public Double getSleffunded() {
        return sleffunded;
    }

    public void setSleffunded(Double sleffunded) {
        this.sleffunded = sleffunded;
    }

    /**
     * Kept as text although the target field is boolean: the service applies Boolean.parseBoolean,
     * so only "true" in any letter case gives true, and null or any other text gives false.
     */
    public String getEmphasis() {
        return emphasis;
    }

    public void setEmphasis(String emphasis) {
        this.emphasis = emphasis;
    }

    /**
     * Like targetindex, contentskillway, plantarget and workbase, this long text goes whole into a
     * _tag field and cut to its first 255 characters into the plain field; an empty value writes
     * neither field.
     */
    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public String getTargetindex() {
        return targetindex;
    }

    public void setTargetindex(String targetindex) {
        this.targetindex = targetindex;
    }

    public String getContentskillway() {
        return contentskillway;
    }

    public void setContentskillway(String contentskillway) {
        this.contentskillway = contentskillway;
    }

    public String getPlantarget() {
        return plantarget;
    }

    public void setPlantarget(String plantarget) {
        this.plantarget = plantarget;
    }

    public String getWorkbase() {
        return workbase;
    }

    public void setWorkbase(String workbase) {
        this.workbase = workbase;
    }

    public String getCooperator() {
        return cooperator;
    }

    public void setCooperator(String cooperator) {
        this.cooperator = cooperator;
    }

    public Date getReportingtime() {
        return reportingtime;
    }

    public void setReportingtime(Date reportingtime) {
        this.reportingtime = reportingtime;
    }

    /**
     * The contract number also becomes the number of the jrx_projectinfo record, so an existing
     * project info with that number is updated instead of a new one being created.
     */
    public String getProno() {
        return prono;
    }

    public void setProno(String prono) {
        this.prono = prono;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSubmission() {
        return submission;
    }

    public void setSubmission(String submission) {
        this.submission = submission;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public Double getNyear() {
        return nyear;
    }

    public void setNyear(Double nyear) {
        this.nyear = nyear;
    }

    public Double getN1year() {
        return n1year;
    }

    public void setN1year(Double n1year) {
        this.n1year = n1year;
    }

    public Double getN2year() {
        return n2year;
    }

    public void setN2year(Double n2year) {
        this.n2year = n2year;
    }

    public Double getN3year() {
        return n3year;
    }

    public void setN3year(Double n3year) {
        this.n3year = n3year;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public Date getAuditdate() {
        return auditdate;
    }

    public void setAuditdate(Date auditdate) {
        this.auditdate = auditdate;
    }
}
