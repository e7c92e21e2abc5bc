/*
 * After conversion into the major-decision bill, fills its department head. For each target bill
 * it loads every source application bill and looks up the managers of that bill's applying
 * organization. The field ends up holding the last manager returned. If no managers are found, the
 * field keeps whatever the conversion set.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class GreatdecisionConvertPlugIn extends AbstractConvertPlugIn{

	//类名：重大事项决策申报转化重大事项决策
	//功能简述：转化后单据的部门负责人默认带出申报部门的负责人
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet targetExtDataEntitySet =e.getTargetExtDataEntitySet();
		// Only target entities of the major-decision bill are handled.
		ExtendedDataEntity[] extendedDataEntities=targetExtDataEntitySet.FindByEntityKey("jrx_greatdecision");
		for(ExtendedDataEntity extendedDataEntity:extendedDataEntities) {
			DynamicObject dynamicEntity = extendedDataEntity.getDataEntity();
			// ConvertSource holds the source rows that produced this target bill; each row's id is
			// used to load the full application bill.
			List<DynamicObject> convertSource = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
			for(DynamicObject conver:convertSource) {
				DynamicObject jrxIssueplan = BusinessDataServiceHelper.loadSingle(conver.get("id"), "jrx_issueplan");
				List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(jrxIssueplan.getLong("jrx_applyfororg.id"));
				// Each manager is written to the same field in turn, so with several managers only
				// the last one stays.
				for(Long l:managersOfOrg) {
					dynamicEntity.set("jrx_departmenthead",l);
				}				
			}
		}
	}
	
}
