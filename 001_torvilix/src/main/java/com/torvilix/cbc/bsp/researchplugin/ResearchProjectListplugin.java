/*
 * Checks funding figures when a research project bill is saved or submitted. For each bill it adds
 * up the amount on every row of the funding-source entry and reports an error if the total differs
 * from the header total budget. It also reports an error for each self-funded row whose amount
 * differs from the header self-funded amount. onPreparePropertys lists the header and entry fields
 * so they are loaded before the validator reads them.
 */
package com.torvilix.cbc.bsp.researchplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/*类名解析:研究项目申报列表插件
 * 功能简述:校验 表头的项目经费来源合计 和表头 的科研项目经费来源预算总额
 */
public class ResearchProjectListplugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs for every operation bound to this plugin, so it filters on the
		// operation key itself.
		e.addValidator(new AbstractValidator() {
			
			@Override
			public void validate() {
				String opKey = getOperateKey();
				// Only save and submit are checked; any other operation passes through with no
				// error.
				if(opKey.equals("save")||opKey.equals("submit")) {
					ExtendedDataEntity[] datas = getDataEntities();
					for(ExtendedDataEntity data : datas) {
						DynamicObject dy = data.getDataEntity();	
						DynamicObjectCollection fdsum=(DynamicObjectCollection) data.getValue("jrx_moneysource");
						BigDecimal sum= (BigDecimal) data.getValue("jrx_researchbudget");
						BigDecimal sle= (BigDecimal) data.getValue("jrx_sleffunded");
						// Running total of the entry amounts, starting at zero so an empty entry
						// is compared as 0 against the header budget.
						BigDecimal budget=new BigDecimal(0);
						for(DynamicObject dObject : fdsum) {		
								String sdObject = dObject.toString();
								BigDecimal bigDecimal=(BigDecimal) dObject.get("jrx_fdsum");
								String funds=(String) dObject.get("jrx_fundssubject");
								// compareTo ignores scale, so 100.0 and 100.00 count as equal. The
								// check runs once per matching row, so two self-funded rows can
								// add the same message twice.
								if("企业自筹".equals(funds) && bigDecimal.compareTo(sle)!=0) {
									this.addErrorMessage(data, "表头企业自筹不等于项目经费来源预算企业自筹！");
								}  
								budget=budget.add(bigDecimal);								
						}
						// Example: rows of 300 and 700 give 1000, which passes only when the
						// header budget is 1000.
						if(budget.compareTo(sum)!=0) {
							this.addErrorMessage(data, "表头总预算不等于项目经费来源预算合计！");
						}				
					}
				}
			}
		
		});
		super.onAddValidators(e);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Entry and header fields have to be listed here, or they are not loaded for the validator.
		e.getFieldKeys().add("jrx_fundssubject");
		e.getFieldKeys().add("jrx_fdsum");
		e.getFieldKeys().add("jrx_scale");
		e.getFieldKeys().add("jrx_researchbudget");
		e.getFieldKeys().add("jrx_sleffunded");
		super.onPreparePropertys(e);
	}
	
	
	
}
