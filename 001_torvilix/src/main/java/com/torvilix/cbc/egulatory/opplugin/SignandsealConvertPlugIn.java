/*
 * Conversion plugin that, when jrx_compliancedemand bills are generated, copies each source
 * approval-entry row into the target's jrx_approvalentry. afterBuildQueryParemeter adds the five
 * entry fields to the source query. afterConvert then reads them from each target's converted
 * source rows, using the field-property map to find each field's name in those rows. The two link
 * hooks only call the base class.
 */
package com.torvilix.cbc.egulatory.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SignandsealConvertPlugIn extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // Maps "entity.field" keys to the property holding that field in the source rows, so
        // values are read by property name rather than by a fixed key.
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        //流程审批意见赋值到上报合规部审批单审批记录
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("jrx_compliancedemand");
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection approvalentry = dynamicEntity.getDynamicObjectCollection("jrx_approvalentry");
            // The source rows merged into this target bill; each row yields one new approval
            // entry.
            List<DynamicObject> convertSource = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            for(DynamicObject source : convertSource){
                DynamicObject addNew = approvalentry.addNew();
                addNew.set("jrx_approvenode", source.get(fldProperties.get("jrx_approvalentry.jrx_approvenode").getName()));
                // The source holds the user's key, so the full bos_user record is loaded to fill
                // the reference field.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(source.get(fldProperties.get("jrx_approvalentry.jrx_approvaluser").getName()),"bos_user");
                addNew.set("jrx_approvaluser", user);
                addNew.set("jrx_approvaldate", source.get(fldProperties.get("jrx_approvalentry.jrx_approvaldate").getName()));
                addNew.set("jrx_approvalresult", source.get(fldProperties.get("jrx_approvalentry.jrx_approvalresult").getName()));
                addNew.set("jrx_approvalopinions", source.get(fldProperties.get("jrx_approvalentry.jrx_approvalopinions").getName()));
            }
        }
}

    /**
     * Only calls the base implementation; linking behaves as by default.
     */
    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
        super.beforeCreateLink(e);
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Adds the source approval-entry fields to the conversion query, so afterConvert can read
        // them from ConvertSource.
        e.addSrcField("jrx_approvalentry.jrx_approvenode");
        e.addSrcField("jrx_approvalentry.jrx_approvaluser");
        e.addSrcField("jrx_approvalentry.jrx_approvaldate");
        e.addSrcField("jrx_approvalentry.jrx_approvalresult");
        e.addSrcField("jrx_approvalentry.jrx_approvalopinions");
    }
}
