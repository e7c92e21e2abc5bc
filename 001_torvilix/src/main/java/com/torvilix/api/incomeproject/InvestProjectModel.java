/*
 * Carries one project record through the open API as a plain bean. Each private field is exposed
 * under its own name by an ApiParam annotation, and a getter/setter pair reads or replaces it with
 * no checks or conversion. Nine fields are flagged required and the rest are optional. Text is
 * held as String, amounts as boxed Double, one field as Integer, and times as java.util.Date.
 * Every field is a reference type, so an unset value stays null rather than becoming zero, and
 * readers must check for null before unboxing.
 */
package com.torvilix.api.incomeproject;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * The class holds no logic: it neither validates nor derives values, so when it is read any field
 * may be null or may disagree with the others.
 */
@ApiModel
public class InvestProjectModel implements Serializable{

    /**
     * The accessors for sourcefid sit above the field declarations. Like every other pair, they
     * pass the value straight in and out, so null or an empty string is stored exactly as given.
     */
    public String getSourcefid() {
		return sourcefid;
	}

	public void setSourcefid(String sourcefid) {
		this.sourcefid = sourcefid;
	}

	/**
	 * One of the nine required parameters. The flag exists only in the annotation, so an instance
	 * built in code can still hold null here.
	 */
	@ApiParam(value = "billstatus", required = true)
    private String billstatus;

    /**
     * Optional in this model, unlike the sourcefid of the yearly budget model in the same package,
     * which is marked required.
     */
    @ApiParam("sourcefid")
    private String sourcefid;//来源单据内码

    /**
     * Kept as free text. Nothing in the class parses it as a number or compares one value with
     * another.
     */
    @ApiParam("versions")
    private String versions;

    @ApiParam("orgname")
    private String orgname;

    /**
     * org and orgname are independent fields. Setting one neither fills nor checks the other.
     */
    @ApiParam("org")
    private String org;

    @ApiParam("projectleader")
    private String projectleader;

    @ApiParam("prjcontrollevel")
    private String prjcontrollevel;

    //项目名称
    @ApiParam(value = "prjname", required = true)
    private String prjname;

    /**
     * prjname and project are both required strings. Neither is trimmed or checked for emptiness
     * here, so this class stores a blank string like any other.
     */
    @ApiParam(value = "project", required = true)
    private String project;

    @ApiParam("serial")
    private String serial;

    /**
     * Stored as a String rather than a number or Date, so whatever format the caller sends is kept
     * unchanged.
     */
    @ApiParam("budgety")
    private String budgety;

    @ApiParam("whethermajor")
    private String whethermajor;

    @ApiParam("nsistairclass")
    private String nsistairclass;

    @ApiParam("nsisecondclass")
    private String nsisecondclass;

    @ApiParam("nsireclassify")
    private String nsireclassify;

    @ApiParam("strategic")
    private String strategic;

    /**
     * inpurpose and whetherovsein are required text fields. whetherovsein is a String, not a
     * Boolean, so this class does not limit which values it may hold.
     */
    @ApiParam(value = "inpurpose", required = true)
    private String inpurpose;

    @ApiParam(value = "whetherovsein", required = true)
    private String whetherovsein;

    /**
     * The three site fields are separate optional strings. Nothing here ties which of them is
     * filled to the value of whetherovsein.
     */
    @ApiParam("prjsite")
    private String prjsite;

    @ApiParam("prjchursite")
    private String prjchursite;

    @ApiParam("prjovsesite")
    private String prjovsesite;

    @ApiParam("pcainvet")
    private String pcainvet;

    @ApiParam("investtype")
    private String investtype;

    @ApiParam("numberno")
    private String numberno;

    //重点关注
    @ApiParam("emphasis")
    private String emphasis;

    @ApiParam("projectpro")
    private String projectpro;

    //项目内容
    @ApiParam(value = "prjcontent", required = true)
    private String prjcontent;

    //预计开工时间
    @ApiParam(value = "predictstarttime", required = true)
    private Date predictstarttime;

    //预计完工时间
    @ApiParam(value = "predictcolatime", required = true)
    private Date predictcolatime;


    /**
     * From classify through supratinitnumber the fields are optional strings. This includes the
     * several number fields, which are kept as text so leading zeros or letters survive unchanged.
     */
    @ApiParam("classify")
    private String classify;

    @ApiParam("consts")
    private String consts;

    @ApiParam("module")
    private String module;

