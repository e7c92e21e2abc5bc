/*
 * Copies workflow approval history into the bill's approval entry when a bill is approved. At the
 * end of the approve transaction it clears the entry, reads every approval record group for the
 * bill and adds one row per record item that is not a submit step. It then saves all bills.
 * onPreparePropertys loads the entry and its fields so they can be rewritten.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * 类名 : 涉密人员 绩效考核-资格推荐
 */
public class ComrecommendOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				this.getOperateKey();
				getDataEntities();
			}
		});
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 单据
		DynamicObject[] entities = e.getDataEntities();
		// 操作
		String key = e.getOperationKey();
		// Entry rebuilding happens only for approve.
		if ("approve".equals(key)) {
			for (DynamicObject data : entities) {
				// 获取审批流信息
				DynamicObjectCollection entry = data.getDynamicObjectCollection("jrx_approvalentry");
				// Clears the existing rows so that approving again rebuilds the history instead of
				// adding duplicate rows.
				entry.removeAll(entry);
				// 根据单据id获取审批流记录
				List<IApprovalRecordGroup> record = WorkflowServiceHelper
						.getAllApprovalRecord(data.getPkValue().toString());

				for (IApprovalRecordGroup rec : record) {
					// 获取标准的时间模式
					SimpleDateFormat sdfdatetime = CBDUtils.sdfDateTime;
					// 获取审批流行
					List<IApprovalRecordItem> children = rec.getChildren();
					for (IApprovalRecordItem chi : children) {
						// Items whose message is the submit text are skipped, so only approval
						// actions become rows.
						if (!"提交".equals(chi.getMessage())) {
							DynamicObject addNew = entry.addNew();
							addNew.set("jrx_approvalopinions", chi.getMessage());
							addNew.set("jrx_approvenode", chi.getActivityName());
							try {
								// An empty time leaves the date blank. A time that fails to parse
								// only prints a stack trace, and the row is still kept without a
								// date.
								if (!StringUtils.isEmpty(chi.getTime())) {
									addNew.set("jrx_approvaldate", sdfdatetime.parse(chi.getTime()));
								}

							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							addNew.set("jrx_approvaluser", chi.getUserId());
							addNew.set("jrx_approvalresult", chi.getResult());
						}

					}

				}

			}
			// The new rows are written here in one save for all bills in the operation.
			SaveServiceHelper.save(entities);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Without these keys the entry and its fields would not be loaded, and the rows could not
		// be cleared or filled.
		List<String> fieldKeys = e.getFieldKeys();
		// 审批流信息
		fieldKeys.add("jrx_approvalentry");
		// 审批节点
		fieldKeys.add("jrx_approvenode");
		// 审批人
		fieldKeys.add("jrx_approvaluser");
		// 审批日期
		fieldKeys.add("jrx_approvaldate");
		// 审批结果
		fieldKeys.add("jrx_approvalresult");
		// 审批意见
		fieldKeys.add("jrx_approvalopinions");
	}

}
