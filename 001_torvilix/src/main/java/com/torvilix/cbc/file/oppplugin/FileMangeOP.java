/*
 * Writes one log row to jrx_fileapplogbill for each file-management record being saved or deleted,
 * inside the operation's transaction. onPreparePropertys adds jrx_name and billno to the loaded
 * fields so that beginOperationTransaction can copy them into each log row. Each row records the
 * current user, the current time and a code in jrx_context that marks the operation as new, edited
 * or deleted.
 */
package com.torvilix.cbc.file.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文件管理单据 保存/删除增加文件管理列表日志
 */
public class FileMangeOP extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if (("save").equals(operationKey))
		{
			DynamicObject[] dyos = e.getDataEntities();
			for (DynamicObject dynamicObject : dyos) {
				DynamicObject fileapplogbill = BusinessDataServiceHelper.newDynamicObject("jrx_fileapplogbill");
				// The same user is loaded again for every entity, so all rows written in one call
				// name the same person.
				DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
				fileapplogbill.set("jrx_person", user);
				fileapplogbill.set("jrx_operationtime", new Date());
				// 已存在为修改，否则为新增
				if (QueryServiceHelper.exists("jrx_filemanage", dynamicObject.getPkValue())) {
					fileapplogbill.set("jrx_context","2");
				}
				else
				{
					fileapplogbill.set("jrx_context","1");
				}
				fileapplogbill.set("jrx_filename", dynamicObject.getString("jrx_name"));
				fileapplogbill.set("jrx_filenumber", dynamicObject.getString("billno"));
				// Each log row is saved in its own call, so there is one save per entity and not
				// one batch.
				SaveServiceHelper.save(new DynamicObject[] {fileapplogbill});
			}
		}
		if (("delete").equals(operationKey))
		{
			DynamicObject[] dyos = e.getDataEntities();
			for (DynamicObject dynamicObject : dyos) {
				DynamicObject fileapplogbill = BusinessDataServiceHelper.newDynamicObject("jrx_fileapplogbill");
				DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
				fileapplogbill.set("jrx_person", user);
				fileapplogbill.set("jrx_operationtime", new Date());
				// Deletes always get code 3, with no existence check.
				fileapplogbill.set("jrx_context","3");
				fileapplogbill.set("jrx_filename", dynamicObject.getString("jrx_name"));
				fileapplogbill.set("jrx_filenumber", dynamicObject.getString("billno"));
				SaveServiceHelper.save(new DynamicObject[] {fileapplogbill});
			}
		}
		
		
	}
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);
		// Without these keys, the getString calls on jrx_name and billno would read fields that
		// were never loaded into the data entities.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_name");
		fieldKeys.add("billno");
	}

}
