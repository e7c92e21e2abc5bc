/*
 * Blocks save and submit of a record whose unified social credit code already belongs to a
 * supplier, a customer or another record of the same entity. The validator added in
 * onAddValidators checks each record in the batch and adds an error for it. onPreparePropertys
 * adds the credit code field to the loaded fields so the validator can read it.
 */
package com.torvilix.cbc.contract.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OtherunitsOpPlugin  extends AbstractOperationServicePlugIn{
	
	

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = this.getOperateKey();
				// Any other operation key bound to this plugin passes without checks.
				if (key.equals("save")||key.equals("submit") ) {
					//获取当前操作的表单
					ExtendedDataEntity[] dat = this.getDataEntities();
					for (ExtendedDataEntity da : dat) {
						DynamicObject dataEntity = da.getDataEntity();
						QFilter filter=new QFilter("societycreditcode", "=", dataEntity.get("jrx_societycreditcode"));
						DynamicObject load=QueryServiceHelper.queryOne("bd_supplier", "id", filter.toArray());
						DynamicObject load1=QueryServiceHelper.queryOne("bd_customer", "id", filter.toArray());
						// A credit code already used by any supplier or customer rejects this
						// record and moves on to the next record in the batch.
						if(load!=null||load1!=null) {
							this.addErrorMessage(da, "客户或供应商存在 "+ dataEntity.get("jrx_societycreditcode")+"统一社会信用代码");
							continue;
						}
						QFilter filter1=new QFilter("jrx_societycreditcode", "=", dataEntity.get("jrx_societycreditcode"));
						// Leaving out the record's own ID lets an existing record be saved again
						// without matching itself. Only one conflicting record is fetched, so the
						// message names a single number.
						filter1.and("id", "!=", dataEntity.getPkValue());
						DynamicObject load2=QueryServiceHelper.queryOne("jrx_otherunits", "id,number", filter1.toArray());
						if(load2!=null) {
							this.addErrorMessage(da, "与编号 "+load2.get("number")+"统一社会信用代码相同");
							
						}
						
					}
				}
			}

		});
	}
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		
		// Without this key the credit code would not be among the loaded fields the validator
		// reads through getDataEntities.
		fieldKeys.add("jrx_societycreditcode");
		

	}
	
}
