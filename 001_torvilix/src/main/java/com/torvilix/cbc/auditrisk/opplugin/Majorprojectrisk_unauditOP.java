/*
 * After an unaudit operation, blanks jrx_applyopinions on every affected bill, so the opinion text
 * that approval steps append to starts empty again.
 */
package com.torvilix.cbc.auditrisk.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*重大项目风险和应对措施表--反审核操作插件
1、反审核时清空审核意见（jrx_applyopinions字段内容）*/
public class Majorprojectrisk_unauditOP extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		String key = e.getOperationKey();
		if("unaudit".equals(key)) {
			DynamicObject[] objs = e.getDataEntities();
			List<Long> pkList = new ArrayList<Long>();
			for (int n = 0; n < objs.length; n++) {
				
				pkList.add(objs[n].getLong("id"));
			}
			// The entity type is taken from the first entity, so all selected bills are reloaded
			// in full by id as that type before the field is cleared and saved.
			DynamicObjectType types = EntityMetadataCache.getDataEntityType(objs[0].getDynamicObjectType().getName());
			DynamicObject[] fullDatas = BusinessDataServiceHelper.load(pkList.toArray(), types);
			
			for (DynamicObject item : fullDatas) {
				item.set("jrx_applyopinions", "");
			}
			SaveServiceHelper.save(fullDatas);
		}	
	}
}
