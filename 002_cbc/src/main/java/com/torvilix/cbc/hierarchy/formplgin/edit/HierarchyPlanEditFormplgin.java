/*
 * Fills a plan form from its responsible person and keeps a composed bill name in step with three
 * fields. On a new record, and whenever jrx_person changes, the person's bos_user record is loaded
 * to set jrx_phone and jrx_dept; both are cleared when no person is set. A systemtype parameter
 * passed by the opening form presets jrx_systemtype. Changing jrx_year, jrx_systemtype or jrx_type
 * rebuilds jrx_billname through createBillname.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class HierarchyPlanEditFormplgin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // jrx_person may already hold a default value on a new record, so phone and department are
        // filled here as well as on change.
        DynamicObject userid = (DynamicObject) model.getValue("jrx_person");
        if(userid != null){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The department is taken from the first row of the user's entryentity; a user without
            // such rows leaves it empty.
            model.setValue("jrx_phone", user.getString("phone"));
            model.setValue("jrx_dept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        }else{
            model.setValue("jrx_phone",null);
            model.setValue("jrx_dept",null);
        }

        // Only a non-empty systemtype parameter overrides the field; without it the field keeps
        // its default.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String systemtype = (String) parameter.getCustomParam("systemtype");
        if(!StringUtils.isEmpty(systemtype)){
            this.getModel().setValue("jrx_systemtype",systemtype);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if("jrx_person".equals(key)){
            DynamicObject userid = (DynamicObject) model.getValue("jrx_person");
            if(userid != null){
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                model.setValue("jrx_phone", user.getString("phone"));
                model.setValue("jrx_dept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }else{
                model.setValue("jrx_phone",null);
                model.setValue("jrx_dept",null);
            }
        }

        // A change to any of these three fields rebuilds the name, and createBillname clears it if
        // one of them is empty.
        if("jrx_year".equals(key)||"jrx_systemtype".equals(key)||"jrx_type".equals(key)){
            this.createBillname();
        }
    }

    /**
     * Builds the name from the formatted year, then a suffix for systemtype A or B, then a suffix
     * for type 1 or 2; any other code adds nothing. For example, systemtype "B" with type "1"
     * gives the formatted year followed by -体系管理-部门目标.
     */
    private void createBillname(){
        Date year = (Date) this.getModel().getValue("jrx_year");
        Object systemtype  = this.getModel().getValue("jrx_systemtype");
        Object type  = this.getModel().getValue("jrx_type");
        if(year != null && !ObjectUtils.isEmpty(systemtype)&& !ObjectUtils.isEmpty(type)){
            String billname = null;
            // The shared formatter is cloned because SimpleDateFormat keeps mutable state and
            // cannot be shared safely between threads.
            SimpleDateFormat sdate = (SimpleDateFormat) CBDUtils.sDate.clone();
            billname = sdate.format(year);
            if("A".equals(systemtype)){
                billname += "-合规管理";
            }else if("B".equals(systemtype)){
                billname += "-体系管理";
            }

            if("1".equals(type)){
                billname += "-部门目标";
            }else if("2".equals(type)){
                billname += "-公司目标";
            }
            this.getModel().setValue("jrx_billname",billname);
        }else{
            // If any of the three inputs is missing, the name is cleared so that it never goes
            // stale.
            this.getModel().setValue("jrx_billname",null);
        }
    }
}
