/*
 * On save and submit, normalizes each record's statistics period by formatting it with the
 * CBDUtils sdDate pattern and parsing the result back, so only the parts that the pattern carries
 * remain. The period field is declared so that it is loaded for the operation.
 */
package com.torvilix.cbc.bsp.oppplugin.financialexpress;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class FinancialexpressOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {			
			@Override
			public void validate() {
				String key = this.getOperateKey();
				if(key.equals("save") || key.equals("submit")) {
					ExtendedDataEntity[] dat = this.getDataEntities();
					for (ExtendedDataEntity en : dat) {

					}
				}
			}
		});
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		// Cloned because SimpleDateFormat keeps internal parsing state and is not safe to share
		// across threads.
		SimpleDateFormat sddate = (SimpleDateFormat) CBDUtils.sdDate.clone();
		//如果是保存或提交
		if (key.equals("save") || key.equals("submit")) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject dynamicObject : dataEntities) {
				Date date = dynamicObject.getDate("jrx_statisticsperiod");
				String format = sddate.format(date);
				try {
					// If the pattern held only year and month, a period on the 17th at 14:30 would
					// come back as the 1st at midnight.
					Date parse = sddate.parse(format);
					dynamicObject.set("jrx_statisticsperiod", parse);
				}catch(ParseException pex) {
					// On failure the period keeps its old value and the operation continues.
					pex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// 统计期间
		fieldKeys.add("jrx_statisticsperiod");
		
	}

	
}
