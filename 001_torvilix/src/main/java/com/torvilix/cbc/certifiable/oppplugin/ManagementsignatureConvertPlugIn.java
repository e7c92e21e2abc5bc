/*
 * After conversion into the management-system bill, lists attachment names in text fields. For
 * each source bill it reads three attachment panels and joins the file names of each panel into
 * one string. That string is written to the mapped text field on the target bill. attkey gives the
 * mapping from panel key to text field.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;

/*类名：管理体系更改申报转化更改申报与签字
 * 功能简述：管理体系更改申报转化更改申报与签字时将附件信息的内容填入对应的文本中
 * */
public class ManagementsignatureConvertPlugIn extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		e.getFldProperties();
		ExtendedDataEntitySet targetExtDataEntitySet=e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] extendedDataEntities=targetExtDataEntitySet.FindByEntityKey("jrx_managementsinfo");
		
		for(ExtendedDataEntity extendedDataEntity :extendedDataEntities) {
			DynamicObject dynamicEntity = extendedDataEntity.getDataEntity();
			// Source rows for this target bill; with several sources, each later source overwrites
			// the text written by the one before.
			List<DynamicObject> convertSource=(List<DynamicObject>)extendedDataEntity.getValue("ConvertSource");
			for(DynamicObject conver:convertSource) {
				Map<String, String> attkey = attkey();
				Set<String> keySet = attkey.keySet();
				for(String key:keySet) {
					StringBuffer sb = new StringBuffer();
					// Attachments are read from the source form by the source bill's id and the
					// panel key.
					List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_managementsfile", conver.getLong("id"), key);
					for(Map<String,  Object> map:attachments) {
						// Example: files a.pdf and b.doc give "a.pdf;\nb.doc;\n".
						sb.append(map.get("name")+";"+"\n");
					}
					// A panel with no attachments writes an empty string, clearing any converted
					// value.
					dynamicEntity.set(attkey.get(key), sb.toString());
				}
			}
		}		
	}
	
	/**
	 * A new map is built on every call, holding three panel-to-field pairs.
	 */
	private Map<String,String> attkey(){
		Map<String, String> map=new HashMap<String,String>();
		map.put("jrx_releasenoticefile", "jrx_releasenoticetext");
		map.put("jrx_managementguide", "jrx_systemdocument");
		map.put("jrx_instructor", "jrx_logfiles");	
		return map;
	}
	

}
