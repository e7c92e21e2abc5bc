/*
 * Operation plugin for the assessment bill's audit. A validator rejects bills that have no
 * assessed user. Before the audit transaction, each assessed user's bos_user record is marked
 * confirmed with the bill's auditdate and job status "B". All those user records are then saved in
 * one strict-validation batch. If that save reports any error, the collected messages cancel the
 * whole audit. onPreparePropertys makes sure the assessed-user field is loaded for both steps.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperateOptionConst;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 类描述：考核单据
 *
 */
public class AssessmentOp extends AbstractOperationServicePlugIn {

	/**
	 * Runs inside the audit after the validators. Null users are still skipped, so those bills add
	 * nothing to the batch.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();// 操作标识
		DynamicObject[] data = e.getDataEntities();// 单据数据包
		// 审核
		if ("audit".equals(key)) {
			List<DynamicObject> newbilllist = new ArrayList<>();
			for (int i = 0; i < data.length; i++) {
				DynamicObject assessment = data[i];
				DynamicObject beassesseduser = assessment.getDynamicObject("jrx_beassesseduser");// 被考核人
				if (beassesseduser != null) {
					String userid = beassesseduser.getString("id");
					// 加载被考核人的用户基本信息
					DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
					// The confirmation date is copied straight from the bill's auditdate field.
					userinfo.set("jrx_confirmationdate", assessment.get("auditdate"));// 设置 转正日期
					userinfo.set("jrx_jobstatus", "B");// 设置 员工状态 转正
					newbilllist.add(userinfo);
				}
			}
			if (!newbilllist.isEmpty()) {
				// Saved as one batch; strict validation saves none if any record fails. The returned
				// OperationResult supplies the validation errors collected below.
				OperateOption saveOption = OperateOption.create();
				saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
				OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user",
						newbilllist.toArray(new DynamicObject[0]), saveOption);
				// Every message from every validation result is appended, one per line, and blank
				// messages are ignored.
				List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
				String errMsg = "";
				for (ValidateResult validateResult : validateErrors) {
					// getErrorMessage() 获得校验错误消息 getAllErrorOrValidInfo()获得全部错误信息集合
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
						String message = operateErrorInfo.getMessage();
						if (message != null && message.length() > 0) {
							errMsg = errMsg + message + "\n";
						}
					}
				}
				// Falls back to the operation's overall message when the save failed without any
				// validation detail.
				if (errMsg.length() == 0 && !saveOperate.isSuccess()) {
					errMsg = saveOperate.getMessage() + "\n";
				}
				// Any error message cancels the whole audit.
				if (errMsg.length() > 0) {
					e.setCancelMessage("提交中止!生成用户基本信息失败!错误信息如下:" + errMsg);
					e.setCancel(true);// 中断操作,参数为真则中断
				}
			}
		}
	}

	/**
	 * Adds no behaviour; it only delegates to the base class.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// This check runs before beforeExecuteOperationTransaction. Each bill without an assessed
		// user gets its own error, which keeps that bill out of the audit.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = getOperateKey();
				// 审核
				if ("audit".equals(key)) {
					ExtendedDataEntity[] data = getDataEntities();
					for (int i = 0; i < data.length; i++) {
						ExtendedDataEntity extendedDataEntity = data[i];
						DynamicObject dataEntity = extendedDataEntity.getDataEntity();
						if (dataEntity.getDynamicObject("jrx_beassesseduser") == null) {
							addErrorMessage(extendedDataEntity, "被考核人不能为空!");
						}
					}
				}
			}
		});
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The field is added before calling super so the bill is loaded with the assessed user,
		// which both the validator and the audit handler read.
		List<String> list = e.getFieldKeys();
		list.add("jrx_beassesseduser");// 被考核人
		super.onPreparePropertys(e);
	}

}
