/*
 * Prepares and constrains a form for abolishing regulations. On a new record it sets the applicant
 * to the current user, the applicant org to that user's main org and the phone from a bos_user
 * query. After binding, the custom "annul" show parameter decides whether the abolish date, mark
 * and result fields are mandatory. While editing, the phone follows the chosen applicant and
 * jrx_regimename is rebuilt from the selected jrx_messagenumber entries.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class AbolishFormplugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The user id arrives as a string; it is converted to Long for the org lookup but written
        // to the model as the string.
        String userID = RequestContext.get().getUserId();
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        this.getModel().setValue("jrx_applicant",userID);
        this.getModel().setValue("jrx_applicantorg", detpID);
        QFilter filter = new QFilter("id", "=", userID);
        // get(0) requires the query by id to return at least one row.
        DynamicObjectCollection queryOne = QueryServiceHelper.query("bos_user", "id,phone",filter.toArray());
        this.getModel().setValue("jrx_phone",queryOne.get(0).get("phone"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String annul = (String) this.getView().getFormShowParameter().getCustomParam("annul");
        // Only the exact value "annul" makes the fields required; a missing, empty or different
        // parameter takes the else branch and clears the requirement.
        if (!StringUtils.isEmpty(annul) && annul.equals("annul")) {
            DateEdit abolishdate = (DateEdit) this.getView().getControl("jrx_abolishdate");
            // The flag is set on both the control and its property; both branches touch the same
            // three fields and differ only in the value.
            abolishdate.setMustInput(true);
            DateProp data = (DateProp) abolishdate.getProperty();
            data.setMustInput(true);
            TextEdit abolishmark = (TextEdit) this.getView().getControl("jrx_abolishmark");
            abolishmark.setMustInput(true);
            TextProp mark = (TextProp) abolishmark.getProperty();
            mark.setMustInput(true);
            TextEdit abolishresult = (TextEdit) this.getView().getControl("jrx_abolishresult");
            abolishresult.setMustInput(true);
            TextProp result = (TextProp) abolishresult.getProperty();
            result.setMustInput(true);
        } else {
            DateEdit abolishdate = (DateEdit) this.getView().getControl("jrx_abolishdate");
            abolishdate.setMustInput(false);
            DateProp data = (DateProp) abolishdate.getProperty();
            data.setMustInput(false);
            TextEdit abolishmark = (TextEdit) this.getView().getControl("jrx_abolishmark");
            abolishmark.setMustInput(false);
            TextProp mark = (TextProp) abolishmark.getProperty();
            mark.setMustInput(false);
            TextEdit abolishresult = (TextEdit) this.getView().getControl("jrx_abolishresult");
            abolishresult.setMustInput(false);
            TextProp result = (TextProp) abolishresult.getProperty();
            result.setMustInput(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("jrx_applicant".equals(name)) {
            // The applicant value is the base data object, so its phone can be read directly.
            DynamicObject applicant = (DynamicObject) this.getModel().getValue("jrx_applicant");
            if (applicant != null) {
                this.getModel().setValue("jrx_phone",applicant.get("phone"));
            } else {
                // Clearing the applicant also clears the phone so a stale number is not kept.
                this.getModel().setValue("jrx_phone",null);
            }
        } else if ("jrx_messagenumber".equals(name)) {
            DynamicObjectCollection messagenumber = (DynamicObjectCollection) this.getModel().getValue("jrx_messagenumber");
            // Starting at null means that no selections store null rather than an empty string.
            String messname = null;
            for (DynamicObject mess : messagenumber) {
                // For example, two selections with regimes A and B give "A;B;", keeping the
                // trailing separator.
                messname = (messname == null ? "" : messname) + mess.getDynamicObject("fbasedataid").get("jrx_regime") + ";";
            }
            this.getModel().setValue("jrx_regimename",messname);
        }
    }
}
