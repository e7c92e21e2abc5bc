/*
 * Adds two behaviours to a list of jrx_purfindsourcebill records. Clicking one of three supplier
 * hyperlink columns reads that column's comma-separated supplier names for the clicked row. One
 * name opens the matching bd_supplier record in a modal view. Several names open a supplier list
 * filtered to those names, and its close callback, tagged "billListSelect", then opens the
 * supplier picked there. The "upatt" operation copies the files of three attachment entries on
 * each selected bill into the temp file cache, using structure and buildAttachmentDataFromEdit,
 * and registers them as temporary attachments on three attachment fields.
 */
package com.torvilix.cbc.purreq.formplugin.list;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 问价单列表
 **/
public class PurfindsourceListPlugin extends AbstractListPlugin {

	/**
	 * 超链接点击事件
	 * @param e
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {

		super.billListHyperLinkClick(e);
		String fieldName = e.getHyperLinkClickEvent().getFieldName();
		//点击竞标供应商进入弹框
		if("jrx_bidsupselect".equals(fieldName)|| "jrx_sparesupselect".equals(fieldName)||"jrx_pricesupselect".equals(fieldName)){
			// Cancels the default hyperlink handling, so only the supplier view opened below
			// appears for these three columns.
			e.setCancel(true);
			BillList billList = this.getView().getControl("billlistap");
			// 获取当前选中行
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			// 根据当前行主键查询单据中的供应商字段
			QFilter qf = new QFilter("", "=", currentSelectedRowInfo.getPrimaryKeyValue());
			// Reads only the clicked column from the clicked row's bill; that column holds
			// supplier names as text, not supplier references.
			DynamicObject purfindsource = QueryServiceHelper.queryOne("jrx_purfindsourcebill", fieldName,
					qf.toArray());
			if(purfindsource!=null){
				ListShowParameter showParameter = null;
				String purchasenum = purfindsource.getString(fieldName);
				if(purchasenum!=null){
					// The split decides the path: "S1" gives one element and a direct lookup,
					// while "S1,S2" gives two elements and a list to choose from.
					String[] split = purchasenum.split(",");
					if(split.length==1){
						QFilter qFilter = new QFilter("name", "=",split[0]);
						// Looks the supplier up by its name field, because the bill stores names
						// rather than supplier keys.
						DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "", qFilter.toArray());
						if (supplier!=null){
							BillShowParameter billShowParameter = new BillShowParameter();
							billShowParameter.setPkId(supplier.getPkValue());
							billShowParameter.setFormId("bd_supplier");
							billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
							billShowParameter.setStatus(OperationStatus.VIEW);
							this.getView().showForm(billShowParameter);
						}else {
							// No supplier has that name, so only a tip is shown and no form opens.
							this.getView().showTipNotification("");
						}
					} else if(split.length>1){
						showParameter = ShowFormHelper.createShowListForm("bd_supplier", false);
						// closedCallBack matches the "billListSelect" tag to open the supplier
						// picked from this list.
						showParameter.setCloseCallBack(new CloseCallBack(this, "billListSelect"));
						// Restricts the supplier list to the names produced by the split.
						QFilter qFilter = new QFilter("name", "",split);
						showParameter.getListFilterParameter().setFilter(qFilter);
						getView().showForm(showParameter);
					}
				}
			}
		}
	}
	/**
	 * 关闭弹窗回调
	 * @param e
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();

		// Only callbacks from the supplier list opened above are handled; closing that list
		// without a selection returns null and opens nothing.
		if ("billListSelect".equals(actionId)&&returnData!=null) {
			ListSelectedRowCollection li= (ListSelectedRowCollection) returnData;
			// Only the first selected supplier is opened, even when several rows were picked.
			Object id = li.getPrimaryKeyValues()[0];
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setPkId(id);
			billShowParameter.setFormId("bd_supplier");
			billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			billShowParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(billShowParameter);
		}
	}

	/**
	 * 操作后处理事件
	 * @param e
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		FormOperate source = (FormOperate)e.getSource();
		ListSelectedRowCollection listSelectedData = source.getListSelectedData();
		ListSelectedRow listFocusRow = source.getListFocusRow();

		// Each selected bill is reloaded with only its id, number and the three attachment
		// entries. Each entry that has rows is then copied into its own attachment field.
		if ("upatt".equals(operateKey)){
			for (ListSelectedRow listSelectedRow : listSelectedData) {
				QFilter qFilter = new QFilter("", "=", listSelectedRow.getPrimaryKeyValue());
				DynamicObject[] purfindsourcebill = BusinessDataServiceHelper.load("jrx_purfindsourcebill",
						"id,billno,jrx_atmodelbook,jrx_atitem,jrx_atscorenote", qFilter.toArray());
				for (DynamicObject pur : purfindsourcebill) {
					DynamicObjectCollection atmodelbook = pur.getDynamicObjectCollection("jrx_atmodelbook");
					if(atmodelbook.size()>0){
						// The pairing is fixed: jrx_atmodelbook goes to jrx_attspecification,
						// jrx_atitem goes to jrx_attmaterials, and jrx_atscorenote goes to
						// jrx_attrecord.
						Map<String, Object> structure = structure(atmodelbook, pur.getString(""),
								"jrx_attspecification");
						AttachmentServiceHelper.saveTempAttachments("jrx_purfindsourcebill", pur.get(""),
								"jrx_attspecification", structure);
					}
					DynamicObjectCollection atitem = pur.getDynamicObjectCollection("jrx_atitem");
					if(atitem.size()>0){
						Map<String, Object> structureItem = structure(atitem, pur.getString(""),
								"jrx_attmaterials");
						AttachmentServiceHelper.saveTempAttachments("jrx_purfindsourcebill", pur.get(""),
								"jrx_attmaterials", structureItem);
					}
					DynamicObjectCollection atscorenote = pur.getDynamicObjectCollection("jrx_atscorenote");
					if(atscorenote.size()>0){
						Map<String, Object> structureNote = structure(atscorenote, pur.getString(""),
								"jrx_attrecord");
						AttachmentServiceHelper.saveTempAttachments("jrx_purfindsourcebill", pur.get(""),
								"jrx_attrecord", structureNote);
					}

				}
			}
		}
	}

	/**
	 * 附件组装
	 * @param sourceAttachCol
	 * @param id
	 * @param identification
	 * @return
	 */
	private Map<String,Object> structure(DynamicObjectCollection sourceAttachCol,String id,String identification){
		// Wraps the list under the target field key, for example {"jrx_attmaterials": [file1,
		// file2]}, which is the shape passed to saveTempAttachments.
		Map<String,Object> attachemnts=new HashMap<String,Object>();
		List<Map<String,Object>> attachmentData = buildAttachmentDataFromEdit(sourceAttachCol,id);
		//附件字段标识
		attachemnts.put(identification, attachmentData);
		return attachemnts;

	}

