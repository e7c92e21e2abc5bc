/*
 * Reworks each jrx_purfindsourcebill target after a conversion has built it. It sets jrx_findtype
 * from the number of the chosen purchase way and regroups material entries by material. It also
 * fills jrx_purreq and jrx_purreqorg with the comma-joined numbers and org names of the distinct
 * source requests found in the material and service entries. Both entry passes share one list of
 * seen source ids and the same two strings, so a request referenced from both is counted once.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The getters return null and setContext stores nothing; all work happens in afterConvert.
 */
public class PurfindsourceBillBotp implements IConvertPlugIn{

	@Override
	public ConvertOpType getOpType() {
		return null;
	}

	@Override
	public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
		
	}

	@Override
	public ConvertRuleElement getRule() {
		return null;
	}

	@Override
	public BillEntityType getSrcMainType() {
		return null;
	}

	@Override
	public BillEntityType getTgtMainType() {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntity[] findByEntityKey = e.getTargetExtDataEntitySet()
				.FindByEntityKey("jrx_purfindsourcebill");
		for (ExtendedDataEntity exte : findByEntityKey) {
			DynamicObject dataEntity = exte.getDataEntity();
			// The purchase way is a reference object whose number selects the find type; when
			// several checks match, the last one set wins.
			Object purwayobj = dataEntity.get("jrx_purway");
			if(purwayobj!=null){
				DynamicObject purway = (DynamicObject) purwayobj;
				if(purway.get("number").equals("")){
					dataEntity.set("jrx_findtype", "");
				}
				if(purway.get("number").equals("")){
					dataEntity.set("jrx_findtype", "");
				}
				if(purway.get("number").equals("")||purway.get("number").equals("")
						||purway.get("number").equals("")||purway.get("number").equals("")){
					dataEntity.set("jrx_findtype", "");
				}
			}
			Object materialentryobj = dataEntity.get("jrx_materialentity");
			Object serverentryobj = dataEntity.get("jrx_serverentity");
			// 物资和服务明细共用已遍历的源单ID、源单编号和组织
			List id = new ArrayList();//存放已经遍历过的源单ID
			String sourcebillno = "";
			String sourceorgname = "";
			if(materialentryobj!=null){
				DynamicObjectCollection materialentrys = (DynamicObjectCollection)materialentryobj;
				// Distinct materials in order of first appearance, used below to regroup the
				// entries.
				List mat = new ArrayList();
				DynamicObjectCollection col_res = new DynamicObjectCollection();
				if(materialentrys.size()!=0){
					for(int i = 0;i<materialentrys.size();i++){
						DynamicObject entry = materialentrys.get(i);
						Object purreqid = entry.get("jrx_mpurreqid");//源单ID
						if(!id.contains(purreqid)){
							id.add(purreqid);
							DynamicObject purreq = BusinessDataServiceHelper.loadSingle(purreqid, "jrx_purreqbill");
							sourcebillno = sourcebillno + purreq.getString("billno") +",";
							// An org name is appended only if the running list does not already
							// contain it as text, so a name that is part of an earlier one is
							// skipped too.
							if(sourceorgname.indexOf(purreq.get("org.name").toString())==-1){
								sourceorgname += purreq.get("org.name")+",";
							}
							
						}
						if(!mat.contains(entry.get("jrx_material"))){
							//查重
							mat.add(entry.get("jrx_material"));
						}
					}
					//按物料重新排列分录
					for(int k = 0;k<mat.size();k++){
						Object material = mat.get(k);
						for(int j = 0 ;j<materialentrys.size();j++){
							Object jrxmaterial = materialentrys.get(j).get("jrx_material");
							if(jrxmaterial.equals(material)){
								col_res.add(materialentrys.get(j));
							}
						}
					}
					// The regrouped entries replace the entry collection the conversion produced.
					dataEntity.set("jrx_materialentity", col_res);
					
					if(sourcebillno.length()>0){//分录信息非空
						// Only the written value is trimmed; sourcebillno keeps its trailing comma
						// so the service pass below can keep appending to it.
						dataEntity.set("jrx_purreq", sourcebillno.substring(0, sourcebillno.length()-1));//去掉逗号
					}
					if(sourceorgname.length()>0){//分录信息非空
						dataEntity.set("jrx_purreqorg", sourceorgname.substring(0, sourceorgname.length()-1));//去掉逗号
					}
				}
			}
			if(serverentryobj!=null){
				DynamicObjectCollection serverentrys = (DynamicObjectCollection)serverentryobj;
				if(serverentrys.size()!=0){
					for(int i = 0;i<serverentrys.size();i++){
						DynamicObject entry = serverentrys.get(i);
						Object purreqid = entry.get("jrx_spurreqid");//源单ID
						if(!id.contains(purreqid)){
							id.add(purreqid);
							DynamicObject purreq = BusinessDataServiceHelper.loadSingle(purreqid, "jrx_purreqbill");
							sourcebillno = sourcebillno + purreq.getString("billno") +",";
							if(sourceorgname.indexOf(purreq.get("org.name").toString())==-1){
								sourceorgname += purreq.get("org.name")+",";
							}
						}
					}
					// Trims the combined list once more, so with material source R1 and a new
					// service source R2 the field ends as R1,R2.
					if(sourcebillno.length()>0){//分录信息非空
						sourcebillno = sourcebillno.substring(0, sourcebillno.length()-1);//去掉逗号
						dataEntity.set("jrx_purreq", sourcebillno);
					}
					if(sourceorgname.length()>0){//分录信息非空
						sourceorgname = sourceorgname.substring(0, sourceorgname.length()-1);//去掉逗号
						dataEntity.set("jrx_purreqorg", sourceorgname);
					}
				}
			}
		}
	}
	
}
