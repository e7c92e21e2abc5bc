/*
 * Runs the research project list's unaudit guard and its cancellation flow. beforeDoOperation
 * stops unaudit when the project number is referenced by a bidding record, a contract, or a
 * research project change, or when a WBS task for it has a status other than the accepted one.
 * After a successful cancellation operation, afterDoOperation opens a modal reason form whose
 * close, on "confirm", makes closedCallBack run cancellation once per distinct selected row.
 * cancellation checks the workflow node and bill status, writes an approval entry with the chosen
 * reason and saves. The workflow for that key is then abandoned.
 */
package com.torvilix.cbc.project.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

//科技研究项目列表：注销操作
public class ResearchProjectListFormplugin extends AbstractListPlugin {

	/**
	 * 反审核前校验是否存在招标、合同、研发变更单及WBS填报
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String key = source.getOperateKey();
		if("unaudit".equals(key)) {
			// Only the focused row is checked, even when several rows are selected.
			ListSelectedRow listFocusRow = source.getListFocusRow();
			Object billNo = listFocusRow.getBillNo();
			QFilter appfilter = new QFilter("billno", "=", billNo);
			DynamicObject approval = BusinessDataServiceHelper.loadSingle("jrx_researchproject", "jrx_prono",
					appfilter.toArray());
			// The project number comes from jrx_prono of the research project found by bill
			// number.
			Object projectno = approval.get("jrx_prono");
			// Without a project number, unaudit goes ahead with no dependency checks.
			if (projectno!=null) {
				//判断招标和有效合同、研发变更单
				QFilter bidfilter = new QFilter("jrx_project", "=", projectno);
				DynamicObject bid = BusinessDataServiceHelper.loadSingle("jrx_bidding", "jrx_project",
						bidfilter.toArray());
				QFilter contfilter = new QFilter("jrx_projectno", "=", projectno);
				DynamicObject cont = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "jrx_projectno",
						contfilter.toArray());
				QFilter resfilter = new QFilter("jrx_projectinfo.number", "=", projectno);
				DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_researchprojectchange", "id,jrx_projectinfo", resfilter.toArray());
				//判断WBS的填报
				QFilter wbs = new QFilter("jrx_projectno.number",  "=", projectno);
				DynamicObjectCollection query = QueryServiceHelper.query("", "jrx_projectno,jrx_taskstatus", wbs.toArray());
				
				// The code treats null from each lookup as no matching record, and only when none
				// exist does it inspect WBS tasks.
				if(bid==null&&cont==null&&queryOne==null) {
					if (query.size()>0) {
						for (DynamicObject dynamicObject : query) {
							if (!dynamicObject.get("jrx_taskstatus").equals("")) {
								//弹出提示，不能删除
								this.getView().showErrorNotification(projectno+"");
								// With no return, the loop goes on, so every WBS row with a
								// differing status shows its own notification.
								e.setCancel(true);
							}
						}
					}
				}else {
					//弹出提示，不能删除
					this.getView().showErrorNotification("");
					e.setCancel(true);
					return ;
				}
			}
		}
	}
	/*
	 * 注销操作成功后打开注销原因窗口
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// The reason form opens only when the cancellation operation reported success.
		if ("cancellation".equals(key) && e.getOperationResult().isSuccess()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("jrx_cancellation");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack callBack = new CloseCallBack(this, "cancell");
			showParameter.setCloseCallBack(callBack);
			this.getView().showForm(showParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("cancell".equals(actionId)) {
			// The selection is read from the billlistap control when the form closes, not taken
			// from the event.
			BillList list = this.getControl("billlistap");
			// 获取选择行表数据
			ListSelectedRowCollection datas = list.getSelectedRows();
			// listid holds primary keys already handled, so a key seen twice is cancelled only
			// once.
			List<String> listid = new ArrayList<String>();
			// 获取返回数据
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData != null) {
				Object result = returnData.get("result");
				// Only a "confirm" result proceeds; any other result leaves records unchanged.
				if (result.equals("confirm")) {
					//验证是否能注销
					for (ListSelectedRow data : datas) {
						if (!listid.contains(data.getPrimaryKeyValue().toString())) {
							listid.add(data.getPrimaryKeyValue().toString());
							// The user's choice from the reason form is recorded as the approval
							// opinion.
							boolean cancellation = cancellation(data,returnData.get("choice").toString());
							if (cancellation) {
								// 提示
								this.getView().showSuccessNotification(data.getBillNo() + "");
								// The workflow is abandoned by business key only after
								// cancellation returned true.
								WorkflowServiceHelper.abandonByBusienssKey(data.getPrimaryKeyValue().toString());
							}
						}
					}
					getView().updateView();
				}
			}
		}
	}
	/*
	 * 判断是否注销
	 */
	private boolean cancellation(ListSelectedRow data,String choice) {
		// 获取当前选择行id
		String id = data.getPrimaryKeyValue().toString();
		boolean is = true;
		// Workflow status is fetched by the record id; a null list for that id is treated as
		// having no process and fails.
		Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[] { id });
		List<BizProcessStatus> bizProcessStatus2 = bizProcessStatus.get(id);
		if (bizProcessStatus2 != null) {
			// Only the first status entry's current node is checked against the required node
			// name.
			String currentNodeName = bizProcessStatus2.get(0).getCurrentNodeName();
			if ("".equals(currentNodeName)) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "jrx_researchproject");
				// A record already in the rejected bill status shows an error and returns false
				// without saving.
				if ("".equals(loadSingle.get("billstatus"))) {
					// 报错
					this.getView().showErrorNotification(data.getBillNo() + "");
					return false;
				}
				// The status change and a new approval entry with current user, current date,
				// result and reason are saved together.
				loadSingle.set("billstatus", "");
				DynamicObjectCollection ent = loadSingle.getDynamicObjectCollection("jrx_approvalentry");
				DynamicObject addNew = ent.addNew();
				addNew.set("jrx_approvaluser", RequestContext.get().getCurrUserId());
				addNew.set("jrx_approvaldate", new Date());
				addNew.set("jrx_approvalresult", "");
				addNew.set("jrx_approvalopinions", choice);
				SaveServiceHelper.save(new DynamicObject[] { loadSingle });
			} else {
				// 报错
				this.getView().showErrorNotification(data.getBillNo() + "");
				is = false;
			}
		} else {
			// 报错
			this.getView().showErrorNotification(data.getBillNo() + "");
			is = false;
		}
		return is;
	}

}
