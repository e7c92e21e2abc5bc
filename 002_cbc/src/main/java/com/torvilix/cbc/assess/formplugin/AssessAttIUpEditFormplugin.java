/*
 * Dialog plugin for choosing customer assessment bills. Clicking "jrx_assessnumber" opens a
 * multi-select list of "jrx_customerassess" bills with status "A", and the close callback joins
 * the chosen bill numbers into that field. The OK button checks that every row of
 * "jrx_entryentity" has a bill number, returns the whole entry collection to the parent form and
 * closes. buildAttachmentDataFromEdit converts attachment base-data rows into the map shape an
 * attachment panel takes. It copies each file into the temporary file cache to get a URL.
 */
package com.torvilix.cbc.assess.formplugin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
* 类型：	插件类
*/
public class AssessAttIUpEditFormplugin extends AbstractFormPlugin{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the field click is registered here; the OK button is fetched as a control and
		// registered directly.
		this.addClickListeners("jrx_assessnumber");
		Button btnok = getView().getControl("btnok");
		btnok.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
        if("jrx_assessnumber".equals(key)){
        	// The second argument true opens the list in multi-select mode, which is why the
        	// callback loops over all returned rows.
        	ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_customerassess", true);
       	 	// The action id "customerassess" is what closedCallBack matches on to recognise this
       	 	// list's result.
       	 	showParameter.setCloseCallBack(new CloseCallBack(this, "customerassess"));
       	 	showParameter.getListFilterParameter().setFilter(new QFilter("billstatus","=","A"));
            this.getView().showForm(showParameter);
        }else if("btnok".equals(key)){
        	DynamicObjectCollection entryentity = getModel().getEntryEntity("jrx_entryentity");
        	// Stops at the first row without a bill number and reports it 1-based: an empty third
        	// row (index 2) gives "请选择第3行的单据编号", and nothing is returned to the parent.
        	for (int i = 0; i < entryentity.size(); i++) {
        		DynamicObject ent = entryentity.get(i);
        		String assessnumber = ent.getString("jrx_assessnumber");;
        		if(StringUtils.isEmpty(assessnumber)) {
        			getView().showErrorNotification("请选择第"+(i+1)+"行的单据编号");
        			return;
        		}
        	}
        	// The data is handed back before close, so the parent's close callback receives the
        	// entry collection.
        	getView().returnDataToParent(entryentity);
        	getView().close();
        }
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
		// returnData is null when the list is closed without confirming, and then the field is
		// left unchanged.
		if("customerassess".equals(actionId) && returnData!=null){
    		String number = null;
    		for(ListSelectedRow data:returnData){
    			// Bill numbers are joined with ";" in selection order; choosing bills X1 then X2
    			// gives "X1;X2".
    			if(number==null){
    				number = data.getBillNo();
    			}else{
    				number = number+";"+data.getBillNo();
    			}
    			
    		}
    		// setValue is called without a row index.
    		this.getModel().setValue("jrx_assessnumber",number);
    	}
	}
	/**
	 * Returns one map per element of sourceAttachCol, in the same order; each element must hold a
	 * non-null "fbasedataid" object carrying description, type, url, name and size.
	 */
	public List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection sourceAttachCol) {  
        List<Map<String, Object>> attachDataList = new ArrayList<>();  
        //设置源单附件到目标单据附件面板属性。  
        sourceAttachCol.forEach( attach -> {  
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");  
            Map<String, Object> attachMap = new HashMap<>();  
            //附件对象属性：标题  
            attachMap.put("description", attachObj.getString("description")); 
            //附件对象属性：类型  
            attachMap.put("type", attachObj.getString("type"));  
            //附件对象属性：url  
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachObj.getString("url"));
            //缓存对象在返回前端后，会被系统自动删除，因此不能在源单保存后生成url，防止缓存被删除后，state过滤器查询的时候，因为缓存不存在导致附件无法显示。  
            //对于返回前端的场景，不建议使用saveWithFixKey方法保存，如果用了该方法缓存需要手动释放   
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"),new BufferedInputStream(inputStream),7200 );  
            attachMap.put("url", saveUrl);  
            //附件对象属性：uid  
            attachMap.put("uid", UUID.randomUUID().toString());  
            //附件对象属性：名称  
            attachMap.put("name", attachObj.getString("name"));  
            //附件对象属性：大小  
            attachMap.put("size", attachObj.get("size"));  
            //附件对象属性：最后修改时间  
            attachMap.put("lastModified", new Date().getTime());  
            //附件对象属性：上传时间  
            attachMap.put("uploadTime", new Date().getTime());  
            //附件对象属性：成功与否  
            attachMap.put("status", "success");  
            attachDataList.add(attachMap);  
        });  
        return attachDataList;  
    }  
	
}
