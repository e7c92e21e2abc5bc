/*
 * Holds one supplier resource record as a flat set of nullable fields that the kd.bos OpenAPI
 * layer exposes under the names given in each @ApiParam annotation. Every getter and setter only
 * reads or writes its field, with no checks, conversion or defaults, so any field can be null and
 * callers must handle that. The powerattorney field nests a list of Powerattorney items inside the
 * record.
 */
package com.torvilix.api.supplierdata;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class SupplyResourceEntry implements Serializable {
	/**
	 * This is a Boolean wrapper rather than boolean, so a record can carry null as well as true or
	 * false. Unboxing an unset value into a primitive throws NullPointerException.
	 */
	@ApiParam("iscollectionmark")
	 private Boolean iscollectionmark;
        
	 @ApiParam("productmodelnumber")
	 private String productmodelnumber;

	 @ApiParam("manuf")
	 private String manuf;

	 @ApiParam("registrationplace")
	 private String registrationplace;

	 @ApiParam("brands")
	 private String brands;

	 @ApiParam("quastatus")
	 private String quastatus;

	 @ApiParam("quanamecatnumber")
	 private String quanamecatnumber;

	 @ApiParam("quanamecat")
	 private String quanamecat;

	 @ApiParam("isquaunifiedauthentic")
	 private Boolean isquaunifiedauthentic;

	 @ApiParam("importancedegree")
	 private String importancedegree;

	 @ApiParam("productmodel")
	 private String productmodel;

	 @ApiParam("productionsite")
	 private String productionsite;

	 @ApiParam("uncreditcode")
	 private String uncreditcode;

	 /**
	  * The list is stored and returned as the same reference. Changing a list that a caller passed
	  * in or got back therefore changes this record too.
	  */
	 @ApiParam("powerattorney")
	 private List<Powerattorney> powerattorney;

	 /**
	  * The date-like fields are Long wrappers, so unset values stay null. Comparing them, or doing
	  * arithmetic on them through auto-unboxing, throws NullPointerException when they are null.
	  */
	 @ApiParam("authexpires")
	 private Long authexpires;

     /**
      * supstatus and supstatusname are set independently, and nothing here keeps one in step with
      * the other.
      */
     @ApiParam("supstatus")
     private String supstatus;

	 @ApiParam("supstatusname")
	 private String supstatusname;
	 
	 /**
	  * This field is kept as a String, unlike the Long fields beside it, so it passes through as
	  * text with no numeric form.
	  */
	 @ApiParam("certificateexpirati")
	 private String certificateexpirati;

	 @ApiParam("effectdate")
	 private Long effectdate;

	 @ApiParam("expiratdate")
	 private Long expiratdate;
	 
	 public Boolean getIscollectionmark() {
	        return iscollectionmark;
	    }

	    public void setIscollectionmark(Boolean iscollectionmark) {
	        this.iscollectionmark = iscollectionmark;
	    }

	    public String getManuf() {
	        return manuf;
	    }

	    public void setManuf(String manuf) {
	        this.manuf = manuf;
	    }

	    public String getRegistrationplace() {
	        return registrationplace;
	    }

	    public void setRegistrationplace(String registrationplace) {
	        this.registrationplace = registrationplace;
	    }

	    public String getBrands() {
	        return brands;
	    }

	    public void setBrands(String brands) {
	        this.brands = brands;
	    }

	    public String getQuastatus() {
	        return quastatus;
	    }

	    public void setQuastatus(String quastatus) {
	        this.quastatus = quastatus;
	    }

	    public String getProductmodelnumber() {
	        return productmodelnumber;
	    }

	    public void setProductmodelnumber(String productmodelnumber) {
	        this.productmodelnumber = productmodelnumber;
	    }

	    public String getQuanamecatnumber() {
	        return quanamecatnumber;
	    }

	    public void setQuanamecatnumber(String quanamecatnumber) {
	        this.quanamecatnumber = quanamecatnumber;
	    }

	    public String getQuanamecat() {
	        return quanamecat;
	    }

	    public void setQuanamecat(String quanamecat) {
	        this.quanamecat = quanamecat;
	    }

	    public Boolean getIsquaunifiedauthentic() {
	        return isquaunifiedauthentic;
	    }

	    public void setIsquaunifiedauthentic(Boolean isquaunifiedauthentic) {
	        this.isquaunifiedauthentic = isquaunifiedauthentic;
	    }

	    public String getImportancedegree() {
	        return importancedegree;
	    }

	    public void setImportancedegree(String importancedegree) {
	        this.importancedegree = importancedegree;
	    }

	    public String getProductmodel() {
	        return productmodel;
	    }

	    public void setProductmodel(String productmodel) {
	        this.productmodel = productmodel;
	    }

	    public String getProductionsite() {
	        return productionsite;
	    }

	    public void setProductionsite(String productionsite) {
	        this.productionsite = productionsite;
	    }

	    public String getUncreditcode() {
	        return uncreditcode;
	    }

	    public void setUncreditcode(String uncreditcode) {
	        this.uncreditcode = uncreditcode;
	    }

	    public List<Powerattorney> getPowerattorney() {
	        return powerattorney;
	    }

	    /**
	     * The setter keeps the caller's list itself rather than a copy. Passing null leaves the
	     * record with no list at all.
	     */
	    public void setPowerattorney(List<Powerattorney> powerattorney) {
	        this.powerattorney = powerattorney;
	    }

	    public Long getAuthexpires() {
	        return authexpires;
	    }

	    public void setAuthexpires(Long authexpires) {
	        this.authexpires = authexpires;
	    }

	    public String getSupstatusname() {
	        return supstatusname;
	    }

	    public void setSupstatusname(String supstatusname) {
	        this.supstatusname = supstatusname;
	    }

	    public String getCertificateexpirati() {
	        return certificateexpirati;
	    }

	    public void setCertificateexpirati(String certificateexpirati) {
	        this.certificateexpirati = certificateexpirati;
	    }

	    public Long getEffectdate() {
	        return effectdate;
	    }

	    public void setEffectdate(Long effectdate) {
	        this.effectdate = effectdate;
	    }

	    public Long getExpiratdate() {
	        return expiratdate;
	    }

	    public void setExpiratdate(Long expiratdate) {
	        this.expiratdate = expiratdate;
	    }

		public String getSupstatus() {
			return supstatus;
		}

		public void setSupstatus(String supstatus) {
			this.supstatus = supstatus;
		}

}
