/*
 * Conversion plugin that fills each jrx_materialcontract produced by a bill conversion from its
 * jrx_capproval sources. Each source is reloaded by the id in the conversion link. A usable
 * creation time becomes the examine time and sets status to A. A manager of the source's
 * organization becomes department head.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class MaterialcontractConvertPlugIn extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        final ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("jrx_materialcontract");
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicEntity = extendedDataEntity.getDataEntity();
            List<DynamicObject> convertSource = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            for (DynamicObject conver :convertSource){
                DynamicObject jrxIssueplan = BusinessDataServiceHelper.loadSingle(conver.get("id"), "jrx_capproval");
                Date handletime = jrxIssueplan.getDate("createtime");
                // A null or epoch-zero creation time leaves the examine time and status untouched.
                // Any other time sets both.
                if (handletime == null || handletime.getTime() == 0){
                }else {
                    dynamicEntity.set("jrx_examinetime", handletime);
                    dynamicEntity.set("status", "A");
                }
                List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(jrxIssueplan.getLong("org.id"));
                // Each manager id overwrites the previous one, so the last id in the list remains.
                // With several sources, the last source processed decides the department head, and
                // an empty manager list leaves it unchanged.
                for (Long l:managersOfOrg){
                    dynamicEntity.set("jrx_departmenthead", l);
                }
            }
        }

    }

}