    @ApiParam("supratprjnumber")
    private String supratprjnumber;

    @ApiParam("othernumber")
    private String othernumber;

    @ApiParam("supratprjfeanumber")
    private String supratprjfeanumber;

    @ApiParam("supratinitnumber")
    private String supratinitnumber;

    /**
     * ratinvesttoin is the only required amount. As a boxed Double it can still be null, and
     * unboxing it into a double would then throw NullPointerException.
     */
    @ApiParam(value = "ratinvesttoin", required = true)
    private Double ratinvesttoin;

    @ApiParam("predicttoin")
    private Double predicttoin;

    /**
     * These optional amounts are Double. A value such as 0.1 is held as a binary approximation, so
     * sums built from them can drift by tiny fractions.
     */
    @ApiParam("laycontratsum")
    private Double laycontratsum;

    @ApiParam("layeinvestment")
    private Double layeinvestment;

    @ApiParam("layinvest")
    private Double layinvest;

    @ApiParam("investlimit")
    private Double investlimit;

    @ApiParam("investratofret")
    private Double investratofret;

    /**
     * prjselfasme is the only Integer field in the class, so it cannot hold a fractional value.
     */
    @ApiParam("prjselfasme")
    private Integer prjselfasme;

    /**
     * prjrunresult is free text placed between two groups of numeric fields.
     */
    @ApiParam("prjrunresult")
    private String prjrunresult;

    //资金来源

    @ApiParam("oneseifcapital")
    private Double oneseifcapital;

    /**
     * The funding amounts from oneseifcapital to rests are independent. No method adds them up or
     * checks them against another field such as ratinvesttoin.
     */
    @ApiParam("addinvest")
    private Double addinvest;

    @ApiParam("borrowmoney")
    private Double borrowmoney;

    @ApiParam("externalloans")
    private Double externalloans;

    @ApiParam("subsidy")
    private Double subsidy;

    @ApiParam("rests")
    private Double rests;


    /**
     * thyinvestbudget opens a second group in which most names repeat the funding fields with an
     * in prefix, with inotherfund where rests stood. These are separate values, not copies of the
     * first group.
     */
    @ApiParam("thyinvestbudget")
    private Double thyinvestbudget;

    @ApiParam("inoneseifcapital")
    private Double inoneseifcapital;

    @ApiParam("inaddinvest")
    private Double inaddinvest;

    @ApiParam("inborrowmoney")
    private Double inborrowmoney;

    @ApiParam("inexternalloans")
    private Double inexternalloans;

    @ApiParam("insubsidy")
    private Double insubsidy;

    @ApiParam("inotherfund")
    private Double inotherfund;

    /**
     * The four add amounts that end the numeric block are optional, and no code here relates them
     * to each other.
     */
    @ApiParam("addcurrendyield")
    private Double addcurrendyield;

    @ApiParam("addnextyincome")
    private Double addnextyincome;

    @ApiParam("addthynetreturn")
    private Double addthynetreturn;

    @ApiParam("addnextynetreturn")
    private Double addnextynetreturn;

    /**
     * The audit fields pair a String user with a Date. All six are optional, so a record can
     * arrive with none of them set.
     */
    @ApiParam("creator")
    private String creator;

    @ApiParam("createtime")
    private Date createtime;

    @ApiParam("modifier")
    private String modifier;

    @ApiParam("modifytime")
    private Date modifytime;

    @ApiParam("auditor")
    private String auditor;

    @ApiParam("auditdate")
    private Date auditdate;


	/**
	 * Returns whatever was last set, which may be null even though the parameter is marked
	 * required.
	 */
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

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getProjectleader() {
        return projectleader;
    }

    public void setProjectleader(String projectleader) {
        this.projectleader = projectleader;
    }

    public String getPrjcontrollevel() {
        return prjcontrollevel;
    }

    public void setPrjcontrollevel(String prjcontrollevel) {
        this.prjcontrollevel = prjcontrollevel;
    }

    public String getPrjname() {
        return prjname;
    }

