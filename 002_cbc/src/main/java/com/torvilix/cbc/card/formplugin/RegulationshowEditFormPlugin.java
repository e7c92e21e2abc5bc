/*
 * Fills an entry grid with one row per attachment found on every "jrx_message" record whose
 * billstatus is "D", and lets the user download or preview a chosen row. binddata runs when a new
 * form is created and again when the refresh label is clicked; the refresh path clears the grid
 * first. Each row keeps the attachment name, its attachment primary key and its URL. The download
 * operation uses the stored URL, while the preview operation uses the key to build a download link
 * and opens a reader page with that link encoded.
 */
package com.torvilix.cbc.card.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

public class RegulationshowEditFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Registering the click listener is what routes clicks on the refresh label into click
		// below.
		Label refresh = this.getControl("jrx_refresh");
		refresh.addClickListener(this);
	}
	
	/**
	 * 单据创建新数据之后 插件
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		binddata();
	}

	private void binddata() {
		// Only the ids of messages in billstatus D are queried here; the attachments of each one
		// are fetched separately inside the loop.
		QFilter qFilter = new QFilter("billstatus", "=", "D");
        DynamicObjectCollection message = QueryServiceHelper.query("jrx_message", "id", qFilter.toArray());
        
        if(message.size()>0){
        	message.forEach(me -> {
        		// Each attachment in the "attachmentpanel" panel becomes a new entry row, for
        		// example two messages with 3 and 1 attachments give 4 rows appended after any
        		// rows already present.
        		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_message",me.get("id"), "attachmentpanel");
        		attachments.forEach(att->{
        			int rowindex = this.getModel().createNewEntryRow("jrx_entryentity");
        			this.getModel().setValue("jrx_name", att.get("name").toString(), rowindex);
        			this.getModel().setValue("jrx_attid", att.get("attPkId").toString(), rowindex);
        			this.getModel().setValue("jrx_path", att.get("url").toString(), rowindex);
        		});
        	});
        }
	}
	
	
	/**
	 * 控点单击事件
	 */
	@Override
	public void click(EventObject e) {
		super.click(e);
		Label source = (Label) e.getSource();
		String key = source.getKey();
		
			if (key.equals("jrx_refresh")) {
				// Clearing the entry first keeps a refresh from appending a second copy of every
				// attachment row.
				this.getModel().deleteEntryData("jrx_entryentity");
				binddata();
			}
		
	}
	
	
	/**
	 * 操作之前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Both operations act on the grid's current row, so the value they read comes from
		// whichever row the user selected.
		int row= this.getModel().getEntryCurrentRowIndex("jrx_entryentity");
		FormOperate source = (FormOperate) e.getSource();
		 String key = source.getOperateKey();
		 
		 if ("download".equals(key)) {
			 // jrx_path holds the attachment URL stored by binddata, which is handed straight to
			 // the view for download.
			 String value=(String) this.getModel().getValue("jrx_path", row);
			 this.getView().download(value);

		}else if ("getview".equals(key)) {
			String attid=(String) this.getModel().getValue("jrx_attid", row);
			openAtt(attid);
			
		}
		
		
	}
	
	
	
	/**
     * 附件打开
     * @param attId
     */
    private void openAtt(String attId) {
        // attId is the jrx_attid value of the current row; a null value shows the same retry
        // message as a missing attachment record.
        if(attId!=null) {
        	String domainUrl = UrlService.getDomainContextUrl();
            String downloadUrl=domainUrl+"/attachment/download.do?id="+attId+"&type="+AttachmentType.attachmentpanel.getValue();
            
		    // Long.parseLong requires the stored key to be numeric; the query both confirms the
		    // attachment record still exists and supplies its file name.
		    DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname",new QFilter[] { new QFilter("id", "=", Long.parseLong(attId)) });
		    if(attachobj==null) {
		    	getView().showMessage("附件异常,刷新后重试!");
		    	return;
		    }
		    String fileName = attachobj.getString("fattachmentname");
		    
		    StringBuilder urlBuilder = new StringBuilder(downloadUrl);
		    // The file name is appended unencoded; the whole URL is then mapped through
		    // getRealPath and encoded once as UTF-8 so it can travel as the single file parameter
		    // of the reader page.
		    urlBuilder.append("&wr_filename=");
		    urlBuilder.append(fileName);
		    
		    String URL = urlBuilder.toString();
		    
		    String encode = null;
			try {
				encode = URLEncoder.encode(getFileServiceExt().getRealPath(URL), "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
            
            String path="http://203.0.113.10:8080/web-reader/reader?file="+encode;
            getView().openUrl(path);
        }else {
            getView().showMessage("附件异常,刷新后重试!");
        }
    }
	
    /**
     * Returns the default file service extension, used by openAtt to turn the download URL into a
     * real path.
     */
    public FileServiceExt getFileServiceExt(){
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }

}
