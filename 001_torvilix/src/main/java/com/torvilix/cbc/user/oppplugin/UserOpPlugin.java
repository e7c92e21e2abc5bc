/*
 * Operation plugin on the user entity that drives employment status and position changes. A
 * validator added in onAddValidators flags confirming a user whose jrx_jobstatus is already B, or
 * dismissing one already at C. After the transaction commits, the employee and dimission
 * operations set the status to B and C and save, and the position operation copies jrx_position
 * and jrx_superior onto the first row of entryentity. onPreparePropertys loads every field these
 * steps read or write.
 */
package com.torvilix.cbc.user.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class UserOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 增加员工状态的校验器
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = getOperateKey();
				ExtendedDataEntity[] entities = getDataEntities();
				// The validator checks the operation key itself, so operations other than employee
				// and dimission pass through it with no message.
				if ("employee".equals(key)) {
					// 员工确认按钮操作
					for (ExtendedDataEntity ex : entities) {
						DynamicObject data = ex.getDataEntity();
						if ("B".equals(data.get("jrx_jobstatus"))) {
							// The message names the entity by its job number so the user can see
							// which selected record was flagged.
							this.addMessage(ex, "工号："+data.getString("number") + "员工已是正式员工！");
						}
					}
				} else if ("dimission".equals(key)) {
					// 员工离职按钮操作
					for (ExtendedDataEntity ex : entities) {
						DynamicObject data = ex.getDataEntity();
						if ("C".equals(data.get("jrx_jobstatus"))) {
							this.addMessage(ex, "工号："+data.getString("number") + "员工已离职！");
						}
					}
				}


			}
		});
		super.onAddValidators(e);
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 先取出被操作的单据
		String key = e.getOperationKey();
		DynamicObject[] entities = e.getDataEntities();
		if ("employee".equals(key)) {
			//员工确认
			for(DynamicObject data : entities) {
				data.set("jrx_jobstatus", "B");
			}
			// The status is changed after the operation transaction, so it is written back by a
			// separate save.
			SaveServiceHelper.save(entities);
		}else if ("dimission".equals(key)) {
			//员工离职
			for(DynamicObject data : entities) {
				data.set("jrx_jobstatus", "C");
			}
			SaveServiceHelper.save(entities);
		}else if ("position".equals(key)) {
			//变更
			for(DynamicObject data : entities) {
				DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
				// Empty source fields are skipped so they do not blank out existing values; a user
				// with no entryentity rows is saved unchanged.
				if (!StringUtils.isEmpty(data.getString("jrx_position"))&& entryentity.size()>0){
					entryentity.get(0).set("position", data.get("jrx_position"));
				}
				if (!StringUtils.isEmpty(data.getString("jrx_superior"))&& entryentity.size()>0){
					entryentity.get(0).set("superior", data.get("jrx_superior"));
				}
			}
			SaveServiceHelper.save(entities);
		}


	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_jobstatus");
		fieldKeys.add("number");
		fieldKeys.add("jrx_position");
		fieldKeys.add("jrx_superior");
		// entryentity and its position and superior fields must be loaded for the position branch
		// to read and update the first row.
		fieldKeys.add("entryentity");
		fieldKeys.add("position");
		fieldKeys.add("superior");
	}
}
