/*
 * Keeps a supplier change form's paired "…old"/"…new" fields in step with a chosen supplier and
 * marks the fields whose value was changed. getPageValueMap is the single table that links each
 * form field to a supplier property. getPageValueList turns that table into "field.property"
 * strings, with all old fields before all new ones. When the supplier field changes,
 * propertyChanged copies each listed property into both fields of its pair. afterBindData and
 * propertyChanged then compare each new field with its old twin as text, painting both red when
 * they differ; propertyChanged also clears the colour when they match again.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * @description 供应商信息变更单编辑插件
 *
 */
public class SupinfochangeEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, String> pageValueMap = getPageValueMap();
		Set<String> keySet = pageValueMap.keySet();
		for(String str : keySet) {
			// Takes the last three characters as the suffix; every key in the map ends in "old" or
			// "new", so only the new half of each pair passes the check below.
			String substr = str.substring(str.length()-3,str.length());
			if("new".equals(substr)) {
				// Builds the twin's name by swapping the suffix, e.g. "jrx_supnamenew" becomes
				// "jrx_supnameold".
				Object oldval = getModel().getValue(str.substring(0, str.length() - 3) + "old");
				Object newval = getModel().getValue(str);
				// Null becomes "" and both sides are compared as strings, so a null value and an
				// empty one count as unchanged.
				if(oldval == null) {
					oldval = "";
				}
				if(newval == null) {
					newval = "";
				}
				oldval = oldval.toString();
				newval = newval.toString();
				if(!newval.equals(oldval)) {
					Map<String, Object> ctrl = new HashMap<String, Object>();
					// The colour sits under the "fc" key, and the same map is applied to both
					// fields so the pair is highlighted together.
					ctrl.put("fc", "#fb2323");
					getView().updateControlMetadata(str, ctrl);
					getView().updateControlMetadata(str.substring(0, str.length() - 3) + "old", ctrl);
				}		
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		this.getPageCache();
		this.getView();
		
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			// The copy runs only when the supplier itself was changed; edits to the paired fields
			// skip it.
			if("jrx_supplierfield".equals(name)) {
				DynamicObject sup = (DynamicObject)getModel().getValue("jrx_supplierfield");
				if(sup != null) {
					getPageValueMap();
					List<String> pageValueList = getPageValueList();
					for(String string : pageValueList) {
						// The dot is escaped because split takes a regex, so "jrx_supnameold.name"
						// gives the field "jrx_supnameold" and the property "name".
						String[] split = string.split("\\.");
						// Old fields are written before new ones, so a new field's twin already
						// holds the supplier's value when the two are compared.
						this.getModel().setValue(split[0], sup.get(split[1]));
					}
				}
			}
			// Here name is the property that changed, which may also be one of the new fields
			// filled by the copy loop above.
			String substr = name.substring(name.length()-3,name.length());
			if("new".equals(substr)) {
				Object oldval = getModel().getValue(name.substring(0, name.length() - 3) + "old");
				Object newval = getModel().getValue(name);
				if(oldval == null) {
					oldval = "";
				}
				if(newval == null) {
					newval = "";
				}
				
				oldval = oldval.toString();
				newval = newval.toString();
				
				if(!newval.equals(oldval)) {
					Map<String, Object> ctrl = new HashMap<String, Object>();
					ctrl.put("fc", "#fb2323");
					getView().updateControlMetadata(name, ctrl);
					getView().updateControlMetadata(name.substring(0, name.length() - 3) + "old", ctrl);
				}else {
					Map<String, Object> ctrl = new HashMap<String, Object>();
					// Putting null under "fc" takes the highlight off both fields once the new
					// value matches the old one again.
					ctrl.put("fc", null);
					getView().updateControlMetadata(name, ctrl);
					getView().updateControlMetadata(name.substring(0, name.length() - 3) + "old", ctrl);
				}
			}
		}
	}
	
	//供应商字段时，动态赋值页面值list
	public List<String> getPageValueList(){
		// HashMap order is not defined, so two passes over the keys are needed to put every old
		// entry before every new one.
		List<String> list  = new ArrayList<String>();
		Map<String, String> pageValueMap = getPageValueMap();
		Set<String> keySet = pageValueMap.keySet();
		//先赋old值，后赋new值
		for(String item : keySet) {
			String substr = item.substring(item.length()-3,item.length());
			if("old".equals(substr)) {
				list.add(item + "." + pageValueMap.get(item));
			}
		}
		for(String item : keySet) {
			String substr = item.substring(item.length()-3,item.length());
			if("new".equals(substr)) {
				list.add(item + "." + pageValueMap.get(item));
			}
		}	
		return list;
	}
	
	//字符串map
	public Map<String, String> getPageValueMap(){
		// A new map is built on each call; the old and new fields of a pair always point to the
		// same supplier property.
		Map<String, String> map = new HashMap<String, String>();
		map.put("jrx_supnameold", "name");
		map.put("jrx_supnamenew", "name");
		map.put("jrx_supenableold", "enable");
		map.put("jrx_supenablenew", "enable");
		map.put("jrx_supcategoryold", "jrx_supcategory");
		map.put("jrx_supcategorynew", "jrx_supcategory");
		map.put("jrx_supenterpriseold", "jrx_supenterprise");
		map.put("jrx_supenterprisenew", "jrx_supenterprise");
		map.put("jrx_artificialpersonold", "artificialperson");
		map.put("jrx_artificialpersonnew", "artificialperson");
		map.put("jrx_societycreditcodeold", "societycreditcode");
		map.put("jrx_societycreditcodenew", "societycreditcode");
		map.put("jrx_regcapitalold", "regcapital");
		map.put("jrx_regcapitalnew", "regcapital");
		map.put("jrx_addressold", "bizpartner_address");
		map.put("jrx_addressnew", "bizpartner_address");
		map.put("jrx_linkmanold", "linkman");
		map.put("jrx_linkmannew", "linkman");
		map.put("jrx_phoneold", "bizpartner_phone");
		map.put("jrx_phonenew", "bizpartner_phone");
		map.put("jrx_urlold", "url");
		map.put("jrx_urlnew", "url");
		map.put("jrx_supplyofscopeold", "jrx_supplyofscopes");//供货范围
		map.put("jrx_supplyofscopenew", "jrx_supplyofscopes");
		map.put("jrx_basedatapropfiold", "jrx_thissupplyofscope");
		map.put("jrx_basedatapropfinew", "jrx_thissupplyofscope");
		//合作情况字段
		map.put("jrx_iscooperationold", "jrx_iscooperation");
		map.put("jrx_iscooperationnew", "jrx_iscooperation");
		//承接能力字段
		map.put("jrx_capabilityold", "jrx_capability");
		map.put("jrx_capabilitynew", "jrx_capability");
		
		return map;
	}

}
