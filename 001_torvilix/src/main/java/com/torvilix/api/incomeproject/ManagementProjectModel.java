/*
 * Carries one management project record posted to the management project endpoint;
 * ManagementProjectService reads these fields through the getters and writes them onto a
 * jrx_management bill. sourcefid is the lookup key. Most other values are copied as they arrive.
 * billstatus is translated into the bill's own status letters, and principal, org, creator and
 * auditor are resolved to user or organization records by number. The class only stores values;
 * any checking comes from the required flags on its ApiParam annotations.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class ManagementProjectModel implements Serializable {
    /**
     * The service matches this against jrx_sourcefid to decide between updating an existing bill
     * and creating a new one, and passes it on to build the project information record.
     */
    @ApiParam(value ="sourcefid",required = true)
    private String sourcefid;
    /**
     * Required by the annotation, yet fz accepts an empty value by leaving the bill's status
     * untouched.
     */
    @ApiParam(value ="billstatus",required = true)
    private String billstatus;
    /**
     * Copied to jrx_versions, and from there to the project information record when not null.
     */
    @ApiParam(value ="versions")
    private String versions;
    /**
     * This and the other Date fields are written to the bill as given, so a null in the request
     * overwrites a stored date.
     */
    @ApiParam(value ="applydate")
    private Date applydate;
    /**
     * Looked up as a bos_user number, not a user id.
     */
    @ApiParam(value ="principal")
    private String principal;
    /**
     * Looked up as a bos_org number; the matching organization also fills the three org fields of
     * the project information record.
     */
    @ApiParam(value ="org")
    private String org;
    /**
     * Also becomes the name of the project information record.
     */
    @ApiParam(value ="projectname")
    private String projectname;
    @ApiParam(value ="numberno")
    private String numberno;
    @ApiParam(value ="general" ,required = true)
    private String general;
    /**
     * Stored as jrx_serialnumber, which then serves as the number that identifies the
     * jrx_projectinfo record.
     */
    @ApiParam(value ="serialnumber")
    private String serialnumber;
    @ApiParam(value ="projectbegin")
    private Date projectbegin;
    @ApiParam(value ="projectend")
    private Date projectend;
    @ApiParam(value ="note")
    private String note;
    /**
     * Looked up as a bos_user number, like principal and auditor.
     */
    @ApiParam(value ="creator")
    private String creator;
    @ApiParam(value ="createtime")
    private Date createtime;
    @ApiParam(value ="modifier")
    private String modifier;
    @ApiParam(value ="modifytime")
    private Date modifytime;
    @ApiParam(value ="auditor")
    private String auditor;
    @ApiParam(value ="auditdate")
    private Date auditdate;

    public String getSourcefid() {
        return sourcefid;
    }

    public void setSourcefid(String sourcefid) {
        this.sourcefid = sourcefid;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getVersions() {
        return versions;
    }

    public void setVersions(String versions) {
        this.versions = versions;
    }

    public Date getApplydate() {
        return applydate;
    }

    public void setApplydate(Date applydate) {
        this.applydate = applydate;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getProjectname() {
        return projectname;
    }

    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }

    public String getNumberno() {
        return numberno;
    }

    public void setNumberno(String numberno) {
        this.numberno = numberno;
    }

    public String getGeneral() {
        return general;
    }

    public void setGeneral(String general) {
        this.general = general;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public Date getProjectbegin() {
        return projectbegin;
    }

    public void setProjectbegin(Date projectbegin) {
        this.projectbegin = projectbegin;
    }

    public Date getProjectend() {
        return projectend;
    }

    public void setProjectend(Date projectend) {
        this.projectend = projectend;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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
