/*
 * Edits an issue plan bill. New bills get default values: the applying organisation comes from the
 * applicant's first entry row, and several year fields get a formatted date with "-01-01"
 * appended. After data binding and on every change of jrx_examine, the compliance demand field is
 * made required or optional. Changes to jrx_dshnext are checked one character at a time against a
 * fixed list, and an invalid value is cleared with a tip.
 */
package com.torvilix.cbc.corporate.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.StringUtils;

/**
 * 发证计划表单插件
 */
public class IssueplanEditFormPlugin extends AbstractBillPlugIn {
	
	  @Override
    public void afterCreateNewData(EventObject e) {
        // Base defaults are applied first, so the applicant read below is already set.
        super.afterCreateNewData(e);

        //根据申请人默认申请组织
        DynamicObject applicant = (DynamicObject) this.getModel().getValue("jrx_applicant");
        if (applicant != null){
            // Only the first entry row is used, and nothing is set when the applicant has no rows.
            DynamicObjectCollection entryentity = applicant.getDynamicObjectCollection("entryentity");
            if (entryentity.size()>0){
                this.getModel().setValue("jrx_applyfororg", entryentity.get(0).get(""));
            }
        }

        //当前日期的年份 年份-01-01
        this.getModel().setValue("jrx_dwyear",CBDUtils.sDate.format(new Date())+"-01-01");
        this.getModel().setValue("",CBDUtils.sDate.format(new Date())+"-01-01");
        this.getModel().setValue("jrx_dshyear",CBDUtils.sDate.format(new Date())+"-01-01");

    }
	
	
    @Override
    public void afterBindData(EventObject e) {
        // Running this on bind applies the required-field rule to bills that are opened, not only
        // to new ones.
        super.afterBindData(e);

        //根据审核字段设置合规需求是否必录
        examine();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        //根据审核字段设置合规需求是否必录
        if ("jrx_examine".equals(name)) {
            // Re-evaluated on every change, so the required flag always follows the current
            // examine value.
            examine();
        }

        //校验董事会编号只含中文数字
        if ("jrx_dshnext".equals(name)){
            Chinesenumerals(name);
        }

    }


    //校验字段的每个字符都在中文数字列表中，否则清空并提示
    private void Chinesenumerals(String field) {
        String[] chinese={"","","","","",
                "","","","","",""};

        String value = (String) getModel().getValue(field);

        if (StringUtils.isNotEmpty(value)){

            // Splitting on the empty string yields one string per character, so "abc" becomes
            // "a","b","c".
            String[] split = value.split("");

            for (String s:split){

                List<String> asList = Arrays.asList(chinese);
                // The first character not in the list clears the field and returns, so only one
                // tip is shown. If clearing the field triggers this check again, isNotEmpty skips
                // the now-empty value.
                if (!asList.contains(s)){
                    this.getModel().setValue(field,"");
                    this.getView().showTipNotification("董事会编号填写错误！");
                    return;
                }

            }
        }
    }

    //根据审核字段设置合规需求是否必录
    private void examine() {
        Object jrx_examine = this.getModel().getValue("jrx_examine");
        if ("".equals(jrx_examine)){
            FieldEdit compliancedemand = (FieldEdit) this.getView().getControl("jrx_compliancedemand");
            // Both the control and its property are flagged, so the on-screen marker and the
            // model's required setting agree.
            compliancedemand.setMustInput(true);
            BasedataProp comp = (BasedataProp) compliancedemand.getProperty();
            comp.setMustInput(true);
        } else {
            FieldEdit compliancedemand = (FieldEdit) this.getView().getControl("jrx_compliancedemand");
            compliancedemand.setMustInput(false);
            BasedataProp comp = (BasedataProp) compliancedemand.getProperty();
            comp.setMustInput(false);
        }
    }


}