    public void setPrjname(String prjname) {
        this.prjname = prjname;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getBudgety() {
        return budgety;
    }

    public void setBudgety(String budgety) {
        this.budgety = budgety;
    }

    public String getWhethermajor() {
        return whethermajor;
    }

    public void setWhethermajor(String whethermajor) {
        this.whethermajor = whethermajor;
    }

    public String getNsistairclass() {
        return nsistairclass;
    }

    public void setNsistairclass(String nsistairclass) {
        this.nsistairclass = nsistairclass;
    }

    public String getNsisecondclass() {
        return nsisecondclass;
    }

    public void setNsisecondclass(String nsisecondclass) {
        this.nsisecondclass = nsisecondclass;
    }

    public String getNsireclassify() {
        return nsireclassify;
    }

    public void setNsireclassify(String nsireclassify) {
        this.nsireclassify = nsireclassify;
    }

    public String getStrategic() {
        return strategic;
    }

    public void setStrategic(String strategic) {
        this.strategic = strategic;
    }

    public String getInpurpose() {
        return inpurpose;
    }

    public void setInpurpose(String inpurpose) {
        this.inpurpose = inpurpose;
    }

    public String getWhetherovsein() {
        return whetherovsein;
    }

    public void setWhetherovsein(String whetherovsein) {
        this.whetherovsein = whetherovsein;
    }

    public String getPrjsite() {
        return prjsite;
    }

    public void setPrjsite(String prjsite) {
        this.prjsite = prjsite;
    }

    public String getPrjchursite() {
        return prjchursite;
    }

    public void setPrjchursite(String prjchursite) {
        this.prjchursite = prjchursite;
    }

    public String getPrjovsesite() {
        return prjovsesite;
    }

    public void setPrjovsesite(String prjovsesite) {
        this.prjovsesite = prjovsesite;
    }

    public String getPcainvet() {
        return pcainvet;
    }

    public void setPcainvet(String pcainvet) {
        this.pcainvet = pcainvet;
    }

    public String getInvesttype() {
        return investtype;
    }

    public void setInvesttype(String investtype) {
        this.investtype = investtype;
    }

    public String getNumberno() {
        return numberno;
    }

    public void setNumberno(String numberno) {
        this.numberno = numberno;
    }

    public String getEmphasis() {
        return emphasis;
    }

    public void setEmphasis(String emphasis) {
        this.emphasis = emphasis;
    }

    public String getProjectpro() {
        return projectpro;
    }

    public void setProjectpro(String projectpro) {
        this.projectpro = projectpro;
    }

    public String getPrjcontent() {
        return prjcontent;
    }

    public void setPrjcontent(String prjcontent) {
        this.prjcontent = prjcontent;
    }

    /**
     * The Date accessors share the caller's mutable Date object rather than copying it. Changing a
     * Date after passing it to a setter therefore also changes this bean's value.
     */
    public Date getPredictstarttime() {
        return predictstarttime;
    }

    public void setPredictstarttime(Date predictstarttime) {
        this.predictstarttime = predictstarttime;
    }

    /**
     * No order between predictstarttime and predictcolatime is enforced, so a completion time
     * earlier than the start time is stored as given.
     */
    public Date getPredictcolatime() {
        return predictcolatime;
    }

    public void setPredictcolatime(Date predictcolatime) {
        this.predictcolatime = predictcolatime;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public String getConsts() {
        return consts;
    }

    public void setConsts(String consts) {
        this.consts = consts;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getSupratprjnumber() {
        return supratprjnumber;
    }

    public void setSupratprjnumber(String supratprjnumber) {
        this.supratprjnumber = supratprjnumber;
    }

    public String getOthernumber() {
        return othernumber;
    }

    public void setOthernumber(String othernumber) {
        this.othernumber = othernumber;
    }

    public String getSupratprjfeanumber() {
        return supratprjfeanumber;
    }

    public void setSupratprjfeanumber(String supratprjfeanumber) {
        this.supratprjfeanumber = supratprjfeanumber;
    }

    public String getSupratinitnumber() {
        return supratinitnumber;
    }

    public void setSupratinitnumber(String supratinitnumber) {
        this.supratinitnumber = supratinitnumber;
    }

    /**
     * Returns the boxed value. A caller doing arithmetic must handle null before unboxing.
     */
    public Double getRatinvesttoin() {
        return ratinvesttoin;
    }

    public void setRatinvesttoin(Double ratinvesttoin) {
        this.ratinvesttoin = ratinvesttoin;
    }

    public Double getPredicttoin() {
        return predicttoin;
    }

    public void setPredicttoin(Double predicttoin) {
        this.predicttoin = predicttoin;
    }

    public Double getLaycontratsum() {
        return laycontratsum;
    }

    public void setLaycontratsum(Double laycontratsum) {
        this.laycontratsum = laycontratsum;
    }

    public Double getLayeinvestment() {
        return layeinvestment;
    }

    public void setLayeinvestment(Double layeinvestment) {
        this.layeinvestment = layeinvestment;
    }

    public Double getLayinvest() {
        return layinvest;
    }

    public void setLayinvest(Double layinvest) {
        this.layinvest = layinvest;
    }

    public Double getInvestlimit() {
        return investlimit;
    }

    public void setInvestlimit(Double investlimit) {
        this.investlimit = investlimit;
    }

    public Double getInvestratofret() {
        return investratofret;
    }

    public void setInvestratofret(Double investratofret) {
        this.investratofret = investratofret;
    }

    public Integer getPrjselfasme() {
        return prjselfasme;
    }

    public void setPrjselfasme(Integer prjselfasme) {
        this.prjselfasme = prjselfasme;
    }

    public String getPrjrunresult() {
        return prjrunresult;
    }

    public void setPrjrunresult(String prjrunresult) {
        this.prjrunresult = prjrunresult;
    }

    public Double getOneseifcapital() {
        return oneseifcapital;
    }

    public void setOneseifcapital(Double oneseifcapital) {
        this.oneseifcapital = oneseifcapital;
    }

    public Double getAddinvest() {
        return addinvest;
    }

    public void setAddinvest(Double addinvest) {
        this.addinvest = addinvest;
    }

    public Double getBorrowmoney() {
        return borrowmoney;
    }

    public void setBorrowmoney(Double borrowmoney) {
        this.borrowmoney = borrowmoney;
    }

    public Double getExternalloans() {
        return externalloans;
    }

    public void setExternalloans(Double externalloans) {
        this.externalloans = externalloans;
    }

    public Double getSubsidy() {
        return subsidy;
    }

    public void setSubsidy(Double subsidy) {
        this.subsidy = subsidy;
    }

    public Double getRests() {
        return rests;
    }

    public void setRests(Double rests) {
        this.rests = rests;
    }

    public Double getThyinvestbudget() {
        return thyinvestbudget;
    }

    public void setThyinvestbudget(Double thyinvestbudget) {
        this.thyinvestbudget = thyinvestbudget;
    }

    public Double getInoneseifcapital() {
        return inoneseifcapital;
    }

    public void setInoneseifcapital(Double inoneseifcapital) {
        this.inoneseifcapital = inoneseifcapital;
    }

    public Double getInaddinvest() {
        return inaddinvest;
    }

    public void setInaddinvest(Double inaddinvest) {
        this.inaddinvest = inaddinvest;
    }

    public Double getInborrowmoney() {
        return inborrowmoney;
    }

    public void setInborrowmoney(Double inborrowmoney) {
        this.inborrowmoney = inborrowmoney;
    }

    public Double getInexternalloans() {
        return inexternalloans;
    }

    public void setInexternalloans(Double inexternalloans) {
        this.inexternalloans = inexternalloans;
    }

    public Double getInsubsidy() {
        return insubsidy;
    }

    public void setInsubsidy(Double insubsidy) {
        this.insubsidy = insubsidy;
    }

    public Double getInotherfund() {
        return inotherfund;
    }

    public void setInotherfund(Double inotherfund) {
        this.inotherfund = inotherfund;
    }

    public Double getAddcurrendyield() {
        return addcurrendyield;
    }

    public void setAddcurrendyield(Double addcurrendyield) {
        this.addcurrendyield = addcurrendyield;
    }

    public Double getAddnextyincome() {
        return addnextyincome;
    }

    public void setAddnextyincome(Double addnextyincome) {
        this.addnextyincome = addnextyincome;
    }

    public Double getAddthynetreturn() {
        return addthynetreturn;
    }

    public void setAddthynetreturn(Double addthynetreturn) {
        this.addthynetreturn = addthynetreturn;
    }

    public Double getAddnextynetreturn() {
        return addnextynetreturn;
    }

    public void setAddnextynetreturn(Double addnextynetreturn) {
        this.addnextynetreturn = addnextynetreturn;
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

    /**
     * This is the last accessor pair. The class defines no equals, hashCode or toString, so two
     * beans with equal fields still compare by identity.
     */
    public Date getAuditdate() {
        return auditdate;
    }

    public void setAuditdate(Date auditdate) {
        this.auditdate = auditdate;
    }
}
