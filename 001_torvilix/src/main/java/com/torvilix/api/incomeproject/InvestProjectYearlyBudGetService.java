/*
 * Serves one POST endpoint that takes a yearly budget request and loads the project whose
 * jrx_sourcefid equals the request's sourcefid. It merges each incoming year into the project's
 * jrx_yearlybudget rows. Existing rows are indexed by year first. Each entry then either
 * overwrites the matching row or adds a new one, and the whole project is saved once at the end.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

@ApiController(value = "crrc", desc = "项目预算投资类接口")
public class InvestProjectYearlyBudGetService {

	private final static Log logger = LogFactory.getLog(InvestProjectYearlyBudGetService.class);

	/**
	 * Always answers through CustomApiResult.success. The real outcome is in ret: code "200" on
	 * save, "500" on any exception and when sourcefid is empty or matches no project.
	 */
	@ApiPostMapping(value = "/investprojectyearlybudget", desc = "项目预算投资类接口")
	public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
			@Valid @ApiRequestBody("项目预算投资类接口")@NotNull InvestProjectYearlyBudGetModel maps) {
		// Starts from the failure values, so every path that does not reach the save reports 500.
		JSONObject ret = new JSONObject();
		ret.put("code", "500");
		ret.put("desc", "接收失败");
		try {
			String sourcefid = maps.getSourcefid();
			ArrayList<InvestProjectYearlyBudGetEntry> InvestProjectYearlyBudGetEntry = maps.getInvestProjectYearlyBudGetEntry();
			
			// existing yearly budget rows keyed by their four-character year prefix
			Map<String , DynamicObject> hashMap = new HashMap<String , DynamicObject>();
			
			// A null or empty sourcefid skips loading and saving entirely and keeps code "500".
			if(StringUtils.isNotEmpty(sourcefid)) {
				
				QFilter qfs = new QFilter("jrx_sourcefid", "=", sourcefid);
				DynamicObject jrx_investproject = BusinessDataServiceHelper.loadSingle("jrx_investproject", qfs.toArray());
				
				if(jrx_investproject != null) {
					
					DynamicObjectCollection jrx_yearlybudget = jrx_investproject.getDynamicObjectCollection("jrx_yearlybudget");
					
					for (DynamicObject jrx_ya : jrx_yearlybudget) {
						String jrx_year = jrx_ya.get("jrx_year").toString();
						// A null stored year, or one whose text is shorter than four characters,
						// throws here and falls through to the catch block.
						String str = jrx_year.substring(0, 4);
						
						if(StringUtils.isNotEmpty(str)) {
							hashMap.put(str,jrx_ya);
						}
						
					}
					
					// A null entry list throws here and is reported as 500 without saving
					// anything.
					for (InvestProjectYearlyBudGetEntry ErY : InvestProjectYearlyBudGetEntry) {
						// java.util.Date.getYear counts from 1900, so a date in 2024 gives 124 and
						// the key becomes "2024". A null year throws here.
						String str = Integer.toString(ErY.getYear().getYear() + 1900);
						if(hashMap.containsKey(str)) {
							DynamicObject jrx_ya = hashMap.get(str);
							jrx_ya.set("jrx_year", ErY.getYear());
							jrx_ya.set("jrx_budget", ErY.getBudget());
							jrx_ya.set("jrx_expenditure", ErY.getExpenditure());
							jrx_ya.set("jrx_ratio", ErY.getRatio());
							jrx_ya.set("jrx_quarter1", ErY.getQuarter1());
							jrx_ya.set("jrx_quarter2", ErY.getQuarter2());
							jrx_ya.set("jrx_quarter3", ErY.getQuarter3());
							jrx_ya.set("jrx_quarter4", ErY.getQuarter4());
							
						}else {
							DynamicObject jrx_ya = jrx_yearlybudget.addNew();
							jrx_ya.set("jrx_year", ErY.getYear());
							jrx_ya.set("jrx_budget", ErY.getBudget());
							jrx_ya.set("jrx_expenditure", ErY.getExpenditure());
							jrx_ya.set("jrx_ratio", ErY.getRatio());
							jrx_ya.set("jrx_quarter1", ErY.getQuarter1());
							jrx_ya.set("jrx_quarter2", ErY.getQuarter2());
							jrx_ya.set("jrx_quarter3", ErY.getQuarter3());
							jrx_ya.set("jrx_quarter4", ErY.getQuarter4());
							
							// Registering the new row lets a later entry for the same year update
							// it instead of adding a second row, so the last duplicate in the
							// request wins.
							hashMap.put(str, jrx_ya);
						}
					}
					
				}
				
				hashMap.clear();
				// The save runs once for the whole project, after all entries are merged. If it
				// throws, code 200 is never set.
				if(jrx_investproject != null) {
					SaveServiceHelper.save(new DynamicObject[] {jrx_investproject});
					ret.put("code", "200");
					ret.put("desc", "接收成功");
				}
			}
			
			
		} catch (Exception e) {
			// Writes the failure values again and logs the stack trace for any exception thrown in
			// the steps above.
			ret.put("code", "500");
			ret.put("desc", "接收失败");
			logger.error(e.getMessage(), e);
		}
		return CustomApiResult.success(ret);
	}

}
