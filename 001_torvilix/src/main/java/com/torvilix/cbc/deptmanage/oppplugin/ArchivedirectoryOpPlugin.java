/*
 * Guards and cleans up archive directory bills on delete. A validator first refuses deletion of
 * any bill whose jrx_pigeonhole rows are already referenced by a jrx_filetransfer bill. Then,
 * inside the transaction, each row's file number loses its first three characters, and the
 * remaining serial is recycled through the code rule of jrx_piecenumber so it can be issued again.
 * onPreparePropertys supplies the entry and field keys both steps read. The submit branch and the
 * other overridden hooks add no effect.
 */
package com.torvilix.cbc.deptmanage.oppplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 档案目录表操作插件
 */
public class ArchivedirectoryOpPlugin extends AbstractOperationServicePlugIn {

	// 添加校验
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// Only the delete key triggers the check; other operations pass through the
				// validator with no errors.
				String key = this.getOperateKey();
				ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
				// 删除前，校验是否生成档案交接登记表，若已生成则不允许删除
				if("delete".equals(key)) {
					for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
						DynamicObject dataEntity = extendedDataEntity.getDataEntity();
						DynamicObjectCollection pigeonhole = dataEntity.getDynamicObjectCollection("jrx_pigeonhole");
						// Row ids are read as strings and gathered per bill, so each bill is
						// checked against its own rows only.
						List<String> list = new ArrayList<>();
						for(DynamicObject pigeon : pigeonhole) {
							list.add(pigeon.getString("id"));
						}
						QFilter filter = new QFilter("jrx_fileent.jrx_archivedirectoryid", "in",list);
						// Matches transfer bills whose jrx_fileent rows point at any of these
						// directory ids; a single hit is enough.
						DynamicObjectCollection jrx_filetransfer = QueryServiceHelper.query("jrx_filetransfer", "id,billno", filter.toArray());
						if(jrx_filetransfer.size()>0) {
							// The error is tied to this bill alone, so other bills in the same
							// batch can still be deleted.
							this.addErrorMessage(extendedDataEntity, "已生成档案交接登记表，不允许删除！");
						}
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		/**
		 * 删除时，去掉档号前3位得到流水号并回收
		 */
		String key = e.getOperationKey();
		DynamicObject[] entities = e.getDataEntities();
		if("delete".equals(key)) {
			for(DynamicObject data : entities) {
				DynamicObjectCollection pigeonhole = data.getDynamicObjectCollection("jrx_pigeonhole");
				for(DynamicObject pig : pigeonhole) {
					String jrx_filenumber = pig.getString("jrx_filenumber");
					// Rows with an empty file number have nothing to recycle and are skipped.
					if(StringUtils.isNotEmpty(jrx_filenumber)) {
						// For a file number such as XYZ0001 this leaves 0001; a non-empty value
						// shorter than three characters makes substring throw
						// StringIndexOutOfBoundsException and stops the operation.
						jrx_filenumber = jrx_filenumber.substring(3);
						QFilter filter = new QFilter("number", "=", jrx_filenumber);
						// The serial is looked up as a jrx_piecenumber record by exact number; if
						// none exists, nothing is recycled.
						DynamicObject jrx_piecenumber = BusinessDataServiceHelper.loadSingle("jrx_piecenumber", "id,number", filter.toArray());
						if(jrx_piecenumber != null) {
							// Hands the stripped serial back to the code rule of jrx_piecenumber,
							// using the loaded record as the data entity.
							CodeRuleServiceHelper.recycleNumber("jrx_piecenumber", jrx_piecenumber, null, jrx_filenumber);
						}
					}
				}
			}
		}
		if("submit".equals(key)) {
			for (DynamicObject data : entities) {
				DynamicObjectCollection contractinfoent = data.getDynamicObjectCollection("jrx_pigeonhole");
				for (Iterator iterator = contractinfoent.iterator(); iterator.hasNext();) {
					DynamicObject object = (DynamicObject) iterator.next();
				}
			}
		}
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}
	

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);	
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_pigeonhole");
		fieldKeys.add("jrx_filenumber");
		fieldKeys.add("jrx_reference");
		fieldKeys.add("jrx_year");
		fieldKeys.add("jrx_ctimelimit");
		fieldKeys.add("jrx_piecenumber");
		// The row id is needed by the validator, which collects it for the transfer-bill query.
		fieldKeys.add("jrx_pigeonhole.id");
	}
}
