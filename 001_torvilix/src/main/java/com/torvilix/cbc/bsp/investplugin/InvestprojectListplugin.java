/*
 * Validates investment project bills and restores the current edition when a bill is deleted. On
 * save or submit the validator rejects a bill whose name and budget year match another
 * current-edition bill. For every validated operation it also rejects a bill whose project number
 * is used by another current edition. Both lookups leave out the bill itself and the bill whose
 * billno equals its jrx_numberno. Before delete, that bill gets its edition flag set back to true.
 */
package com.torvilix.cbc.bsp.investplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvestprojectListplugin extends AbstractOperationServicePlugIn{


    /**
     * Requests the fields that the validator and the delete hook read, so that they are loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("jrx_prjname");
        keys.add("jrx_budgety");
        keys.add("jrx_project");
        keys.add("jrx_versions");
        keys.add("jrx_numberno");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	super.onAddValidators(e);
    	
    	//防呆一:同一预算年不允许同名项目
    	e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
            	String key = getOperateKey();
                if(key.equals("save")||key.equals("submit")){
                	DynamicObject[] entities = e.getDataEntities();
                	// The name check reads only the first entity, yet a match adds the error to
                	// every entity in the batch.
                	DynamicObject data = entities[0];
				
                	String prjName = (String) data.get("jrx_prjname");
                	Date budgetYear = (Date)data.get("jrx_budgety");
                	QFilter filter = new QFilter("jrx_prjname","=",prjName);
                	filter.and(new QFilter("jrx_budgety","=",budgetYear));
                	filter.and(new QFilter("jrx_edition","=",true));
                	filter.and(new QFilter("id","!=",data.getPkValue()));
                	filter.and(new QFilter("billno","!=",data.get("jrx_numberno")));
                	DynamicObject[] dataEntities = BusinessDataServiceHelper.load("jrx_investproject", "jrx_prjname,jrx_budgety", filter.toArray());
                	String string = dataEntities.toString();
                	if(dataEntities.length>0) {
                               for (ExtendedDataEntity ent : getDataEntities()) {
                            	   addErrorMessage(ent,"同一预算年，有同名存在！");
								}
                	}
                }
                //防呆二，项目类立项 项目号不重复，正常不唯一，提交/保存都是弹出提示
                ExtendedDataEntity[] entitys = getDataEntities();
                for (ExtendedDataEntity ent : entitys) {
                	DynamicObject data = ent.getDataEntity();
                	//1.原单比较
                	if(data.get("jrx_versions").equals("V.0")) {
                		QFilter filter = new QFilter("number","=",data.get("jrx_project"));
        				DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo", "id,number,name", filter.toArray());	
                	}
                	//2.获取所有最新版本 查找其number
        			QFilter numberFilter = new QFilter("jrx_project","=",data.get("jrx_project"));
        			numberFilter.and("jrx_edition","=",true);
        			numberFilter.and("id","!=",data.getPkValue());
        			numberFilter.and("billno","!=",data.get("jrx_numberno"));
    				
        			// Queries the same entity type as the bill being validated; any row found
        			// means another current edition shares the project number.
        			DynamicObjectCollection investproject = QueryServiceHelper.query(data.getDataEntityType().getName(), "id,jrx_prjname", numberFilter.toArray());
        			if(investproject.size()>0) {
        				addErrorMessage(ent,"投资类项目立项存在相同项目号！");
        			}
				}
                                 
				
            }
    	});
    }
    
    
    
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
        //防呆判断是否满足：最新版本判定，有且仅有一个最新版本为true
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        
        
        //删除事务前验证
		if("delete".equals(key)) {
			// Each deleted bill restores the edition flag on the bill whose billno equals its
			// numberno, so that bill becomes current again; if no such bill exists, nothing is
			// saved.
			for(DynamicObject ent:entities) {
				QFilter oldbill = new QFilter("billno","=",ent.get("jrx_numberno"));
				DynamicObject investproject = BusinessDataServiceHelper.loadSingle(ent.getDataEntityType().getName(),
						"id,billno,jrx_edition", oldbill.toArray());
				if(investproject != null) {
					investproject.set("jrx_edition", true);
					SaveServiceHelper.save(new DynamicObject[] {investproject});
				}
			}
		}
	}
}
