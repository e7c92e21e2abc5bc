/*
 * Abolishes referenced documents when a management-system change bill is audited. At the end of
 * the audit transaction it walks the multi-select list of original files. It loads each referenced
 * document bill, sets its status to B and copies this bill's publication time and number into its
 * abolish date and abolish number, then saves it. onPreparePropertys loads the fields this needs.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * 类名：管理体系更改申报与签字
 * 功能简述：审核时将原名称中引用的文件置为已废止，并带出发布时间和发布文号作为废止日期和废止文号
 * */
public class ManagementsignatureOpPlugin extends AbstractOperationServicePlugIn {

	@Override	
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);		
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		// Only audit triggers the write-back.
		if("audit".equals(key)) {
			for(DynamicObject data:datas) {
				//获取分录
				DynamicObjectCollection jrx_originalfilename = data.getDynamicObjectCollection("jrx_originalfilename");	
				for(DynamicObject originalfilename:jrx_originalfilename) {
					// Each multi-select row holds the referenced document in fbasedataid; empty
					// rows are skipped.
					DynamicObject jrx_message = originalfilename.getDynamicObject("fbasedataid");
					if(jrx_message != null) {
						// The document is loaded fresh by id, so only the three fields set below
						// change before saving.
						DynamicObject message = BusinessDataServiceHelper.loadSingle(jrx_message.getLong("id"),"jrx_message");
						message.set("billstatus", "B");
						message.set("jrx_abolishdate", data.get("jrx_publicationtime"));
						message.set("jrx_abolishmark", data.get("jrx_publicationnumber"));
						// Each document is saved on its own, once per referenced row.
						SaveServiceHelper.save(new DynamicObject[] {message});			
					}
				}
			}			
		}		
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys=e.getFieldKeys();		
		// The multi-select field and both publication fields must be loaded for
		// endOperationTransaction to read them.
		fieldKeys.add("jrx_originalfilename");
		fieldKeys.add("jrx_publicationtime");
		fieldKeys.add("jrx_publicationnumber");
		fieldKeys.add("jrx_fileversion");
		fieldKeys.add("jrx_effectivedate");
	}

	
}
