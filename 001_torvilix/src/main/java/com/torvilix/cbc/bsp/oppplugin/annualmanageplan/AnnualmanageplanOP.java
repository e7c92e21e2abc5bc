/*
 * On save and submit, normalizes each record's budget year by formatting it with the shared date
 * pattern from CBDUtils and parsing the text back. This drops any part of the date that the
 * pattern does not carry. It also makes the year, company and version fields available to the
 * operation.
 */
package com.torvilix.cbc.bsp.oppplugin.annualmanageplan;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class AnnualmanageplanOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = this.getOperateKey();
				SimpleDateFormat sddate = CBDUtils.sDate;
				// 如果操作 为 保存
				if(key.equals("save")) {
					
				}
				// 如果操作 为 提交
				if(key.equals("submit")) {
					
				}
			}
		});
		
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		// SimpleDateFormat is not thread-safe, so a private clone is used rather than the shared
		// instance.
		SimpleDateFormat sddate = (SimpleDateFormat) CBDUtils.sDate.clone();
		//如果是保存或提交
		if (key.equals("save") || key.equals("submit")) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject dynamicObject : dataEntities) {
				Date date = dynamicObject.getDate("jrx_year");
				String format = sddate.format(date);
				try {
					// Parses text that this formatter has just produced; if parsing fails, the
					// stack trace is printed and the year keeps its old value.
					Date parse = sddate.parse(format);
					dynamicObject.set("jrx_year", parse);
				}catch(ParseException pex) {
					pex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// 预算年份
		fieldKeys.add("jrx_year");
		// 核算公司
		fieldKeys.add("org");
		// 版本
		fieldKeys.add("jrx_version");
	}
}
