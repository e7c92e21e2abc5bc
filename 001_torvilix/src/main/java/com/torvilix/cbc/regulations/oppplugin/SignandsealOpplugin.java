/*
 * After the create operation commits, copies each seal bill's fields into a jrx_message record
 * that has the same primary key. An existing message record is reused and updated; otherwise a new
 * one is made. All message records are saved in one save operation. Then each bill's
 * attachment-panel files are bound to the message record with that id. Before a delete runs, the
 * code reads each selected bill's jrx_alteration value. It finds the bill whose billno equals that
 * value and sets that bill's jrx_newest flag back to true. Attachment binding follows the save and
 * uses the same ids.
 */
package com.torvilix.cbc.regulations.oppplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 制度签章单：创建操作后生成对应的【消息处理】单并绑定附件；删除时恢复被变更单据的最新标识
 *
 */
public class SignandsealOpplugin extends AbstractOperationServicePlugIn {
	/**
	 * Runs after the operation's transaction. For any operation key other than create, only the
	 * reload below happens and nothing is written.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] entities = e.getDataEntities();
		// The entity type is read from index 0, so the data-entity array must hold at least one
		// bill, and all bills are taken to share that type.
		String entiyName = entities[0].getDataEntityType().getName();
		List<Object> idList = new ArrayList<Object>();
		for (int i = 0; i < entities.length; i++) {
			idList.add(entities[i].getPkValue());
		}
		// Reloads the bills by primary key so the fields copied below come from the stored bills.
		Map<Object, DynamicObject> investprojectMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), BusinessDataServiceHelper.newDynamicObject(entiyName).getDynamicObjectType());
		if (key.equals("create")) {
			List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>();
			// Message records are looked up with the bill ids because each message record carries
			// the id of the bill it mirrors. The nested loop below picks out the ones that already
			// exist.
			Map<Object, DynamicObject> projectinfoMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), BusinessDataServiceHelper.newDynamicObject("jrx_message").getDynamicObjectType());
			for (DynamicObject obj : investprojectMap.values()) {
				DynamicObject message = null;
				// 已存在同主键的消息单则复用
				for (DynamicObject projectinfoObj : projectinfoMap.values()) {
					// Keys are compared as strings, so a numeric key and a string key with the
					// same digits still match.
					if (projectinfoObj.getPkValue().toString().equals(obj.getPkValue().toString())) {
						message = projectinfoObj;
						break;
					}
				}
				if (message == null) {
					message = BusinessDataServiceHelper.newDynamicObject("jrx_message");
					// A new message record takes the bill's own id. That id links it to the
					// attachment binding below and to the reuse lookup on a later create.
					message.set("id", obj.getPkValue());
				}
				// Status is reset to A and createtime is set to now on reused records too, not
				// only on new ones.
				message.set("billstatus", "A");
				message.set("creator", obj.getDynamicObject("creator"));
				message.set("createtime", new Date());
				message.set("jrx_regime", obj.get("jrx_regime"));
				message.set("org", obj.getDynamicObject("org"));
				message.set("jrx_regimenumber", obj.get("jrx_regimenumber"));
				// Several target fields have different names from their sources. For example,
				// jrx_businesscode goes to jrx_businessnumber and jrx_applyfororg goes to
				// jrx_draft.
				message.set("jrx_businessnumber", obj.getDynamicObject("jrx_businesscode"));
				message.set("jrx_businessname", obj.get("jrx_businessname"));
				message.set("jrx_draft", obj.getDynamicObject("jrx_applyfororg"));
				message.set("jrx_regimeorder", obj.get("jrx_regimeoeder"));
				message.set("jrx_regimeedition", obj.get("jrx_regimeedition"));
				message.set("jrx_systemcode", obj.getDynamicObject("jrx_systemcode"));
				message.set("jrx_systemname", obj.get("jrx_systemname"));
				message.set("jrx_regimeetype", obj.get("jrx_regimetype"));
				message.set("jrx_referencenumber", obj.get("jrx_dispatch"));
				message.set("jrx_peoperty", obj.get("jrx_revise"));
				message.set("jrx_partynumber", obj.get("jrx_partycommittee"));
				message.set("jrx_officenumber", obj.get("jrx_office"));
				message.set("jrx_directornumber", obj.get("jrx_director"));
				// The bill number fills both jrx_examinenumber and jrx_abolishexamine.
				message.set("jrx_examinenumber", obj.get("billno"));
				message.set("jrx_abolishexamine", obj.get("billno"));
				dynamicObjectList.add(message);
			}
			// The save result is not inspected, so a failed save does not stop the attachment
			// binding that follows.
			OperationServiceHelper.executeOperate("save", "jrx_message", dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
			// Each bill gets its own try block. An error is printed and the loop goes on with the
			// next bill.
			for (int i = 0; i < entities.length; i++) {
				try {
					List<AttDto> attDtoList = new ArrayList<>();
					// Reads the files in the bill's attachmentpanel. Each entry's attPkId is
					// resolved to a stored resource path and its file size, which describe the
					// same file for the message record.
					List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_signandseal", entities[i].getPkValue(), "attachmentpanel");
					for (Map<String, Object> att : attachments) {
						Object attPkId = att.get("attPkId");
						AttachmentDto attachmentInfoByAttPk = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
						String resourcePath = attachmentInfoByAttPk.getResourcePath();
						AttDto attDto = new AttDto();
						attDto.setPath(resourcePath);
						attDto.setAttKey("attachmentpanel");
						attDto.setSize(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()));
						attDtoList.add(attDto);
					}
					// Binds to the message record whose id equals the bill id, under the same
					// attachmentpanel key.
					Map<String, Object> map = AttachmentServiceHelper.genBindingParam("jrx_message", entities[i].getPkValue().toString(), attDtoList);
					AttachmentServiceHelper.bindingAttachment(map);
				}catch (Exception ex){
					ex.printStackTrace();
				}

			}
		}

	}
	/**
	 * Runs before the delete transaction, while the bill being deleted can still be loaded to read
	 * its jrx_alteration value.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();

		if ("delete".equals(key)) {
			List<ExtendedDataEntity> rows = e.getSelectedRows();
			// Every selected row is read.
			for (ExtendedDataEntity row : rows) {
				Object billPkId = row.getBillPkId();
				// Loads the full bill. jrx_alteration holds the billno of the earlier bill that
				// this one altered.
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(billPkId, "jrx_signandseal");
				Object numberno = loadSingle.get("jrx_alteration");
				// A null or empty value means the bill altered nothing, so no flag is touched.
				if (numberno!=null&&!"".equals(numberno)) {
					QFilter filter = new QFilter("billno", "=", numberno);
					DynamicObject load = BusinessDataServiceHelper.loadSingle("jrx_signandseal", "jrx_newest", filter.toArray());
					// If no bill has that billno, nothing is updated. Only the jrx_newest field
					// was loaded, and only that field is written back.
					if (load != null) {
						load.set("jrx_newest", true);
						SaveServiceHelper.update(load);
					}
				}
			}
		}
	}

}
