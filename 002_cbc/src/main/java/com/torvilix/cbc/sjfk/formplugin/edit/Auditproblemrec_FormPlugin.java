/*
 * Drives the audit problem record edit form. After binding, two custom show parameters decide
 * whether the responsible person and four troubleshooting fields are mandatory, with each flag set
 * on both the field control and its property. When the third-level class changes, its parent goes
 * into jrx_supclass, and a walk up the jrx_auditprobclass parent chain puts the root class into
 * jrx_topclass. Clearing the class clears both.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/*
 * 功能描述：审核问题记录插件
 * */
public class Auditproblemrec_FormPlugin extends AbstractFormPlugin {
	
	
	@Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	//运行选择
        String department = (String) this.getView().getFormShowParameter().getCustomParam("department");
        // Both switches run on every bind and set the flags to false explicitly when a parameter
        // is absent, so the result depends only on the current parameters.
        this.department(department);

        //排除选择
        String troubleshooter = (String) this.getView().getFormShowParameter().getCustomParam("troubleshooter");
        this.troubleshooter(troubleshooter);
    }
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	//获取可编辑控件标识
    	String key = e.getProperty().getName();
    	if("jrx_thirdclass".equals(key)) {
    		//选择三级分类后获取其上级分类及顶级分类
    		ChangeData[] changeSet = e.getChangeSet();
    		// Only the first change row is read. Its new value is the selected class object, or
    		// null when the field was cleared.
    		DynamicObject newData = (DynamicObject) changeSet[0].getNewValue();
    		if(newData != null) {
    			List<Object> idList = new ArrayList<Object>(); 
        		DynamicObject parentValue = newData.getDynamicObject("parent");
        		
        		// A class with a parent fills jrx_supclass directly, and that parent's ancestors
        		// are then found by loading each class by id.
        		if(parentValue != null) {
        			this.getModel().setValue("jrx_supclass",parentValue);
    			    // idList works as a queue that grows while it is walked: each loaded class
    			    // appends its own parent, and the loop stops once a class has no parent. For C
    			    // under B under A, idList becomes [B, A], and A, having no parent, is written
    			    // to jrx_topclass. If a load returns null, the list stops growing and
    			    // jrx_topclass keeps its old value.
    			    idList.add(parentValue.getPkValue());
    			    //逐级向上查找父类，获取顶级类放进一级分类里面。
    			    for(int i = 0; i<idList.size();i++) {
    			    	//获取父类信息对应的类型信息
    			    	DynamicObject parentData = BusinessDataServiceHelper.loadSingle(idList.get(i), "jrx_auditprobclass");
    			    	if(parentData != null) {
    			    		//获取该分类的父类
    			    		DynamicObject parent = parentData.getDynamicObject("parent");
    			    		if(parent!=null) {
    			    			//父类不为空就装入idList里面继续向上查找
    			    			idList.add(parent.getPkValue());
    			    		}else{
    			    			//父类为空就把当前对象值塞入 给topclass  然后查找结束
    			    			this.getModel().setValue("jrx_topclass",parentData);
    			    		}
    			    	}
    			    }
    			}else{
    				// A class with no parent, chosen as third class, is its own superior and top
    				// class.
    				this.getModel().setValue("jrx_supclass", newData);
    				this.getModel().setValue("jrx_topclass", newData);
    				
    			}
    		}else {
    			// Clearing the third class clears both derived fields, so neither keeps a value
    			// from the previous choice.
    			this.getModel().setValue("jrx_topclass", null);
    			this.getModel().setValue("jrx_supclass",null);
    			
    		}
    	}
    }
	
	/**
     * 运行
     * @param department 运行是否选择
     */
    private void department(String department){
        // 运行详情
        if (StringUtils.isNotEmpty(department) && "department".equals(department)) {
        	// The field is mandatory only when the parameter is exactly "department"; a null,
        	// empty or other value leaves it optional. The property cast assumes jrx_personliable
        	// is a base data field.
        	FieldEdit jrx_personliable = (FieldEdit) this.getView().getControl("jrx_personliable");
        	jrx_personliable.setMustInput(true);
            BasedataProp personliable = (BasedataProp) jrx_personliable.getProperty();
            personliable.setMustInput(true);
        } else {
        	FieldEdit jrx_personliable = (FieldEdit) this.getView().getControl("jrx_personliable");
        	jrx_personliable.setMustInput(false);
            BasedataProp personliable = (BasedataProp) jrx_personliable.getProperty();
            personliable.setMustInput(false);
        }
    }
    
    /**
     * 排除
     * @param troubleshooter 排除是否选择
     */
    private void troubleshooter(String troubleshooter){
        // 排除详情
        if (StringUtils.isNotEmpty(troubleshooter) && "troubleshooter".equals(troubleshooter)) {
        	// The four fields are jrx_expectendtime, a date property, and jrx_measures,
        	// jrx_completion and jrx_numberfile, text properties. The casts throw
        	// ClassCastException if a field's property type differs.
        	FieldEdit jrx_expectendtime = (FieldEdit) this.getView().getControl("jrx_expectendtime");
        	jrx_expectendtime.setMustInput(true);
            DateProp expectendtime = (DateProp) jrx_expectendtime.getProperty();
            expectendtime.setMustInput(true);
            
            FieldEdit jrx_measures = (FieldEdit) this.getView().getControl("jrx_measures");
            jrx_measures.setMustInput(true);
            TextProp measures = (TextProp) jrx_measures.getProperty();
            measures.setMustInput(true);
            
            FieldEdit jrx_completion = (FieldEdit) this.getView().getControl("jrx_completion");
            jrx_completion.setMustInput(true);
            TextProp completion = (TextProp) jrx_completion.getProperty();
            completion.setMustInput(true);
            
            FieldEdit jrx_numberfile = (FieldEdit) this.getView().getControl("jrx_numberfile");
            jrx_numberfile.setMustInput(true);
            TextProp numberfile = (TextProp) jrx_numberfile.getProperty();
            numberfile.setMustInput(true);
        } else {
        	// Any value other than exactly "troubleshooter" turns all four flags off, mirroring
        	// the true branch field for field.
        	FieldEdit jrx_expectendtime = (FieldEdit) this.getView().getControl("jrx_expectendtime");
        	jrx_expectendtime.setMustInput(false);
            DateProp expectendtime = (DateProp) jrx_expectendtime.getProperty();
            expectendtime.setMustInput(false);
            
            FieldEdit jrx_measures = (FieldEdit) this.getView().getControl("jrx_measures");
            jrx_measures.setMustInput(false);
            TextProp measures = (TextProp) jrx_measures.getProperty();
            measures.setMustInput(false);
            
            FieldEdit jrx_completion = (FieldEdit) this.getView().getControl("jrx_completion");
            jrx_completion.setMustInput(false);
            TextProp completion = (TextProp) jrx_completion.getProperty();
            completion.setMustInput(false);
            
            FieldEdit jrx_numberfile = (FieldEdit) this.getView().getControl("jrx_numberfile");
            jrx_numberfile.setMustInput(false);
            TextProp numberfile = (TextProp) jrx_numberfile.getProperty();
            numberfile.setMustInput(false);
        }
    }
	
}
