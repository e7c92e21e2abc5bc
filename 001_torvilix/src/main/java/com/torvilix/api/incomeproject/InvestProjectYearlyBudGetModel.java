/*
 * Carries one yearly budget request: a required sourcefid that selects the target project, an
 * optional project number, and a list of per-year entries that the budget endpoint merges into
 * that project's rows.
 */
package com.torvilix.api.incomeproject;

import java.util.ArrayList;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class InvestProjectYearlyBudGetModel implements Serializable {
	
	@ApiParam("projectnumber")
    private String projectnumber;
    
	/**
	 * Named after its element type and exposed as investprojectyearlybudgetentry. It stays null if
	 * the request omits that key.
	 */
	@ApiParam("investprojectyearlybudgetentry")
    private ArrayList<InvestProjectYearlyBudGetEntry> InvestProjectYearlyBudGetEntry;

	@ApiParam(value = "sourcefid", required = true)
	private String sourcefid;
	
	public String getSourcefid() {
		return sourcefid;
	}

	public void setSourcefid(String sourcefid) {
		this.sourcefid = sourcefid;
	}

	public String getProjectnumber() {
		return projectnumber;
	}

	public void setProjectnumber(String projectnumber) {
		this.projectnumber = projectnumber;
	}

	public ArrayList<InvestProjectYearlyBudGetEntry> getInvestProjectYearlyBudGetEntry() {
		return InvestProjectYearlyBudGetEntry;
	}

	public void setInvestProjectYearlyBudGetEntry(
			ArrayList<InvestProjectYearlyBudGetEntry> investProjectYearlyBudGetEntry) {
		InvestProjectYearlyBudGetEntry = investProjectYearlyBudGetEntry;
	}
	
	

}