	/**
	 * Builds one upload map per attachment row. It reads the file behind each row's fbasedataid
	 * attachment and exposes it again through a temp cache URL.
	 */
	private List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection sourceAttachCol,String id) {
		List<Map<String, Object>> attachDataList = new ArrayList<>();
		//容器
		sourceAttachCol.forEach(attach->{

			//从附件附件表获取附件实体数据
			DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
			Map<String, Object> attachMap = new HashMap<>();
			attachMap.put("description", attachObj.getString("description"));
			attachMap.put("type", attachObj.getString("type"));
			//读取附件并存入临时文件缓存
			InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachObj.getString("url"));
			// Copies the stored file into the temp file cache with a lifetime argument of 2 * 60 *
			// 60 = 7200. The returned URL replaces the original location in the map.
			String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream), 2 * 60 * 60);
			attachMap.put("url", saveUrl);
			attachMap.put("uid", getUid());
			attachMap.put("name", attachObj.getString("name"));
			attachMap.put("size", attachObj.get("size"));
			attachMap.put("fattachmentpanel", "attachmentpanel");
			// entityNum is taken from this list view's entity id.
			attachMap.put("entityNum",this.getView().getEntityId());
			attachMap.put("", id);
			attachMap.put("lastModified", new Date().getTime());
			attachMap.put("status", "success");
			attachMap.put("client", null);
			attachDataList.add(attachMap);
		});
		return attachDataList;

	}
	/**
	 * Returns "rc-upload-" plus the current milliseconds, a dash and a whole number from 1 to 10.
	 * For example, Math.random() of 0.65 gives 1 + 6.5 = 7.5, which the int cast turns into 7.
	 */
	private StringBuffer getUid(){
		StringBuffer uid=new StringBuffer("rc-upload-");
		uid.append(new Date().getTime());
		uid.append("-");
		int index=(int) (1+Math.random()*10);
		uid.append(index);
		return uid;

	}
}
