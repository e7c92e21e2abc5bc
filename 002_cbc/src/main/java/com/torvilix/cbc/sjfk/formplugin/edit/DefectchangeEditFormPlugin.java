/*
 * Makes groups of fields on the defect change edit form mandatory according to three custom show
 * parameters read after binding. responsibility covers the responsible person, abarbeitung the
 * five change fields, and verify the conclusion and actual end time. Each group is checked on its
 * own, so any mix can apply, and each flag is set on both the control and its property. Flags are
 * only switched on here; a missing parameter leaves the field as the form defines it.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DefectchangeEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //运行详情
        String responsibility = (String) this.getView().getFormShowParameter().getCustomParam("responsibility");
        //变更详情
        String abarbeitung = (String) this.getView().getFormShowParameter().getCustomParam("abarbeitung");
        //验证详情
        String verify = (String) this.getView().getFormShowParameter().getCustomParam("verify");
        

        //运行详情
        if (!StringUtils.isEmpty(responsibility)) {
            // Any non-empty value enables the group. The value's content is not compared, unlike
            // the exact-match checks in the audit problem form.
            BasedataEdit personliable = (BasedataEdit) this.getView().getControl("jrx_personliable");
            personliable.setMustInput(true);
            BasedataProp person = (BasedataProp)personliable.getProperty();
            person.setMustInput(true);
        }
        //变更详情
        if (!StringUtils.isEmpty(abarbeitung)) {
            // The change group covers start time, estimated end time, the change type combo,
            // change opinions and defect reason. Each cast must match the field's edit and
            // property type.
            DateEdit changebegintime = (DateEdit) this.getView().getControl("jrx_changebegintime");
            changebegintime.setMustInput(true);
            DateProp changebegin = (DateProp)changebegintime.getProperty();
            changebegin.setMustInput(true);

            DateEdit estimateendtime = (DateEdit) this.getView().getControl("jrx_estimateendtime");
            estimateendtime.setMustInput(true);
            DateProp estimateend = (DateProp)estimateendtime.getProperty();
            estimateend.setMustInput(true);

            ComboEdit defecchangetype = (ComboEdit) this.getView().getControl("jrx_defecchangetype");
            defecchangetype.setMustInput(true);
            ComboProp defecchange = (ComboProp)defecchangetype.getProperty();
            defecchange.setMustInput(true);

            TextEdit changeopinions = (TextEdit) this.getView().getControl("jrx_changeopinions");
            changeopinions.setMustInput(true);
            TextProp changeo = (TextProp)changeopinions.getProperty();
            changeo.setMustInput(true);
            
            TextEdit defecreason = (TextEdit) this.getView().getControl("jrx_defecreason");
            defecreason.setMustInput(true);
            TextProp defecrea = (TextProp)defecreason.getProperty();
            defecrea.setMustInput(true);
        }
        //验证详情
        if (!StringUtils.isEmpty(verify)) {
            // The variable names are reused from the change group but here refer to
            // jrx_changeconclusion and jrx_actualendtime.
            TextEdit defecreason = (TextEdit) this.getView().getControl("jrx_changeconclusion");
            defecreason.setMustInput(true);
            TextProp defecrea = (TextProp)defecreason.getProperty();
            defecrea.setMustInput(true);

            DateEdit changebegintime = (DateEdit) this.getView().getControl("jrx_actualendtime");
            changebegintime.setMustInput(true);
            DateProp changebegin = (DateProp)changebegintime.getProperty();
            changebegin.setMustInput(true);
        }
    }

}
