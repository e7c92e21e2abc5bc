/*
 * Handles clicks on the address link in the backlog list. It cancels the default click, reads the
 * address stored for the clicked row, and parses its query parameters into a map. It then writes
 * the user number, taskId, bill and billID into a distributed cache named after the current user,
 * and opens the address in the browser.
 */
package com.torvilix.cbc.bsp.formplugin.list;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * @Description: 待办列表插件
 */
public class BacklogtestListFormPlugin extends AbstractListPlugin{
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		String fieldName = e.getHyperLinkClickEvent().getFieldName();
		
		if ("jrx_address".equals(fieldName)) {
			
			// The default hyperlink action is cancelled, so only the handling below runs.
			e.setCancel(true);
			// 获取当前点击行
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			
			QFilter backlogqf = new QFilter("id", QCP.equals, currentSelectedRowInfo.getPrimaryKeyValue());
			// The address is read again from the database by the row's primary key.
			DynamicObject backlogtest = QueryServiceHelper.queryOne("jrx_backlogtest", "jrx_address", backlogqf.toArray());
			
			if (backlogtest != null) {
				// 获取当前用户编号
				long userID = RequestContext.get().getCurrUserId();
				// The user number is used both to name the cache and as the first part of the
				// stored value.
				DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] {new QFilter("id", QCP.equals, userID)});
				String userNumber = dyo.getString("number");
				
				// 获取url中参数并循环
				String regEx="(\\?|&+)(.+?)=([^&]*)";
                // Group 2 is a parameter name and group 3 its value, e.g. "?taskId=7&bill=x" gives
                // taskId→7 and bill→x.
                Pattern p=Pattern.compile(regEx);
                Matcher m=p.matcher(backlogtest.getString("jrx_address"));
                //定义一个Map用于保存参数键值的
                Map<String,String> paramMap=new LinkedHashMap<String, String>();
                while (m.find()) {
                	String paramName = m.group(2);
                	String paramVal = m.group(3);
                	
                	// A repeated name keeps its last value; the LinkedHashMap keeps the order in
                	// which names first appear.
                	paramMap.put(paramName, paramVal);
                }
                
                // A parameter missing from the address is null here and is written as "null" into
                // the cached string.
                String taskId = paramMap.get("taskId");
                String bill = paramMap.get("bill");
                String billID = paramMap.get("billID");
                
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber + "-appaudit");
                // The entry userTask holds "number;taskId;bill;billID" and is written before the
                // URL is opened.
                cache.put("userTask", userNumber + ";" + taskId + ";" + bill + ";" + billID);
                
				// 打开url路径
				this.getView().openUrl(backlogtest.getString("jrx_address"));
			}
		}
	}
}
