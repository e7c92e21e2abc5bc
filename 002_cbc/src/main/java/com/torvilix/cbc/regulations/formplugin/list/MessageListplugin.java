/*
 * Handles list operations on jrx_message bills. Before an operation runs, revocation and abolish
 * store their operation key in a distributed cache under the page id and then invoke modify. Issue
 * checks each selected bill's required fields and status, sets passing bills to status D, and
 * cancels with a notification listing the failures. After an operation runs, checkon opens a modal
 * list of matching sign-and-seal records, two keys zip attachments into a download, and redact
 * sets the selected bills back to status A.
 */
package com.torvilix.cbc.regulations.formplugin.list;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageListplugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only the first selected row is loaded here, and only the revocation branch uses it.
		ListSelectedRowCollection selectedRows  = formOperate.getListSelectedData();
		DynamicObject dy = null;
		if (selectedRows.size()>0) {
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
			dy = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "jrx_message");
		}
		if("revocation".equals(operateKey) ) {
			// A bill in status C blocks revocation: a message is shown and the operation is
			// cancelled.
			if (dy.get("billstatus").equals("C")) {
				this.getView().showMessage("\u7459\u52ed\u73f7\u9352\u8dfa\u5bb3\u5bb8\u63d2\u7c3e\u59dd\ue76e\u7d12");
				args.setCancel(true);
			}else {
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
				// The value goes in under revocation plus this list's page id, the parent page id of
				// the bill modify opens, before modify is invoked, so it is already present when modify runs.
				cache.put("revocation" + this.getView().getPageId(), operateKey);
				this.getView().invokeOperation("modify");
			}
			
		}else if("abolish".equals(operateKey)) {
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
			// abolish writes under the same revocation key, so only the stored value tells the two
			// operations apart.
			cache.put("revocation" + this.getView().getPageId(), operateKey);
			this.getView().invokeOperation("modify");
		}else if ("issue".equals(operateKey)) {
			//判断信息框内容
			StringBuffer cancelMessage = new StringBuffer();
			// Each selected bill is checked on its own. A bill that passes is saved inside this
			// loop, so bills that passed stay in status D even when a later bill fails and the
			// operation is cancelled.
			for (ListSelectedRow selected : selectedRows) {
				StringBuffer message = new StringBuffer();
				Object selectedkey = selected.getPrimaryKeyValue();
				DynamicObject single = BusinessDataServiceHelper.loadSingle(selectedkey, "jrx_message");
				String documentNumber = single.getString("billno");
				Date jrx_issuingdate = single.getDate("jrx_releasedate");
				Date jrx_enforcementdate = single.getDate("jrx_realizedate");
				// The reference number is converted with toString, so only an empty string counts
				// as missing here.
				String jrx_regimenumber = single.get("jrx_referencenumber").toString();
				if (jrx_issuingdate==null) {
					// The bill number prefix is added only before the first problem, so each
					// failing bill yields one line listing all of its problems.
					if (message.length()<=0) {
						message.append(documentNumber+"\u9357\u66df\u5d41\u9359\u51e4\u7d30");
					}
					message.append("\u7487\u5cf0\uff5e\u9350\u6b0f\u5f42\u752f\u51a9\u68e9\u93c8\ufffd;");
				}
				if (jrx_enforcementdate==null) {
					if (message.length()<=0) {
						message.append(documentNumber+"\u9357\u66df\u5d41\u9359\u51e4\u7d30");
					}
					message.append("\u7487\u5cf0\uff5e\u9350\u6b0f\u7584\u93c2\u82a5\u68e9\u93c8\ufffd;");
				}
				if ("".equals(jrx_regimenumber)) {
					if (message.length()<=0) {
						message.append(documentNumber+"\u9357\u66df\u5d41\u9359\u51e4\u7d30");
					}
					message.append("\u7487\u5cf0\uff5e\u9350\u6b0f\u5f42\u93c2\u56e8\u6783\u9359\ufffd;");
				}
				if (single.get("billstatus").equals("C")) {
					if (message.length()<=0) {
						message.append(documentNumber+"\u9357\u66df\u5d41\u9359\u51e4\u7d30");
					}
					message.append("\u7459\u52ed\u73f7\u9352\u8dfa\u5bb3\u5bb8\u63d2\u7c3e\u59dd\ufffd");
				}
				if (message.length()>0) {
					args.setCancel(true);
					cancelMessage.append(message.toString());
					cancelMessage.append("\r\n");
				}else {
					// A bill with no problems moves to status D and is written at once through
					// update.
					single.set("billstatus", "D");
					SaveServiceHelper.update(single);
				}
			}
			// One line per failing bill, separated by CRLF, all shown in a single notification.
			if(cancelMessage.length()>0) {
				this.getView().showErrorNotification(cancelMessage.toString());;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		FormOperate formOperate = (FormOperate) args.getSource();
		// The focus row is read for every operation, but only checkon uses it.
		ListSelectedRow listFocusRow = formOperate.getListFocusRow();
		if("checkon".equals(operateKey)) {
			Object primaryKeyValue = listFocusRow.getPrimaryKeyValue();
			String entityName = "jrx_message";
			DynamicObject single = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityName);
			// The lookup key comes from jrx_regimenumber, not from the jrx_referencenumber field
			// that issue validates.
			String jrx_regimenumber = (String) single.get("jrx_regimenumber");
			
			String projecttype ="jrx_signandseal";
			String no ="jrx_regimenumber";
			String caption ="\u7459\u52ed\u73f7\u9352\u8dfa\u5bb3\u7edb\u60e7\ue178\u9357\ufffd";
			openpage(jrx_regimenumber, projecttype, no, caption);
		}else if ("batch".equals(operateKey)) {
			downloadAtt(formOperate,"\u7459\u52ed\u73f7\u9352\u8dfa\u5bb3\u6dc7\u2103\u4f05");
		}else if ("batchdownload".equals(operateKey)) {
			downloadAtt(formOperate,"\u9352\u8dfa\u5bb3\u9359\u621d\u7af7\u9417\ufffd");
		}
		// This is a separate if, but redact cannot match any key above, so at most one branch
		// runs.
		if ("redact".equals(operateKey)) {
			//获取选中的行
			ListSelectedRowCollection selectedrows = formOperate.getListSelectedData();
			// Each selected bill is reloaded, set to status A and saved one by one, and the view
			// is refreshed after every save.
			for (ListSelectedRow slectedrow : selectedrows) {
				//将单据状态改回A
				Object value = slectedrow.getPrimaryKeyValue();
				DynamicObject load = BusinessDataServiceHelper.loadSingle(value, "jrx_message");
				load.set("billstatus", "A");
				SaveServiceHelper.save(new DynamicObject[] { load });
				this.getView().updateView();
			}
			
		}
	}
	
	

	
	
	/**
	 * Zips the attachments of every selected bill into one directory named zipName. Each file is
	 * named regime plus edition plus extension; a name already taken gets a running number
	 * (_2, _3, ...) before the extension, so every entry has its own name.
	 */
	private void downloadAtt(FormOperate formOperate,String zipName) {
		//获取所有附件
		FileService fs = FileServiceFactory.getAttachmentFileService();
        // This fixed browser user-agent string is handed to batchDownload along with the request.
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
        
        //从单据中拿到下载的附件信息
        ListSelectedRowCollection selectedRows = formOperate.getListSelectedData();
        List<BatchDownloadRequest.File> files = new ArrayList<BatchDownloadRequest.File>();
        Set<String> names = new HashSet<String>();
		BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(zipName);
		for (ListSelectedRow listSelectedRow : selectedRows) {
			// Attachments are matched to the bill through finterid, using the bill's primary key
			// as text.
			QFilter qFilter = new QFilter("finterid","in",listSelectedRow.getPrimaryKeyValue().toString());
			// Only the zip name chosen by the batchdownload operation limits the files to the
			// attachment panel; batch takes every attachment of the bill.
			if ("\u9352\u8dfa\u5bb3\u9359\u621d\u7af7\u9417\ufffd".equals(zipName)) {
				//只取附件面板中的附件
				qFilter.and("fattachmentpanel","=","attachmentpanel");
			}
			DynamicObjectCollection bos_attachment = QueryServiceHelper.query("bos_attachment", "fattachmentname,ffileid,fextname", qFilter.toArray());
			for (DynamicObject b : bos_attachment) {
				QFilter qFilter_id = new QFilter("id","=",listSelectedRow.getPrimaryKeyValue());
				// The bill's regime and edition are queried again for each attachment, and every
				// call returns the same row for the same bill.
				DynamicObject dyc=QueryServiceHelper.queryOne("jrx_message", 
						"jrx_regime,jrx_regimeedition", qFilter_id.toArray());
				String name = dyc.getString("jrx_regime")+dyc.getString("jrx_regimeedition");
				String fileName = name+"."+b.getString("fextname");
				// The names set spans all selected bills, so two bills with the same regime and
				// edition also get numbered names. For example, three pdf files all named R1
				// become R1.pdf, R1_2.pdf and R1_3.pdf.
				for (int i = 2; !names.add(fileName); i++) {
					fileName = name+"_"+i+"."+b.getString("fextname");
				}
				BatchDownloadRequest.File file = new BatchDownloadRequest.File(fileName,b.getString("ffileid"));
				files.add(file);
			}
		}
		
		// All files go into one directory entry, and the request holds only that directory.
		dir.setFiles(files.toArray(new BatchDownloadRequest.File[files.size()]));
		BatchDownloadRequest bdr = new BatchDownloadRequest("alldownload");
		bdr.setDirs(new BatchDownloadRequest.Dir[] { dir });
		//将打好的附件包存入本地，生成一个路径，将其交给页面下载
		File file = null;
		String url="";
		try {
			// The zip is first written to a local temp file and then streamed into the temp file
			// cache. The cache returns the URL the page will download, with 2 * 60 as its lifetime
			// value.
			file = File.createTempFile(zipName, ".zip");
			try (OutputStream out = new FileOutputStream(file)) {
				fs.batchDownload(bdr, out,userAgent);
			}
			TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			try (FileInputStream in = new FileInputStream(file)) {
				url = tempFileCache.saveAsUrl(file.getName(), in, 2 * 60);
			}
		}catch ( FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			if (file != null) {
				// The local temp file is deleted on every path, including after an exception.
				file.delete();
			}
		}
		//将路径交给页面
		this.getView().download(url);
	
	}
	/**
	 * Queries entity projecttype for the records whose field no matches number, then opens a modal
	 * bos_list of that entity filtered to exactly the values found, under the given caption.
	 */
	public void openpage(String number,String projecttype,String no,String caption) {
		//页面控件标识
		BillList li =(BillList) this.getControl("billlistap");
		//页面容器
		ListShowParameter list = new ListShowParameter();
		//设置容器标识
		list.setFormId("bos_list");
		//设置容器类型
		list.getOpenStyle().setShowType(ShowType.Modal);
		//获取列表主键id
		li.getSelectedRows().getPrimaryKeyValues();
		//根据编号查询数据
		QFilter file = new QFilter(no,"in",number);
		DynamicObjectCollection query = QueryServiceHelper.query(projecttype, no, file.toArray());
		List qlist =new ArrayList();
		for (DynamicObject dynamicObject : query) {
			String str=dynamicObject.getString(no);
			qlist.add(str);
			
		}
		list.getListFilterParameter().setFilter(new QFilter(no,"in",qlist));
		//设置单据列表标识
		list.setBillFormId(projecttype);
		//获取执行单据名称
		list.getCaption();
		// 设置单据名称
		list.setCaption(caption);
		//打开列表
		this.getView().showForm(list);
	}

	

}
