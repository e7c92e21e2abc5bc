/*
 * Describes one supplier as an API model. Flat fields cover identity, status, location, finance
 * and dates, and five lists hold nested SupplyResourceEntry, CompanyViewEntry, SupplierScaleEntry,
 * LinkmanContactsEntry and SystemProductsEntry items. Every field has a plain getter and setter
 * with no checks. Date-like fields and establishmenttime are Long values, debtratio is a Double,
 * and the rest are text. Only number is marked required in its ApiParam.
 */
package com.torvilix.api.supplierdata;

import java.util.ArrayList;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class SupplierDataModel implements Serializable {

    /**
     * number is the only ApiParam with required set to true; every other field may be left out and
     * then stays null.
     */
    @ApiParam(value = "number",required = true)
    private String number;

    @ApiParam(value = "name")
    private String name;

    @ApiParam(value = "legalperson")
    private String legalperson;

    @ApiParam(value = "creditcoding")
    private String creditcoding;

    @ApiParam(value = "supstate")
    private String supstate;

    @ApiParam(value = "rycardGrouplevel")
    private String rycardGrouplevel;

    /**
     * disposalDate, like every Long field here, is boxed, so a missing value stays null and
     * unboxing it without a check throws NullPointerException.
     */
    @ApiParam(value = "disposalDate")
    private Long disposalDate;

    @ApiParam(value = "riskwarning")
    private String riskwarning;

    // 黑名单事由
    @ApiParam(value = "disposalcauseblack")
    private String disposalcauseblack;

    // 风险事由
    @ApiParam(value = "disposalcauserisk")
    private String disposalcauserisk;

    /**
     * country, municipality and street are separate strings; this class does not combine or check
     * them as an address.
     */
    @ApiParam(value = "country")
    private String country;

    @ApiParam(value = "municipality")
    private String municipality;

    @ApiParam(value = "ofgform")
    private String ofgform;

    @ApiParam(value = "enterpriselabel")
    private String enterpriselabel;

    @ApiParam(value = "industry")
    private String industry;

    /**
     * bleffectivedate and blexpiringdate are stored independently, and nothing here checks that
     * one comes before the other.
     */
    @ApiParam(value = "bleffectivedate")
    private Long bleffectivedate;

    @ApiParam(value = "blexpiringdate")
    private Long blexpiringdate;

    @ApiParam(value = "riskwarnexpiredate")
    private Long riskwarnexpiredate;

    @ApiParam(value = "servicetypenumber")
    private String servicetypenumber;

    /**
     * createorg is kept as the text received; no lookup happens in this class.
     */
    @ApiParam(value = "createorg")
    private String createorg;

    @ApiParam(value = "jcsupplierstatus")
    private String jcsupplierstatus;

    /**
     * debtratio is a Double and may be null, while registeredcapital below stays text, so no
     * numeric parsing applies to it here.
     */
    @ApiParam(value = "debtratio")
    private Double debtratio;

    @ApiParam(value = "street")
    private String street;

    @ApiParam(value = "registeredcapital")
    private String registeredcapital;

    /**
     * establishmenttime is a Long like the date fields, not a Date object, so any conversion
     * belongs to the code that reads it.
     */
    @ApiParam(value = "establishmenttime")
    private Long establishmenttime;

    @ApiParam(value = "natureenterprise")
    private String natureenterprise;

    @ApiParam(value = "entscalenumber")
    private String entscalenumber;

    @ApiParam(value = "whethermarket")
    private String whethermarket;

    /**
     * supplierstatus, supstate and jcsupplierstatus are three independent strings, and nothing in
     * this class keeps them in step.
     */
    @ApiParam(value = "supplierstatus")
    private String supplierstatus;

    @ApiParam(value = "dengcode")
    private String dengcode;

    /**
     * currencynumber and currency are stored side by side with nothing tying one to the other.
     */
    @ApiParam(value = "currencynumber")
    private String currencynumber;

    @ApiParam(value = "currency")
    private String currency;

    @ApiParam(value = "businessscope")
    private String businessscope;

    /**
     * The five lists are declared as ArrayList rather than List, so their setters accept only
     * ArrayList instances.
     */
    @ApiParam(value = "supplyqua")
    private ArrayList<SupplyResourceEntry> supplyqua;

    @ApiParam(value = "corporateview")
    private ArrayList<CompanyViewEntry> corporateview;

    @ApiParam(value = "supplierscale")
    private ArrayList<SupplierScaleEntry> supplierscale;

    @ApiParam(value = "contactperson")
    private ArrayList<LinkmanContactsEntry> contactperson;

    @ApiParam(value = "quacertificate")
    private ArrayList<SystemProductsEntry> quacertificate;

    /**
     * The accessors only partly follow the field order: riskwarnexpiredate comes early, and the
     * accessors from disposalcauseblack through blexpiringdate, plus currency and quacertificate,
     * come after the list accessors.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLegalperson() {
        return legalperson;
    }

    public void setLegalperson(String legalperson) {
        this.legalperson = legalperson;
    }

    public String getCreditcoding() {
        return creditcoding;
    }

    public void setCreditcoding(String creditcoding) {
        this.creditcoding = creditcoding;
    }

    public String getSupstate() {
        return supstate;
    }

    public void setSupstate(String supstate) {
        this.supstate = supstate;
    }

    public String getRycardGrouplevel() {
        return rycardGrouplevel;
    }

    public void setRycardGrouplevel(String rycardGrouplevel) {
        this.rycardGrouplevel = rycardGrouplevel;
    }

    public Long getDisposalDate() {
        return disposalDate;
    }

    public void setDisposalDate(Long disposalDate) {
        this.disposalDate = disposalDate;
    }

    public String getRiskwarning() {
        return riskwarning;
    }

    public void setRiskwarning(String riskwarning) {
        this.riskwarning = riskwarning;
    }

    public Long getRiskwarnexpiredate() {
        return riskwarnexpiredate;
    }

    public void setRiskwarnexpiredate(Long riskwarnexpiredate) {
        this.riskwarnexpiredate = riskwarnexpiredate;
    }

    public String getServicetypenumber() {
        return servicetypenumber;
    }

    public void setServicetypenumber(String servicetypenumber) {
        this.servicetypenumber = servicetypenumber;
    }

    public String getCreateorg() {
        return createorg;
    }

    public void setCreateorg(String createorg) {
        this.createorg = createorg;
    }

    public String getJcsupplierstatus() {
        return jcsupplierstatus;
    }

    public void setJcsupplierstatus(String jcsupplierstatus) {
        this.jcsupplierstatus = jcsupplierstatus;
    }

    public Double getDebtratio() {
        return debtratio;
    }

    public void setDebtratio(Double debtratio) {
        this.debtratio = debtratio;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getRegisteredcapital() {
        return registeredcapital;
    }

    public void setRegisteredcapital(String registeredcapital) {
        this.registeredcapital = registeredcapital;
    }

    public Long getEstablishmenttime() {
        return establishmenttime;
    }

    public void setEstablishmenttime(Long establishmenttime) {
        this.establishmenttime = establishmenttime;
    }

    public String getNatureenterprise() {
        return natureenterprise;
    }

    public void setNatureenterprise(String natureenterprise) {
        this.natureenterprise = natureenterprise;
    }

    public String getEntscalenumber() {
        return entscalenumber;
    }

    public void setEntscalenumber(String entscalenumber) {
        this.entscalenumber = entscalenumber;
    }

    public String getWhethermarket() {
        return whethermarket;
    }

    public void setWhethermarket(String whethermarket) {
        this.whethermarket = whethermarket;
    }

    public String getSupplierstatus() {
        return supplierstatus;
    }

    public void setSupplierstatus(String supplierstatus) {
        this.supplierstatus = supplierstatus;
    }

    public String getDengcode() {
        return dengcode;
    }

    public void setDengcode(String dengcode) {
        this.dengcode = dengcode;
    }

    public String getCurrencynumber() {
        return currencynumber;
    }

    public void setCurrencynumber(String currencynumber) {
        this.currencynumber = currencynumber;
    }

    public String getBusinessscope() {
        return businessscope;
    }

    public void setBusinessscope(String businessscope) {
        this.businessscope = businessscope;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
     * this model.
     */
    public ArrayList<SupplyResourceEntry> getSupplyqua() {
        return supplyqua;
    }

    /**
     * The setter keeps the caller's list by reference, and a null argument leaves the field null.
     */
    public void setSupplyqua(ArrayList<SupplyResourceEntry> supplyqua) {
        this.supplyqua = supplyqua;
    }

    /**
     * The elements are CompanyViewEntry objects, whose Long fields may each be null.
     */
    public ArrayList<CompanyViewEntry> getCorporateview() {
        return corporateview;
    }

    public void setCorporateview(ArrayList<CompanyViewEntry> corporateview) {
        this.corporateview = corporateview;
    }

    /**
     * The elements are SupplierScaleEntry objects, whose totalemployees is a primitive int that
     * reads 0 when unset.
     */
    public ArrayList<SupplierScaleEntry> getSupplierscale() {
        return supplierscale;
    }

    public void setSupplierscale(ArrayList<SupplierScaleEntry> supplierscale) {
        this.supplierscale = supplierscale;
    }

    /**
     * As with the other lists, this may return null when the request had no contacts.
     */
    public ArrayList<LinkmanContactsEntry> getContactperson() {
        return contactperson;
    }

    public void setContactperson(ArrayList<LinkmanContactsEntry> contactperson) {
        this.contactperson = contactperson;
    }

    public String getDisposalcauseblack() {
        return disposalcauseblack;
    }

    public void setDisposalcauseblack(String disposalcauseblack) {
        this.disposalcauseblack = disposalcauseblack;
    }

    public String getDisposalcauserisk() {
        return disposalcauserisk;
    }

    public void setDisposalcauserisk(String disposalcauserisk) {
        this.disposalcauserisk = disposalcauserisk;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getOfgform() {
        return ofgform;
    }

    public void setOfgform(String ofgform) {
        this.ofgform = ofgform;
    }

    public String getEnterpriselabel() {
        return enterpriselabel;
    }

    public void setEnterpriselabel(String enterpriselabel) {
        this.enterpriselabel = enterpriselabel;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public Long getBleffectivedate() {
        return bleffectivedate;
    }

    public void setBleffectivedate(Long bleffectivedate) {
        this.bleffectivedate = bleffectivedate;
    }

    public Long getBlexpiringdate() {
        return blexpiringdate;
    }

    public void setBlexpiringdate(Long blexpiringdate) {
        this.blexpiringdate = blexpiringdate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the stored list itself, like the other list getters.
     */
    public ArrayList<SystemProductsEntry> getQuacertificate() {
        return quacertificate;
    }

    public void setQuacertificate(ArrayList<SystemProductsEntry> quacertificate) {
        this.quacertificate = quacertificate;
    }
}
