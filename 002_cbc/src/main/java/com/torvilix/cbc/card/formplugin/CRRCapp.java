/*
 * Builds a read-only mobile approval page for the bill that the current user's pending workflow
 * task points at, and lets the user approve or reject it. The task and bill come from a per-user
 * distributed cache entry named userTask, a ';'-separated string where index 1 is the task id,
 * index 2 the entity number and index 3 the bill id; the builder methods resolve these again
 * through getTaskId, task and bill. getEntityType clones the form's entity type and registers
 * non-persisted properties for the bill's head, group, rear and entry fields.
 * loadCustomControlMetas and beforeBindData build matching panels and fill them from the bill,
 * taking layouts from a jrx_mobileterminal configuration record or, when there is none, from the
 * bill form's own metadata. The attachment table handler removes the cache entry, so
 * beforeBindData keeps the task id in a model field for the consent and reject operations.
 */
package com.torvilix.cbc.card.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 审批中心
 */
public class CRRCapp extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener,CreateListColumnsListener, BeforeBindDataListener {

	private static Log logger = LogFactory.getLog(CRRCapp.class);
	/**
	 * Key of the form container that receives the head and rear fields; the entry tab containers
	 * use the same text followed by an index starting at 0 (jrx_layoutflexap0, jrx_layoutflexap1,
	 * …).
	 */
	private static final String KEY_MYFIELDCONTAINER = "jrx_layoutflexap";

	String[] billid = new String[] {"jrx_outgoingfrom"};
	String[] jrx_outgoingfrom = new String[] { "jrx_estoutstarttime", "jrx_estoutendtime", "jrx_estouttime",
			"jrx_outaddress", "jrx_outremark", "jrx_outstarttime", "jrx_outendtime", "jrx_outtime", "jrx_checkboxfield",
			"jrx_isusecar"

	};
	/**
	 * Keys of the head-level dynamic fields, appended by createDynamicPanel,
	 * createDynamicPanelrear and createHeadtype; beforeBindData walks this list to copy bill
	 * values into those fields. Nothing clears it, so a key added by several builder runs appears
	 * more than once and is simply written again.
	 */
	List<Object> head = new ArrayList<>();
	/**
	 * Title shown in jrx_zct_billname. ent() resets it to the caption of the bill form's first
	 * metadata item; beforeBindData then prefixes the creator name and may append a configured
	 * field value.
	 */
	String BillName = null;

	/**
	 * Returns the task service of the workflow engine, obtained through the service factory.
	 */
	protected TaskService getTaskService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getTaskService();
	}

	
	/**
	 * Handles the page's own operations by key: load opens the selected attachment in an external
	 * web reader, opinion opens the opinion dialog, and consent and reject complete the workflow
	 * task. Submit and any other key pass through untouched. Consent and reject cancel the
	 * operation only when the opinion text is empty; their other failures show a message without
	 * cancelling.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Task id written into the model at the end of beforeBindData; it is read from the model
		// because the cache entry it came from may already have been removed by the attachment
		// table handler.
		Object taskId = getModel().getValue("jrx_zct_taskid");
		 FormOperate source = (FormOperate) e.getSource();
		 String key = source.getOperateKey();
		 if(!key.equals("submit")) {
		 if(key.equals("load")) {
			// jrx_zct_combofield holds the primary key of the selected attachment (its combo
			// values are the attPkId entries filled in beforeBindData), so it must parse as a long
			// for the lookup below.
			String urlId = (String) getModel().getValue("jrx_zct_combofield");
			if(urlId!=null&&!"".equals(urlId)) {
				// The download address is the domain context URL plus the attachment download
				// endpoint with the id and the attachment panel type, for example
				// <domain>/attachment/download.do?id=123&type=<panel type>.
				String domainUrl = UrlService.getDomainContextUrl();
				// 拼接文件访问地址
				String downloadUrl = new StringBuilder(String.valueOf(domainUrl)).append("/attachment/download.do?id=").append(urlId)
						.append("&type=").append(AttachmentType.attachmentpanel.getValue()).toString();
				Long attid=Long.parseLong(urlId);
				// The attachment's stored name is read from bos_attachment so it can be passed as
				// wr_filename; if no record has that id, the user is asked to refresh and nothing
				// is opened.
				DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter[] { new QFilter("id", "=",attid) });
				if(attachobj==null) {
					this.getView().showMessage("附件异常,刷新后重试!");
					return;
				}
				String fileName=attachobj.getString("fattachmentname");// 获取附件名称
				
				StringBuilder urlBuilder = new StringBuilder(downloadUrl);
				urlBuilder.append("&wr_filename=");
				urlBuilder.append(fileName);
				String URL=urlBuilder.toString();
				String encode = null;
				try {
					// getRealPath resolves the platform download URL through the file service
					// extension; the result is UTF-8 URL-encoded because it travels as the file
					// query parameter of the reader address.
					encode = URLEncoder.encode(getFileServiceExt().getRealPath(URL),"utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					logger.error("URL转换异常："+e1.getMessage());
				}
				// The encoded path becomes the file parameter of the external reader page, which
				// the view opens in the client.
				String path="http://reader.example:8888/web-reader/reader?file="+encode; 
				getView().openUrl(path);
			}else {
				this.getView().showMessage("获取附件id失败！");
			}
		 }else if ("opinion".equals(key)) {
				// The current opinion text is handed to the jrx_approvalopinion form as custom
				// parameter opinion, so the dialog can start from it.
				Object opinion = getModel().getValue("jrx_zct_textareafield");
				 MobileFormShowParameter parameter = new MobileFormShowParameter();
				 parameter.setFormId("jrx_approvalopinion");
				 Map<String,Object> map=new HashMap<>();
				 map.put("opinion", opinion);
				 parameter.setCustomParam("opinion", opinion);
				 parameter.getOpenStyle().setShowType(ShowType.Modal);
				 // Action id approval ties the dialog's return data back to closedCallBack, which
				 // writes it into the opinion field.
				 parameter.setCloseCallBack(new CloseCallBack(this, "approval"));
				 this.getView().showForm(parameter);
			}else if("consent".equals(key)) {
				// Consent path: the opinion must be non-empty, the task must still exist and the
				// current user must be among the approvers of the task's business key before
				// completeTask is called with decision Consent and the opinion text.
				long userID = RequestContext.get().getCurrUserId();
				Object value = getModel().getValue("jrx_zct_textareafield");
				if(value !=null&&!"".equals(value)) {
					// The cast expects the model field to hold text, which it does when
					// beforeBindData has copied it from the split cache string.
					if (StringUtils.isNotEmpty((String) taskId)) {
						TaskInfo findTaskById = WorkflowServiceHelper.findTaskById(Long.parseLong(taskId.toString()));
						if(findTaskById!=null) {
							String billid = findTaskById.getBusinessKey();
							List<Long> list = WorkflowServiceHelper.getApproverByBusinessKey(billid);
							// getApproverByBusinessKey lists the approver user ids for the bill; a
							// user outside that list only gets a message and the task stays open.
							if(list.contains(userID)) {
								WorkflowServiceHelper.completeTask(Long.parseLong(taskId.toString()), userID,"Consent",value.toString());
								// After completion the toolbar is disabled and the status label
								// switches to the audited text before the view closes.
								this.getView().setEnable(false, "jrx_zct_mtoolbarap");
								Label control = this.getControl("jrx_zct_toaudit");
								control.setText("已审核");
								this.getView().showSuccessNotification("审批成功！");
								this.getView().close();
							}else {
								this.getView().showMessage("你不是单据当前的处理人，请重新选择！");
							}
						}else {
							this.getView().showMessage("单据异常无法审批!");
						}
					}else {
						this.getView().showMessage("单据异常无法审批!");
					}
				
				}else {
					// Empty opinion: the error notification is shown and the operation is
					// cancelled, so none of the task checks run.
					this.getView().showErrorNotification("审批意见不能为空");
					e.setCancel(true);
				}
			}else if("reject".equals(key)) {	
				// Reject follows the consent path step for step; only the decision passed to
				// completeTask differs (Reject instead of Consent).
				long userID = RequestContext.get().getCurrUserId();
				Object value = getModel().getValue("jrx_zct_textareafield");
				if(value !=null&&!"".equals(value)) {
					if (StringUtils.isNotEmpty((String) taskId)) {
						TaskInfo findTaskById = WorkflowServiceHelper.findTaskById(Long.parseLong(taskId.toString()));
						if(findTaskById!=null) {
							String billid = findTaskById.getBusinessKey();
							List<Long> list = WorkflowServiceHelper.getApproverByBusinessKey(billid);
							if(list.contains(userID)) {
								WorkflowServiceHelper.completeTask(Long.parseLong(taskId.toString()), userID,"Reject",value.toString());
								this.getView().setEnable(false, "jrx_zct_mtoolbarap");
								Label control = this.getControl("jrx_zct_toaudit");
								control.setText("已审核");
								this.getView().showSuccessNotification("审批成功！");
								this.getView().close();
							}else {
								this.getView().showMessage("你不是单据当前的处理人，请重新选择！");
							}
						}else {
							this.getView().showMessage("单据异常无法审批!");
						}
					}else {
						this.getView().showMessage("单据异常无法审批!");
					}
				
				}else {
					this.getView().showErrorNotification("审批意见不能为空");
					e.setCancel(true);
				}
			}
		 }
	}

	/**
	 * Default file service extension; the load operation uses it to turn download URLs into real
	 * paths.
	 */
	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getDefaultFileServiceExt();
	}
	
	
	/**
	 * Receives the result of the opinion dialog opened with action id approval and writes the
	 * returned text into jrx_zct_textareafield; other action ids are ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id=e.getActionId();
		if(id.equals("approval")) {
		     Object data=e.getReturnData();
		     this.getModel().setValue("jrx_zct_textareafield", data);
		}
	}

	/**
	 * Reads the current user's cache (named <user number>-appaudit, key userTask) and returns the
	 * task id at index 1 of its ';'-split value, or 0 when the entry is absent, as it is after the
	 * attachment table handler removes it. For a value "x;100;bill_form;200" it returns 100.
	 */
	private Long getTaskId() {
		long userID = RequestContext.get().getCurrUserId();
		DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] { new QFilter("id", "=", userID) });
		String userNumber = dyo.getString("number");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber+"-appaudit");
		String userTask = (String) cache.get("userTask");
		
		if(userTask!=null) {
			String[] userTaskstr = userTask.split(";");
			return Long.parseLong(userTaskstr[1]);
		}
			return 0l;
	}
	/**
	 * Loads the bill named by the cache entry without going through the workflow task: index 2 is
	 * the entity number and index 3 the bill id. It first checks with a narrow id,number query
	 * that the bill exists, then loads it in full. It returns null when the entry is absent or the
	 * bill is gone, which callers treat as a withdrawn or missing bill; for "x;100;bill_form;200"
	 * it loads bill 200 of bill_form.
	 */
	private DynamicObject bill() {
		long userID = RequestContext.get().getCurrUserId();
		DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] { new QFilter("id", "=", userID) });
		String userNumber = dyo.getString("number");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber+"-appaudit");
		String userTask = (String) cache.get("userTask");
		
		RequestContext.get();
		logger.warn("userTask"+userTask);
		if(userTask!=null) {
			String[] userTaskstr = userTask.split(";");
			QFilter filter = new QFilter("id", "=", Long.parseLong(userTaskstr[3]));
			DynamicObject billdata = BusinessDataServiceHelper.loadSingle(userTaskstr[2], "id,number", filter.toArray());
			if(billdata!=null) {
				return BusinessDataServiceHelper.loadSingle(userTaskstr[3], userTaskstr[2]);
			}
			return null;
			
		}
			return null;
	}
	
	
	
	/**
	 * Sends the client the layouts of the dynamic panels, each under the id of a container that
	 * already exists on the form: head fields into jrx_layoutflexap, rear fields into
	 * jrx_crrc_rear, each header group into jrx_crrc_htypefield1, 2, … and each entry tab into
	 * jrx_layoutflexap0, 1, …. The same builders run again in beforeBindData, which attaches
	 * runtime controls to these containers under the same ids.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		// 头部固定字段
		FlexPanelAp headAp = createDynamicPanel();
		Map<String, Object> mapHead = new HashMap<String, Object>();
		mapHead.put("id", KEY_MYFIELDCONTAINER);
		// Only the items of the generated panel are sent, so its fields sit directly inside the
		// existing container rather than inside a nested panel.
		mapHead.put("items", headAp.createControl().get("items"));
		e.getItems().add(mapHead);
		
		FlexPanelAp rearAp = createDynamicPanelrear();
		Map<String, Object> maprear = new HashMap<String, Object>();
		maprear.put("id", "jrx_crrc_rear");
		maprear.put("items", rearAp.createControl().get("items"));
		e.getItems().add(maprear);

		// 头部分组字段
		List<FlexPanelAp> createHeadtype = createHeadtype();
		for (int i = 0; i < createHeadtype.size(); i++) {
			Map<String, Object> Headtype = new HashMap<String, Object>();
			// Header group containers are numbered from 1, while the entry tab containers below
			// are numbered from 0.
			Headtype.put("id", "jrx_crrc_htypefield" + (i + 1));
			Headtype.put("items", createHeadtype.get(i).createControl().get("items"));
			e.getItems().add(Headtype);
		}
		// 动态增加分页字段
		List<FlexPanelAp> createTabpage = createTabpage();
		for (int i = 0; i < createTabpage.size(); i++) {
			Map<String, Object> tabpage = new HashMap<String, Object>();
			tabpage.put("id", "jrx_layoutflexap" + (i));
			tabpage.put("items", createTabpage.get(i).createControl().get("items"));
			e.getItems().add(tabpage);
		}
	}

	// 帮owner获取MetaData 这里相当于给动态实体注册
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Works on a clone so that registering the dynamic properties leaves the original entity
		// type untouched; a clone failure is rethrown as a KDException.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// clone动态实体原始数据
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}
		
		// Dynamic properties are registered only when a task or a bill can be resolved from the
		// cache; otherwise no new type is set and the form keeps its original entity type.
		Long taskId = getTaskId();
		TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
		DynamicObject bill = bill();
		if(taskInfo!=null||bill!=null) {
			// 注册代办流程动态字段
			registDynamicProps(newMainType, taskId);
			// Rear fields are registered separately, after the head, group and entry fields.
			registDynamicPropsrear(newMainType, taskId);
			e.setNewEntityType(newMainType);
		}

		
	}

	// 生成新的表单模型数据，切换实体模型必须需要复写本方法
	@Override
	public void createNewData(BizDataEventArgs e) {
		// 生成新的数据模型
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		// The new data entity is built from the model's current entity type, which after
		// getEntityType includes the registered dynamic properties, so the setValue calls in
		// beforeBindData have properties to write to.
		e.setDataEntity(dataEntity);

	}

	/**
	 * Fills the page: it attaches runtime controls for the head, rear and group fields, resolves
	 * the bill from the task or directly from the cache, sets the title and copies head values,
	 * names and fills the entry tabs, fills the attachment combo and hides unused tabs and groups.
	 * Finally it stores the task id in jrx_zct_taskid and sets the default opinion; a withdrawn
	 * bill returns early and skips that last step.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 工作流字段
		FlexPanelAp dynamicPanel = createDynamicPanel();

		FlexPanelAp dynamicPanelrear = createDynamicPanelrear();
		
		List<FlexPanelAp> createHeadtype = createHeadtype();

		// 页面建立布局
		Container myFldPanel = (Container) this.getView().getControl(KEY_MYFIELDCONTAINER);
		// The runtime controls are added to the form's existing container and indexed with
		// createControlIndex so the view can resolve the dynamic keys; the container is then
		// disabled because the page only displays the bill.
		myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
		myFldPanel.getItems().addAll(((Container) dynamicPanelrear.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());
		this.getView().setEnable(false, KEY_MYFIELDCONTAINER);

		// Group i from createHeadtype fills container jrx_crrc_htypefield(i+1), the same numbering
		// used in loadCustomControlMetas.
		for (int i = 0; i < createHeadtype.size(); i++) {
			Container htypefield = (Container) this.getView().getControl("jrx_crrc_htypefield" + (i + 1));
			htypefield.getItems().addAll(((Container) createHeadtype.get(i).buildRuntimeControl()).getItems());
			this.getView().createControlIndex(htypefield.getItems());
		}

		 // 获取单据信息
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		// With a live task the bill comes from the task's form key and business key. Without one,
		// the bill from the cache entry is shown as already approved with the toolbar hidden; if
		// there is no bill either, the page reports that the submitter withdrew it and stops.
		task = task(taskId);
		if (task == null) {
			bill = bill();
			this.getView().setVisible(false, "jrx_zct_mtoolbarap");
			Label control = this.getControl("jrx_zct_toaudit");
			control.setText("已审批");
			if (bill == null) {
				this.getView().showErrorNotification("提交人已撤回！");
				control.setText("暂无数据！");
				return;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		 
		// Title example: a creator named A and the form caption Expense claim give A的Expense
		// claim; if jrx_billnames maps this form to a field such as jrx_no and the bill has that
		// field, its value is appended, giving A的Expense claim-EC001.
		DataEntityPropertyCollection billproperties = billData.getDataEntityType().getProperties();
		if (billproperties.containsKey("creator") && billData.getDynamicObject("creator") != null) {
			BillName = billData.getDynamicObject("creator").getString("name") + "的" + BillName;
			
			// jrx_billnames is looked up by the bill's form number; its jrx_billname value is
			// itself a field key on the bill and is used only when the bill has that property.
			QFilter filter = new QFilter("jrx_billnameent.jrx_bill.number", "=", formKey);
			DynamicObject jrx_billnames = QueryServiceHelper.queryOne("jrx_billnames", "jrx_billnameent.jrx_billname", filter.toArray());
			if (jrx_billnames != null && billproperties.containsKey(jrx_billnames.getString("jrx_billnameent.jrx_billname"))) {
				BillName = BillName + "-" + billData.getString(jrx_billnames.getString("jrx_billnameent.jrx_billname"));
			}
		}
		//单据类型
		Label billname = this.getControl("jrx_zct_billname");
		billname.setText(BillName);

		
		if (task != null || billData != null) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			// Head keys of configuration type A map to text of the form baseField,property: the
			// first part names a base data field on the bill, the second the property to show from
			// that base data record, formatted with the record's own metadata.
			Map<String, String> getbasedatapropfield = getbasedatapropfield(formKey);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			// head holds every key the panel builders created; each key gets its value through
			// getFieldValue, either through the configured base data mapping or straight from the
			// bill.
			for (Object object : head) {
				if (getbasedatapropfield.containsKey(object)) {
					String baseproperty = getbasedatapropfield.get(object.toString());

					if (StringUtils.isNotEmpty(baseproperty)) {
						String[] split = baseproperty.split(",");
						if (split.length > 0) {
							// For the mapping jrx_org,name, the bill's jrx_org record is read and
							// its name is formatted and written into the head key; a null base
							// data value leaves the field empty.
							DynamicObject basedata = billData.getDynamicObject(split[0]);
							if (basedata != null) {
								String name = basedata.getDataEntityType().getName();
								Map<String, IDataEntityProperty> metadata = getMetadata(name);
								Object message =getFieldValue(split[1], metadata, basedata);
								this.getModel().setValue(object.toString(), message);
							}
						}
					}
				} else {
					Object message =getFieldValue(object.toString(), allFields, billData);
					this.getModel().setValue(object.toString(), message);
				}
			}

			// 动态修改头部分组名称
			List<List<String>> headtypefield = getHeadtypefield(formKey);
			for (int i = 0; i < headtypefield.size(); i++) {
				Map<String, Object> props = new HashMap<>(1);
				props.put("text", new LocaleString(headtypefield.get(i).get(0)));
				this.getView().updateControlMetadata("jrx_crrc_headtype" + (i + 1), props);
			}

			for (int i = 4; i > headtypefield.size(); i--) {
				this.getView().setVisible(false, "jrx_crrc_headtype" + i);
			}
			// 判断手机端是否有底部字段
			Map<String, List<String>> mobileterminalrear = mobileterminalrear(formKey);
			if (mobileterminalrear.size() != 0 && mobileterminalrear.get("key").size() == 0) {
				this.getView().setVisible(false, "jrx_flexpanelap6");
			}
			// The runtime controls of entry tab i go into container jrx_layoutflexap followed by
			// i, matching loadCustomControlMetas.
			List<FlexPanelAp> createTabpage = createTabpage();
			for (int i = 0; i < createTabpage.size(); i++) {
				this.getView().getControl(KEY_MYFIELDCONTAINER);
				Container layoutflexap = (Container) this.getView().getControl("jrx_layoutflexap" + (i));
				layoutflexap.getItems().addAll(((Container) createTabpage.get(i).buildRuntimeControl()).getItems());
				this.getView().createControlIndex(layoutflexap.getItems());
			}
			List<List<Object>> listdy=null;
			List<String> enthead =null;
			Map<String, String> basedatapropfield =null;
			Map<String, String> headbasedatapropfield=null;
			
			// The entry layout comes from the configuration when one exists, else from ent(). Each
			// list is [tab id or name, entry key, field keys…], so the field keys start at index
			// 2.
			Map<String, Object> getentfield = getentfield(formKey, billId);
			if(getentfield.size()>0) {
				listdy=(List<List<Object>>) getentfield.get("listdy");
				enthead= (List<String>) getentfield.get("enthead");
				basedatapropfield=(Map<String, String>) getentfield.get("basedatapropfield");
				headbasedatapropfield=(Map<String, String>) getentfield.get("headbasedatapropfield");
			}else {
				listdy = ent();
			}
			int count = 0;
			//单据赋值
			List<String> department = new ArrayList<>();
			// For jrx_receivables only, rows whose jrx_org id is not among the current user's
			// review-scope organizations are skipped. Rows without jrx_org are kept, and an empty
			// scope list shows every row.
			if("jrx_receivables".equals(formKey)) {
				department = department();
			}
			for (int i = 0; i < listdy.size(); i++) {
				// Tab page i gets the entry's display name as its caption; the bill's row
				// collection is read by the entry key at index 1.
				DynamicObjectCollection collection = billData.getDynamicObjectCollection(listdy.get(i).get(1).toString());
				if (collection.size() > 0) {
					count++;
				}
				IDataEntityProperty property = properties.get((String) listdy.get(i).get(1));
				Map<String, Object> props = new HashMap<>(1);
				props.put("text", property.getDisplayName());
				this.getView().updateControlMetadata("jrx_tabpageap" + i, props);
				// Row j of an entry writes to keys with j appended (field jrx_qty in row 2 gives
				// jrx_qty2), the same suffixes createTabpage and registDynamicProps use. j also
				// counts skipped rows, so the keys stay aligned with those methods.
				for (int j = 0; j < collection.size(); j++) {
					if(department.size()>0&&"jrx_receivables".equals(formKey)) {
						if(collection.get(j).getDynamicObject("jrx_org")!=null&&!department.contains(collection.get(j).getDynamicObject("jrx_org").getString("id"))) {
							continue;
						}
					}
					for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
						String field = listdy.get(i).get(j2).toString();
						DynamicObject rowdata = collection.get(j);
						// Type A reads a base data property from the row into the suffixed key;
						// type B (enthead) copies a head value into the unsuffixed key; type C
						// reads a base data property from the bill head into the unsuffixed key.
						// Any other field takes the row's own value under the suffixed key.
						if(basedatapropfield!=null&&basedatapropfield.containsKey(listdy.get(i).get(j2))){
							String baseproperty = basedatapropfield.get(field);
							if (StringUtils.isNotEmpty(baseproperty)) {
								String[] split = baseproperty.split(",");
								if (split.length > 0) {
									DynamicObject basedata = rowdata.getDynamicObject(split[0]);
									if (basedata != null) {
										String name = basedata.getDataEntityType().getName();
										Map<String, IDataEntityProperty> metadata = getMetadata(name);
										Object message =getFieldValue(split[1], metadata, basedata);
										this.getModel().setValue(field+j, message);
									}
								}
							}
						}else if (enthead!=null&&enthead.contains(listdy.get(i).get(j2))) {
							Object message =getFieldValue(listdy.get(i).get(j2).toString(), allFields, billData);
							this.getModel().setValue(listdy.get(i).get(j2).toString(), message);
						}else if (headbasedatapropfield!=null&&headbasedatapropfield.containsKey(listdy.get(i).get(j2))) {
							String headbaseproperty = headbasedatapropfield.get(field);
							if (StringUtils.isNotEmpty(headbaseproperty)) {
								String[] split = headbaseproperty.split(",");
								if (split.length > 0) {
									DynamicObject basedata = billData.getDynamicObject(split[0]);
									if (basedata != null) {
										String name = basedata.getDataEntityType().getName();
										Map<String, IDataEntityProperty> metadata = getMetadata(name);
										Object message =getFieldValue(split[1], metadata, basedata);
										this.getModel().setValue(field, message);
									}
								}
							}
						} else {//单据里的字段显示
							Object message =getFieldValue(listdy.get(i).get(j2).toString(), allFields, collection.get(j));
							this.getModel().setValue(listdy.get(i).get(j2).toString() + j, message);
						}
					}
				}
			}
			//附件
			 List<Map<String, Object>> attachments = attachment();
			 if(attachments.size()>0) {
				 ComboEdit comb = this.getControl("jrx_zct_combofield");
				 List<ComboItem> comboitems=new ArrayList<>();
				 for (Map<String, Object> map : attachments) {
					 ComboItem comboItem = new ComboItem();
					 comboItem.setCaption(new LocaleString(map.get("name").toString()));
					 comboItem.setValue(map.get("attPkId").toString());
					 comboitems.add(comboItem);
					 this.getModel().setValue("jrx_zct_combofield", map.get("attPkId").toString());
				    }
				comb.setComboItems(comboitems);

				}
			// 隐藏多余的分录页签
			for (int k = 11; k > listdy.size() - 1; k--) {
				this.getView().setVisible(false, "jrx_tabpageap" + k);
			}
		} else {
			// Reached only when neither a task nor bill data exists; the audit button and toolbar
			// are disabled.
			this.getView().showErrorNotification("该审批任务已经完成或不存在了！");
			// 禁用审核按钮
			this.getView().setEnable(false, "jrx_zct_buttonap", "jrx_zct_mtoolbarap");
		}
			
		
		// The task id at cache index 1 is copied into the model so consent and reject can still
		// find it after the attachment table handler removes the cache entry.
		long userID = RequestContext.get().getCurrUserId();
		DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] { new QFilter("id", "=", userID) });
		String userNumber = dyo.getString("number");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber+"-appaudit");
		String userTask = (String) cache.get("userTask");
		if(userTask!=null) {
			String[] userTaskstr = userTask.split(";");
			this.getModel().setValue("jrx_zct_taskid", userTaskstr[1]);
		}

			// Default opinion text meaning agree, so approving needs no typing; the empty-opinion
			// check in beforeDoOperation only applies if the user clears it.
			this.getModel().setValue("jrx_zct_textareafield", "同意");
	}

	/**
	 * Collects, from the form's configuration record, every head-level key marked type A together
	 * with its baseField,property mapping: rear fields (jrx_headreartype), head fields
	 * (jrx_head_fieldtype) and fields inside header groups (jrx_subhead_filedtype). A later source
	 * overwrites an earlier one for a repeated key. Without a configuration record the map is
	 * empty and beforeBindData reads every head key directly from the bill.
	 */
	private Map<String, String> getbasedatapropfield(String formKey) {
		Map<String, String> basedatapropfield = new HashMap<>();
		DynamicObject mobileterminalData = getMobileterminalData(formKey);
		if (mobileterminalData != null) {// 头部
			DynamicObjectCollection jrx_billheadrear = mobileterminalData.getDynamicObjectCollection("jrx_billheadrear");
			for (DynamicObject data : jrx_billheadrear) {
				if ("A".equals(data.getString("jrx_headreartype"))) {
					basedatapropfield.put(data.getString("jrx_rear_key"), data.getString("jrx_rear_baseproperty"));
				}
			}
			DynamicObjectCollection jrx_billhead = mobileterminalData.getDynamicObjectCollection("jrx_billhead");
			for (DynamicObject data : jrx_billhead) {
				if ("A".equals(data.getString("jrx_head_fieldtype"))) {
					basedatapropfield.put(data.getString("jrx_head_fieldkey"), data.getString("jrx_head_baseproperty"));
				}
			}

			// 分组
			DynamicObjectCollection jrx_headtype = mobileterminalData.getDynamicObjectCollection("jrx_headtype");
			for (DynamicObject data : jrx_headtype) {
				DynamicObjectCollection jrx_headtype_sub = data.getDynamicObjectCollection("jrx_headtype_sub");
				for (DynamicObject headtype : jrx_headtype_sub) {
					if ("A".equals(headtype.getString("jrx_subhead_filedtype"))) {
						basedatapropfield.put(headtype.getString("jrx_subheadkey"),
								headtype.getString("jrx_sub_baseproperty"));
					}
				}
			}
			return basedatapropfield;
		}
		return basedatapropfield;
	}

	/**
	 * Returns all fields of the named entity's cached type, entry fields included, keyed by field
	 * key; it is used to format values of both bills and base data records.
	 */
	private Map<String, IDataEntityProperty> getMetadata(String formKey) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
		return dataEntityType.getAllFields();
	}

	/**
	 * Turns a stored value into display form according to the property type found under fieldkey.
	 * Status keys become status names, decimals are rounded to two places half-up with zero shown
	 * as 0, combo values become item names, booleans become yes/no text and dates are formatted.
	 * Other types, or a key missing from allFields, return the raw value.
	 */
	private Object getFieldValue(String fieldkey, Map<String, IDataEntityProperty> allFields, DynamicObject data) {
		Object message = data.get(fieldkey);

		if (allFields.get(fieldkey) instanceof BillStatusProp) {
			BillStatusProp billStatusProp = (BillStatusProp) allFields.get(fieldkey);

			// 获取单据状态所有的状态选项
			List<BillStatusProp.StatusItemPro> items = billStatusProp.getStatusItems();
			for (BillStatusProp.StatusItemPro item : items) {
				// The status whose key equals the stored value supplies the name; with no match
				// the raw key is returned.
				if (data.get(fieldkey).equals(item.getStatusKey())) {
					message=item.getStatusName();
				}
			}
			return message;
		}else if (allFields.get(fieldkey) instanceof DecimalProp) {
			BigDecimal bigDecimal = data.getBigDecimal(fieldkey);
			// Example: 12.345 becomes 12.35, while 0.000 becomes the integer 0 rather than 0.00.
			if (bigDecimal != null&&(allFields.get(fieldkey) instanceof AmountProp||allFields.get(fieldkey) instanceof DecimalProp)) {
				message=bigDecimal.setScale(2,RoundingMode.HALF_UP);
			}
			if (bigDecimal != null&&bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
				message=0;
			}
		}else if (allFields.get(fieldkey) instanceof ComboProp) {
			ComboProp comboProp = (ComboProp) allFields.get(fieldkey);
			List<ValueMapItem> comboItems = comboProp.getComboItems();
			for (ValueMapItem item : comboItems) {
				// Matching uses contains on the value's text and the last matching item wins: for
				// stored value 12 with items 1 and 12, both match and the name of item 12 is
				// returned.
				if (data.get(fieldkey).toString().contains(item.getValue())) {
					message=item.getName();
				}
			}
			return message;
		}else if(allFields.get(fieldkey) instanceof BooleanProp) {
			 // Boolean values become 是 or 否 (yes or no).
			 boolean boolmess = (Boolean) message;
			 if(boolmess) {
				 message="是";
			 }else {
				 message="否";
			 }
		}else if (allFields.get(fieldkey) instanceof DateTimeProp) {
			Date date = data.getDate(allFields.get(fieldkey).getName());
			if (date != null) {
				// The shared formatter from CBDUtils is cloned before use because SimpleDateFormat
				// keeps mutable state and cannot be shared across threads.
				SimpleDateFormat sdfdate = (SimpleDateFormat) CBDUtils.sdfDate.clone();
				message = sdfdate.format(date);
			}
		}else if(allFields.get(fieldkey) instanceof MulComboProp) {
			MulComboProp multipleChoiceProp = (MulComboProp) allFields.get(fieldkey);
			List<ValueMapItem> comboItems = multipleChoiceProp.getComboItems();
			for (ValueMapItem item : comboItems) {
				if (data.get(fieldkey).equals(item.getValue())) {
					message=item.getName();
				}
			}
			return message;
		}
		return message;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.containsKey("bill")) {
			customParams.get("bill");
		}
		
	}

	/**
	 * Builds one collapsible panel per entry, with one field for each entry field and bill row,
	 * keyed as fieldkey plus row index, and a dashed separator label after each row. With a
	 * configuration record, head-sourced fields (types B and C) are left out of the rows and added
	 * once, unsuffixed, after the last row. Without one, fields come from ent() and receivable
	 * rows outside the user's scope are left out. The keys must match those registDynamicProps
	 * registers and beforeBindData fills.
	 */
	private List<FlexPanelAp> createTabpage() {
		List<FlexPanelAp> lists = new ArrayList<FlexPanelAp>();
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return lists;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		if (task == null&&billData==null)
			return lists;
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			dataEntityType.getProperties();
			//单据赋值
			List<String> department = new ArrayList<>();
			if("jrx_receivables".equals(formKey)) {
				department = department();
			}
			List<List<Object>> listdy=null;
			List<String> enthead =null;
			Map<String, String> basedatapropfield =null;
			Map<String, String> headbasedatapropfield=null;
			
			Map<String, Object> getentfield = getentfield(formKey, billId);
			if(getentfield.size()>0) {
				listdy=(List<List<Object>>) getentfield.get("listdy");
				enthead= (List<String>) getentfield.get("enthead");
				basedatapropfield=(Map<String, String>) getentfield.get("basedatapropfield");
				headbasedatapropfield=(Map<String, String>) getentfield.get("headbasedatapropfield");
			}else {
				listdy = ent();
			}
			for (int i = 0; i < listdy.size(); i++) {
				// Panel key headAp plus i; callers use only its items, which are placed into
				// container jrx_layoutflexap followed by i.
				FlexPanelAp headPanelAp = new FlexPanelAp();
				headPanelAp.setKey("headAp" + i);
				headPanelAp.setName(new LocaleString("Flex"));
				headPanelAp.setCollapsible(true);
				DynamicObjectCollection collection = billData.getDynamicObjectCollection(listdy.get(i).get(1).toString());
				for (int j = 0; j < collection.size(); j++) {
					if(getentfield.size()>0) {
						List<Object> list = listdy.get(i);
						for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
							Object fieldkey = list.get(j2);
							// A field's caption comes from the bill form's control with the same
							// key, so a configured key without a matching form control produces no
							// field.
							for (ControlAp control : formMeta.getItems()) {
								if(!(enthead.contains(fieldkey)||headbasedatapropfield.containsKey(fieldkey))) {
									if(fieldkey.equals(control.getKey())) {
										FieldAp fieldAp = new FieldAp();
										fieldAp.setId(control.getKey() + j);
										fieldAp.setKey(control.getKey() + j);
										fieldAp.setName(new LocaleString(control.getName().toString()));
										fieldAp.setBackColor("#FFFFFF");
										fieldAp.setAutoTextWrap(true);
										fieldAp.setFieldFontSize(11);// 设置字体
										fieldAp.setFieldTextAlign("right");// 居右
										fieldAp.setFireUpdEvt(true);// 更新事件
										// Base data fields carry the source property's display
										// property, so they show the same property of the record
										// as the source bill does.
										if (allFields.get(control.getKey()) instanceof BasedataProp) {
											BasedataField field = new BasedataField();
											field.setId(control.getKey() + j);
											field.setKey(control.getKey() + j);
											BasedataProp iDataEntityProperty = (BasedataProp) allFields.get(control.getKey());
											String displayProp = iDataEntityProperty.getDisplayProp();
											field.setDisplayProp(displayProp);
											fieldAp.setField(field);
										} else {
											TextField field = new TextField();
											field.setId(control.getKey() + j);
											field.setKey(control.getKey() + j);
											fieldAp.setField(field);
										}
										headPanelAp.getItems().add(fieldAp);
										
									}
								}
							}
						}
					}else {
					if(department.size()>0&&"jrx_receivables".equals(formKey)) {
						if(collection.get(j).getDynamicObject("jrx_org")!=null&&!department.contains(collection.get(j).getDynamicObject("jrx_org").getString("id"))) {
							continue;
						}
					}
					for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
						for (ControlAp control : formMeta.getItems()) {
							if (listdy.get(i).get(j2).equals(control.getKey())) {
								boolean hidden = control.isHidden();
								if(!hidden) {
									FieldAp fieldAp = new FieldAp();
									fieldAp.setId(control.getKey() + j);
									fieldAp.setKey(control.getKey() + j);
									fieldAp.setName(new LocaleString(control.getName().toString()));
									fieldAp.setBackColor("#FFFFFF");
									fieldAp.setAutoTextWrap(true);
									fieldAp.setFieldFontSize(11);// 设置字体
									fieldAp.setFieldTextAlign("right");// 居右
									fieldAp.setFireUpdEvt(true);// 更新事件
									if (allFields.get(control.getKey()) instanceof BasedataProp) {
										BasedataField field = new BasedataField();
										field.setId(control.getKey() + j);
										field.setKey(control.getKey() + j);
										BasedataProp iDataEntityProperty = (BasedataProp) allFields.get(control.getKey());
										String displayProp = iDataEntityProperty.getDisplayProp();
										field.setDisplayProp(displayProp);
										fieldAp.setField(field);
									} else {
										TextField field = new TextField();
										field.setId(control.getKey() + j);
										field.setKey(control.getKey() + j);
										fieldAp.setField(field);
									}
									headPanelAp.getItems().add(fieldAp);
									}
								}
							}
						}
					}
					// A separator label keyed jrx_zct_lab plus the row index follows each row that
					// was not skipped.
					LabelAp labelAp = new LabelAp();
					labelAp.setKey("jrx_zct_lab" + j);
					labelAp.setName(new LocaleString("------------"));
					labelAp.setControlLoading(true);
					labelAp.setLabelStyle("2");
					headPanelAp.getItems().add(labelAp);
					// Head-sourced fields are appended only after the last row, so an entry
					// without rows shows none of them.
					if(getentfield.size()>0&&j==(collection.size()-1)) {
						List<Object> list = listdy.get(i);
						for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
							Object fieldkey = list.get(j2);
							for (ControlAp control : formMeta.getItems()) {
								if(enthead.contains(fieldkey)||headbasedatapropfield.containsKey(fieldkey)) {
									if(fieldkey.equals(control.getKey())) {
										FieldAp fieldAp = new FieldAp();
										fieldAp.setId(control.getKey());
										fieldAp.setKey(control.getKey());
										fieldAp.setName(new LocaleString(control.getName().toString()));
										fieldAp.setBackColor("#FFFFFF");
										fieldAp.setAutoTextWrap(true);
										fieldAp.setFieldFontSize(11);// 设置字体
										fieldAp.setFieldTextAlign("right");// 居右
										fieldAp.setFireUpdEvt(true);// 更新事件
										if (allFields.get(control.getKey()) instanceof BasedataProp) {
											BasedataField field = new BasedataField();
											field.setId(control.getKey() );
											field.setKey(control.getKey() );
											BasedataProp iDataEntityProperty = (BasedataProp) allFields.get(control.getKey());
											String displayProp = iDataEntityProperty.getDisplayProp();
											field.setDisplayProp(displayProp);
											fieldAp.setField(field);
										} else {
											TextField field = new TextField();
											field.setId(control.getKey());
											field.setKey(control.getKey());
											fieldAp.setField(field);
										}
										headPanelAp.getItems().add(fieldAp);
									}
								}
							}
						}
					}
				}
				lists.add(headPanelAp);
			}
		return lists;
	}

	public void onGetControl(OnGetControlArgs e) {
	}

	/**
	 * Reads the entry layout from the form's configuration record: one list per configured entry
	 * ([display name, entry key, field keys…]) and, by field type, the A mapping of row base data
	 * properties, the B list of head fields shown inside the entry and the C mapping of head base
	 * data properties. For some forms it then drops entries or fields that do not apply to this
	 * bill. The map is empty when no configuration record exists, which callers take as the signal
	 * to fall back to ent().
	 */
	private Map<String, Object>  getentfield(String formKey,String billId) {
		Map<String, Object> hashMap = new HashMap<>();
		List<List<Object>> listdy = new ArrayList<>();
		List<String> enthead= new ArrayList<>();
		Map<String, String> basedatapropfield=new HashMap<>();
		Map<String, String> headbasedatapropfield=new HashMap<>();
		DynamicObject mobileterminalData = getMobileterminalData(formKey);
		if(mobileterminalData!=null) {
			DynamicObjectCollection jrx_ent_namekey = mobileterminalData.getDynamicObjectCollection("jrx_ent_namekey");
			for (DynamicObject namekey : jrx_ent_namekey) {
				List<Object> listfield = new ArrayList<>();
				listfield.add(namekey.getString("jrx_ent_name"));
				listfield.add(namekey.getString("jrx_ent_key"));
				DynamicObjectCollection jrx_ent_field = namekey.getDynamicObjectCollection("jrx_ent_field");
				for (DynamicObject field : jrx_ent_field) {
					listfield.add(field.getString("jrx_ent_fieldkey"));
					if("A".equals(field.getString("jrx_fieldtype"))) {
						// The mapping value has the form baseField,property, the same shape as in
						// getbasedatapropfield.
						basedatapropfield.put(field.getString("jrx_ent_fieldkey"), field.getString("jrx_field_baseproperty"));
					}else if("B".equals(field.getString("jrx_fieldtype"))) {
						enthead.add(field.getString("jrx_ent_fieldkey"));
					}else if("C".equals(field.getString("jrx_fieldtype"))) {
						headbasedatapropfield.put(field.getString("jrx_ent_fieldkey"), field.getString("jrx_field_baseproperty"));
					}
						
				}
				listdy.add(listfield);
			}

			// For jrx_purreqbill, purchase type A drops the service entry and B drops the material
			// entry. The loop breaks right after removing, because continuing a for-each over a
			// list that was just modified would throw a ConcurrentModificationException.
			if("jrx_purreqbill".equals(formKey)) {
				QFilter filter = new QFilter("id", "=", Long.valueOf(billId));
				DynamicObject queryOne = QueryServiceHelper.queryOne(formKey, "jrx_purtype", filter.toArray());
				if(queryOne!=null) {
					 for (List<Object> list : listdy) {
						if("A".equals(queryOne.get("jrx_purtype"))&&"jrx_serverentity".equals(list.get(1))) {
							listdy.remove(list);
							break;
						}else if("B".equals(queryOne.get("jrx_purtype"))&&"jrx_materialentity".equals(list.get(1))) {
							listdy.remove(list);
							break;
						}
					}

				}
			}else if("jrx_purfindsourcebill".equals(formKey)) {
				QFilter filter = new QFilter("id", "=", Long.valueOf(billId));
				DynamicObject queryOne = QueryServiceHelper.queryOne(formKey, "jrx_purtype,jrx_findtype", filter.toArray());
				if(queryOne!=null) {
					// Removals are collected first and applied afterwards, because several entries
					// may go and the list cannot be changed while it is being iterated. Purchase
					// type A keeps only the material entry of the three (service and asset go), B
					// keeps only service and C keeps only asset. Find type A drops the score, zj
					// and bid entries, B drops price, zj and bid, and C drops price and score.
					List<List<Object>> removelist=new ArrayList<>();
					for (List<Object> list : listdy) {
						if("A".equals(queryOne.get("jrx_purtype"))&&("jrx_serverentity".equals(list.get(1))||"jrx_assetentry".equals(list.get(1)))) {
							removelist.add(list);
						}else if("B".equals(queryOne.get("jrx_purtype"))&&("jrx_materialentity".equals(list.get(1))||"jrx_assetentry".equals(list.get(1)))) {
							removelist.add(list);
						}else if("C".equals(queryOne.get("jrx_purtype"))&&("jrx_materialentity".equals(list.get(1))||"jrx_serverentity".equals(list.get(1)))) {
							removelist.add(list);
						}
						if("A".equals(queryOne.get("jrx_findtype"))&&("jrx_scoreentity".equals(list.get(1))||"jrx_zjentity".equals(list.get(1))||"jrx_bidentity".equals(list.get(1)))) {
							removelist.add(list);
						}else if("B".equals(queryOne.get("jrx_findtype"))&&("jrx_priceentity".equals(list.get(1))||"jrx_zjentity".equals(list.get(1))||"jrx_bidentity".equals(list.get(1)))) {
							removelist.add(list);
						}else if("C".equals(queryOne.get("jrx_findtype"))&&("jrx_priceentity".equals(list.get(1))||"jrx_scoreentity".equals(list.get(1)))) {
							removelist.add(list);
						}
					}
					for (List<Object> list : removelist) {
						listdy.remove(list);
					}

				}
			}else if("jrx_investproject".equals(formKey)) {
				QFilter filter = new QFilter("id", "=", Long.valueOf(billId));
				DynamicObject queryOne = QueryServiceHelper.queryOne(formKey, "jrx_emphasis", filter.toArray());
				if(queryOne!=null) {
					 for (List<Object> list : listdy) {
							// Investment projects marked jrx_emphasis drop the jrx_nomilestone
							// entry; the others drop jrx_milestone.
							if(queryOne.getBoolean("jrx_emphasis")&&"jrx_nomilestone".equals(list.get(1))) {
								listdy.remove(list);
								break;
							}else if(!queryOne.getBoolean("jrx_emphasis")&&"jrx_milestone".equals(list.get(1))) {
								listdy.remove(list);
								break;
							}
					}

				}
			}else if("jrx_capproval".equals(formKey)) {
				QFilter filter = new QFilter("id", "=", Long.valueOf(billId));
				// For jrx_capproval, the counterpart type read from jrx_oppositentry decides which
				// columns leave that entry: a customer drops the supplier columns, a supplier
				// drops the customer columns, and jrx_otherunits drops both sets. queryOne returns
				// a single row, so that one row's type decides.
				DynamicObject queryOne = QueryServiceHelper.queryOne(formKey, "id,jrx_oppositentry.jrx_jczltype", filter.toArray());
				if(queryOne!=null) {
					 if("bd_customer".equals(queryOne.get("jrx_oppositentry.jrx_jczltype"))) {
						 listdy=oppositentry(listdy,"jrx_supplierfenlei,jrx_suppliernumber,jrx_qiyehauxin");
					 }else if("bd_supplier".equals(queryOne.get("jrx_oppositentry.jrx_jczltype"))) {
						 listdy=oppositentry(listdy,"jrx_dffenlei,jrx_kehutype,jrx_clentcreditdj,jrx_clentclass");
					 }else if("jrx_otherunits".equals(queryOne.get("jrx_oppositentry.jrx_jczltype"))) {
						listdy=oppositentry(listdy,"jrx_dffenlei,jrx_kehutype,jrx_clentcreditdj,jrx_clentclass,jrx_supplierfenlei,jrx_suppliernumber,jrx_qiyehauxin");
					}
				}
			}
			
			hashMap.put("listdy", listdy);
			hashMap.put("enthead", enthead);
			hashMap.put("basedatapropfield", basedatapropfield);
			hashMap.put("headbasedatapropfield", headbasedatapropfield);
			return hashMap;
		}
		return hashMap;
	}
	
	
	/**
	 * Removes each comma-separated field key from the field list of the jrx_oppositentry entry, in
	 * place, and returns the same list; keys that are not present are ignored. Example: field
	 * "a,b" turns [name, jrx_oppositentry, a, c, b] into [name, jrx_oppositentry, c].
	 */
	private List<List<Object>>  oppositentry(List<List<Object>> listdy,String field) {

		 for (List<Object> list : listdy) {
			 if(list.get(1).equals("jrx_oppositentry")) {
				 String[] split = field.split(",");
				 for (String string : split) {
					list.remove(string);
				}
			 }
		}
		return listdy;
	}

	/**
	 * Derives the entry layout from the bill form's runtime metadata when there is no
	 * configuration: one list per visible entry grid, [control id, entry key, field keys…], filled
	 * with the keys of visible controls whose parent is that grid, with field groups expanded into
	 * their visible members. It also sets BillName to the caption of the first metadata item. It
	 * returns an empty list when no task or bill can be resolved.
	 */
	private List<List<Object>> ent() {
		List<List<Object>> listdy = new ArrayList<List<Object>>();
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return listdy;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
			if (task == null&&billData==null)
				return listdy;
				// 1.1获取主界面信息
				FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
				DataEntityPropertyCollection properties = dataEntityType.getProperties();
				Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
				// 1.3添加全部分录
				List<Object> lists = new ArrayList<Object>();
				for (ControlAp control : formMeta.getItems()) {
					boolean hidden = control.isHidden();
					if (!hidden) {
						// Index 0 holds the control id rather than the key because the field pass
						// below matches children by parent id.
						if (control instanceof EntryAp) {
							lists.add(control.getId());
							List<Object> pa = new ArrayList<Object>();
							pa.add(control.getId());
							pa.add(control.getKey());
							listdy.add(pa);
						}
					}
				}

				// 1.4按分录key添加全部字段
				for (ControlAp control : formMeta.getItems()) {
					boolean hidden = control.isHidden();
					if(!hidden) {
						// A field control is attached to every entry list whose control id equals
						// its parent id. Field groups contribute their visible children and skip
						// keys already present; plain fields are added only when the entity has a
						// field with that key.
						if (lists.size() > 0) {
							for (Object list : lists) {
								if (control.getParentId().equals(list)) {
									for (List<Object> listd : listdy) {
										if (control.getParentId().equals(listd.get(0))) {
											if (control instanceof EntryFieldGroupAp) {
												EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) control;
												// 获取字段组下的所有字段控件
												List<ControlAp<?>> items = entryFieldGroupAp.getItems();
												for (ControlAp<?> controlAp : items) {
													boolean enthidden = controlAp.isHidden();
													if (!enthidden) {// 字段组下隐藏的不要
														if (!listd.contains(controlAp.getKey())) {
															listd.add(controlAp.getKey());
														}
													}
												}
											} else {
												if (allFields.get(control.getKey()) != null
														&& allFields.get(control.getKey()) != null) {
													listd.add(control.getKey());
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// The first metadata item supplies the form caption used as the bill title.
				ControlAp<?> controlAp = (ControlAp<?>) formMeta.getItems().get(0);
				BillName = controlAp.getName().toString();
		
		// For jrx_receivables the position of the jrx_entrycopy entry is recorded (the last one if
		// it occurs more than once) and that entry is removed.
		if("jrx_receivables".equals(formKey)) {
			int row=-1;
			for (int i = 0; i < listdy.size(); i++) {
				List<Object> list = listdy.get(i);
				if("jrx_entrycopy".equals(list.get(1))) {
					row=i;
				}
			}
			if(row!=-1)
				listdy.remove(row);
		}
		
		// jrx_approvalentry is taken out and appended, so its tab comes last.
		for (int i=0;i<listdy.size();i++) {
			List<Object> list = listdy.get(i);
			if(list.get(1).equals("jrx_approvalentry")) {
				listdy.remove(i);
				listdy.add(list);
			}
		}
		
		return listdy;
	}

	/**
	 * Builds one display field: white background, font size 11, right-aligned wrapped text. It
	 * gets a base data field carrying the source property's display property when properties holds
	 * a BasedataProp under key, else a text field. The key doubles as the id, so it must be the
	 * key the dynamic property was registered under.
	 */
	private FieldAp createPanelField(String name, String key, DataEntityPropertyCollection properties) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setBackColor("#FFFFFF");
		fieldAp.setFieldFontSize(11);// 设置字体
		fieldAp.setAutoTextWrap(true);
		fieldAp.setFieldTextAlign("right");// 居右
		fieldAp.setFireUpdEvt(true);// 更新事件
		if (properties.get(key) instanceof BasedataProp) {
			BasedataField field = new BasedataField();
			field.setId(key);
			field.setKey(key);
			BasedataProp iDataEntityProperty = (BasedataProp) properties.get(key);
			String displayProp = iDataEntityProperty.getDisplayProp();
			field.setDisplayProp(displayProp);
			fieldAp.setField(field);
		} else {
			TextField field = new TextField();
			field.setId(key);
			field.setKey(key);
			fieldAp.setField(field);
		}
		return fieldAp;
	}

	/**
	 * Builds the rear panel headAprear from the configuration's rear list (jrx_billheadrear), one
	 * field per configured name and key, and records each key in head so beforeBindData fills it.
	 * Without a configuration record, or without a task or bill, the panel is empty. The result of
	 * the leading ent() call is discarded, but the call still resets BillName.
	 */
	private FlexPanelAp createDynamicPanelrear() {
		ent();
		// 1.在单据体下面增加一个Flex
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAprear");
		headPanelAp.setName(new LocaleString("Flex"));
		headPanelAp.setCollapsible(true);
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
				return headPanelAp;
				}
				billData = bill;
				formKey = bill.getDataEntityType().getName();
				billId = bill.getPkValue().toString();
				
			} else {
				task = task(taskId);
				formKey = task.getFormKey();
				billId = task.getBusinessKey();
				billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
			}
			if (task == null&&billData==null)
				return headPanelAp;
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();

			Map<String, IDataEntityProperty> metadata = getMetadata(formKey);

			Map<String, List<String>> mobileterminalrear = mobileterminalrear(formKey);
			if (mobileterminalrear.size() > 0) {
				List<String> nameList = mobileterminalrear.get("name");// 名称
				List<String> keyList = mobileterminalrear.get("key");// 字段key
				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					String key = keyList.get(i);
					IDataEntityProperty iDataEntityProperty = metadata.get(key);
					FieldAp fieldAp = createPanelField(name, key, properties);
					headPanelAp.getItems().add(fieldAp);
					head.add(key);
				}
				return headPanelAp;
			}
		return headPanelAp;
	}

	/**
	 * Builds the head panel headAp. With a configuration record it holds exactly the configured
	 * head fields (jrx_billhead), in order. Otherwise it holds each visible, non-entry FieldAp of
	 * the bill form that the entity has as a direct property and that no entry list from ent()
	 * already contains. Every key it adds is recorded in head.
	 */
	private FlexPanelAp createDynamicPanel() {
		List<List<Object>> listdy = ent();
		// 1.在单据体下面增加一个Flex
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		headPanelAp.setName(new LocaleString("Flex"));
		headPanelAp.setCollapsible(true);
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return headPanelAp;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			task = task(taskId);
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		if (task == null&&billData==null)
			return headPanelAp;
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();

			Map<String, List<String>> mobileterminalhead = mobileterminalhead(formKey);
			if(mobileterminalhead.size()>0) {
				List<String> nameList = mobileterminalhead.get("name");//名称
				List<String> keyList = mobileterminalhead.get("key");//字段key
				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					String key= keyList.get(i);
					IDataEntityProperty iDataEntityProperty = properties.get(key);
					FieldAp fieldAp = createPanelField(name,key,properties);
					headPanelAp.getItems().add(fieldAp);
					head.add(key);
				}
				return headPanelAp;
			}
			// Fallback path: a key found anywhere in an entry list, including the id and key
			// slots, counts as belonging to an entry and is left out of the head.
			for (ControlAp control : formMeta.getItems()) {
				if (control instanceof FieldAp) {
					boolean is = false;
					boolean visible = control.getVisible();
					boolean hidden = control.isHidden();
					if (!hidden) {
						for (List<Object> listd : listdy) {
							for (Object list : listd) {
								if (control.getKey().equals(list)) {
									is = true;
								}
							}
						}
					}

					if (!hidden && is == false) {
						if(!(control instanceof EntryFieldAp)) {
							IDataEntityProperty iDataEntityProperty = properties.get(control.getKey());
							if(iDataEntityProperty!=null){
								FieldAp createPanelField = createPanelField(control.getName().toString(), control.getKey(), properties);
								headPanelAp.getItems().add(createPanelField);
								head.add(control.getKey());
							}
						}
					}
					String zh_CN = control.getName().getLocaleValue_zh_CN();
				}
			}
		return headPanelAp;
	}

	/**
	 * Builds one panel per configured header group (headtypeAp0, 1, …), holding those of the
	 * group's field keys that are direct properties of the bill entity, captioned with each
	 * field's display name. Index 0 of each group list is the group name and is skipped. Each key
	 * is also recorded in head.
	 */
	private List<FlexPanelAp> createHeadtype() {
		List<FlexPanelAp> lists = new ArrayList<FlexPanelAp>();
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return lists;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		if (task == null&&billData==null)
			return lists;
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			Map<String, IDataEntityProperty> metadata = getMetadata(formKey);
			List<List<String>> headtypefield = getHeadtypefield(formKey);
			for (int i = 0; i < headtypefield.size(); i++) {
				List<String> list = headtypefield.get(i);
				FlexPanelAp headPanelAp = new FlexPanelAp();
				headPanelAp.setKey("headtypeAp" + i);
				headPanelAp.setName(new LocaleString("Flex"));
				headPanelAp.setCollapsible(true);
				// 循环处理分组中的字段
				for (int j = 1; j < list.size(); j++) {
					String key = list.get(j);// 跳过分组名称
					IDataEntityProperty iDataEntityProperty = properties.get(key);
					if (iDataEntityProperty != null) {
						FieldAp fieldAp = createPanelField(metadata.get(key).getDisplayName().toString(), key, properties);
						headPanelAp.getItems().add(fieldAp);
						head.add(key);
					}
				}
				lists.add(headPanelAp);
			}
		return lists;
	}

	/**
	 * Looks up the workflow task by id and returns null when no task with that id is found.
	 */
	private TaskInfo task(Long taskId) {
		TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
		if (taskInfo == null) {
		return null;
		}
		return taskInfo;
	}

	/**
	 * Registers a non-persisted property for each configured rear key, captioned with the
	 * configured name. It is typed as base data when the bill's property is a BasedataProp (same
	 * base entity, complex type and display property) and as text otherwise. Without a
	 * configuration record nothing is registered.
	 */
	private void registDynamicPropsrear(MainEntityType newMainType, Long taskId) {
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		if (task == null&&billData==null)
			return;
			ent();
			// 1.1获取主界面信息
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			Map<String, List<String>> mobileterminalrear = mobileterminalrear(formKey);
			if (mobileterminalrear.size() > 0) {
				List<String> nameList = mobileterminalrear.get("name");// 名称
				List<String> keyList = mobileterminalrear.get("key");// 字段key
				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					String key = keyList.get(i);
					if (properties.get(key) instanceof BasedataProp) {
						BasedataProp prop = new BasedataProp();
						prop.setDbIgnore(true);// 动态字段不入库
						prop.setName(key);
						prop.setDisplayName(new LocaleString(name));
						prop.setAlias("");
						// 有mainType就可以直接setComplexType
						prop.setBaseEntityId(((BasedataProp) properties.get(key)).getBaseEntityId());
						// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
						MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) properties.get(key)).getBaseEntityId());
						prop.setComplexType(entityType);
						BasedataProp iDataEntityProperty = (BasedataProp) properties.get(key);
						String displayProp = iDataEntityProperty.getDisplayProp();
						prop.setDisplayProp(displayProp);
						newMainType.registerComplexProperty(prop);
					} else {
						TextProp textEdit = new TextProp();
						textEdit.setName(key);
						textEdit.setDisplayName(new LocaleString(name));
						textEdit.setDbIgnore(true);
						textEdit.setAlias("");
						newMainType.registerSimpleProperty(textEdit);
					}
				}
				return;
			}
		return;
	}

	/**
	 * Registers the model properties behind every dynamic field except the rear ones: head keys
	 * (configured, or every visible FieldAp of the form), the keys of each header group, and entry
	 * keys for each bill row with the row index appended, plus unsuffixed head-sourced entry
	 * fields after the last row. Naming and the configured or fallback split follow
	 * createDynamicPanel, createHeadtype and createTabpage, so each field built there has a
	 * property here.
	 */
	private void registDynamicProps(MainEntityType newMainType, Long taskId) {

		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return;
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		if (task == null&&billData==null)
			return;
			List<List<Object>> listdy=null;
			List<String> enthead =null;
			Map<String, String> basedatapropfield =null;
			Map<String, String> headbasedatapropfield=null;
			
			Map<String, Object> getentfield = getentfield(formKey, billId);
			if(getentfield.size()>0) {
				listdy=(List<List<Object>>) getentfield.get("listdy");
				enthead= (List<String>) getentfield.get("enthead");
				basedatapropfield=(Map<String, String>) getentfield.get("basedatapropfield");
				headbasedatapropfield=(Map<String, String>) getentfield.get("headbasedatapropfield");
			}else {
				listdy = ent();
			}
			FlexPanelAp headPanelAp = new FlexPanelAp();
			headPanelAp.setKey("headAp");
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);

			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
			
			DataEntityPropertyCollection properties = dataEntityType.getProperties();

			Map<String, IDataEntityProperty> metadata = getMetadata(formKey);

			Map<String, List<String>> mobileterminalhead = mobileterminalhead(formKey);
			if(mobileterminalhead.size()>0) {
				List<String> nameList = mobileterminalhead.get("name");//名称
				List<String> keyList = mobileterminalhead.get("key");//字段key
				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					String key= keyList.get(i);
					// The form control's caption replaces the configured name whenever a control
					// with that key exists.
					for (ControlAp control : formMeta.getItems()) {
						if(key.equals(control.getKey())) {
							name=control.getName().toString();
						}
					}
					createFieldProp(metadata,key,newMainType,new LocaleString(name));
				}
			}else {
			for (ControlAp control : formMeta.getItems()) {
			if (control instanceof FieldAp) {
					boolean visible = control.getVisible();
					boolean hidden = control.isHidden();
					if (!hidden) {
						IDataEntityProperty iDataEntityProperty = properties.get(control.getKey());
						// Creator and base data fields become base data properties bound to the
						// same base entity, so they can hold a record and show its display
						// property; every other field becomes a text property.
						if(iDataEntityProperty instanceof CreaterProp||iDataEntityProperty instanceof BasedataProp) {
							BasedataProp prop = new BasedataProp();
							prop.setDbIgnore(true);// 动态字段不入库
							prop.setName(control.getKey());
							prop.setDisplayName(new LocaleString(control.getName().toString()));
							prop.setAlias("");
							// 有mainType就可以直接setComplexType
							prop.setBaseEntityId(((BasedataProp) properties.get(control.getKey())).getBaseEntityId());
							// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
							MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) properties.get(control.getKey())).getBaseEntityId());
							prop.setComplexType(entityType);
							BasedataProp iDataEntityProperty1 = (BasedataProp) properties.get(control.getKey());
							String displayProp = iDataEntityProperty1.getDisplayProp();
							prop.setDisplayProp(displayProp);
							newMainType.registerComplexProperty(prop);
						}else {
							TextProp textEdit = new TextProp();
							textEdit.setName(control.getKey());
							textEdit.setDisplayName(new LocaleString(control.getName().toString()));
							textEdit.setDbIgnore(true);
							textEdit.setAlias("");
							newMainType.registerSimpleProperty(textEdit);
						}
						}
					}
				}
	
				
			}
			
		List<List<String>> headtypefield = getHeadtypefield(formKey);
			for (List<String> list : headtypefield) {	
				for (int j = 1; j < list.size(); j++) {
					// name stays null when no form control has the key; createFieldProp uses it
					// only for text properties.
					LocaleString name=null;
					for (ControlAp control : formMeta.getItems()) {
						if(list.get(j).equals(control.getKey())) {
							name=control.getName();
						}
					}
						createFieldProp(metadata,list.get(j),newMainType,name);
				}
			}
	
		for (int i = 0; i < listdy.size(); i++) {
			DynamicObjectCollection collection = billData.getDynamicObjectCollection(listdy.get(i).get(1).toString());
			// The receivable scope list is loaded again for each entry.
			List<String> department = new ArrayList<>();
			if("jrx_receivables".equals(formKey)) {
				department = department();
			}
			for (int j = 0; j < collection.size(); j++) {
				if(getentfield.size()>0) {
					List<Object> list = listdy.get(i);
					for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
						Object fieldkey = list.get(j2);
						for (ControlAp control : formMeta.getItems()) {
							// Configured path: row fields are registered once per row as key plus
							// row index; head-sourced B and C fields are skipped here and
							// registered once after the last row.
							if(!(enthead.contains(fieldkey)||headbasedatapropfield.containsKey(fieldkey))) {
								if(fieldkey.equals(control.getKey())) {
									if (metadata.get(control.getKey()) instanceof BasedataProp) {
										BasedataProp prop = new BasedataProp();
										prop.setDbIgnore(true);// 动态字段不入库
										prop.setName(control.getKey() + j);
										prop.setDisplayName(new LocaleString(control.getName().toString()));
										prop.setAlias("");
										// 有mainType就可以直接setComplexType
										prop.setBaseEntityId(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
										// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
										MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
										prop.setComplexType(entityType);
										BasedataProp iDataEntityProperty = (BasedataProp) metadata.get(control.getKey());
										String displayProp = iDataEntityProperty.getDisplayProp();
										prop.setDisplayProp(displayProp);
										newMainType.registerComplexProperty(prop);
									} else {
										TextProp textEdit = new TextProp();
										textEdit.setName(control.getKey() + j);
										textEdit.setDisplayName(new LocaleString(control.getName().toString()));
										textEdit.setDbIgnore(true);
										textEdit.setAlias("");
										newMainType.registerSimpleProperty(textEdit);
									}
								}
							}
						}
					}
				}else {
				// Fallback path skips out-of-scope receivable rows, so those rows get no
				// properties; createTabpage and beforeBindData skip the same rows.
				if(department.size()>0&&"jrx_receivables".equals(formKey)) {
					if(collection.get(j).getDynamicObject("jrx_org")!=null&&!department.contains(collection.get(j).getDynamicObject("jrx_org").getString("id"))) {
						continue;
					}
				}
				for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
					for (ControlAp control : formMeta.getItems()) {
						if (listdy.get(i).get(j2).equals(control.getKey())) {
							boolean hidden = control.isHidden();
							if(!hidden) {
								if (metadata.get(control.getKey()) instanceof BasedataProp) {
									BasedataProp prop = new BasedataProp();
									prop.setDbIgnore(true);// 动态字段不入库
									prop.setName(control.getKey() + j);
									prop.setDisplayName(new LocaleString(control.getName().toString()));
									prop.setAlias("");
									// 有mainType就可以直接setComplexType
									prop.setBaseEntityId(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
									// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
									MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
									prop.setComplexType(entityType);
									BasedataProp iDataEntityProperty = (BasedataProp) metadata.get(control.getKey());
									String displayProp = iDataEntityProperty.getDisplayProp();
									prop.setDisplayProp(displayProp);
									newMainType.registerComplexProperty(prop);
								} else {
									TextProp textEdit = new TextProp();
									textEdit.setName(control.getKey() + j);
									textEdit.setDisplayName(new LocaleString(control.getName().toString()));
									textEdit.setDbIgnore(true);
									textEdit.setAlias("");
									newMainType.registerSimpleProperty(textEdit);
								}
							}
						}
					}
				}
				}
				if(getentfield.size()>0&&j==(collection.size()-1)) {
					List<Object> list = listdy.get(i);
					for (int j2 = 2; j2 < listdy.get(i).size(); j2++) {
						Object fieldkey = list.get(j2);
						for (ControlAp control : formMeta.getItems()) {
							if(enthead.contains(fieldkey)||headbasedatapropfield.containsKey(fieldkey)) {
								if(fieldkey.equals(control.getKey())) {
									if (metadata.get(control.getKey()) instanceof BasedataProp) {
										BasedataProp prop = new BasedataProp();
										prop.setDbIgnore(true);// 动态字段不入库
										prop.setName(control.getKey());
										prop.setDisplayName(new LocaleString(control.getName().toString()));
										prop.setAlias("");
										// 有mainType就可以直接setComplexType
										prop.setBaseEntityId(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
										// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
										MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) metadata.get(control.getKey())).getBaseEntityId());
										prop.setComplexType(entityType);
										BasedataProp iDataEntityProperty = (BasedataProp) metadata.get(control.getKey());
										String displayProp = iDataEntityProperty.getDisplayProp();
										prop.setDisplayProp(displayProp);
										newMainType.registerComplexProperty(prop);
									} else {
										TextProp textEdit = new TextProp();
										textEdit.setName(control.getKey());
										textEdit.setDisplayName(new LocaleString(control.getName().toString()));
										textEdit.setDbIgnore(true);
										textEdit.setAlias("");
										newMainType.registerSimpleProperty(textEdit);
									}
								}
							}
						}
					}
				}
			}
		}
		
		
	}

	/**
	 * Registers one non-persisted property under key: typed as base data, with the display name of
	 * the bill's own property, when metadata has a BasedataProp for key; otherwise typed as text
	 * with the given name.
	 */
	private void createFieldProp(Map<String, IDataEntityProperty> metadata, String key,
			MainEntityType newMainType,LocaleString name) {
		if (metadata.get(key) instanceof BasedataProp) {
			BasedataProp prop = new BasedataProp();
			prop.setDbIgnore(true);// 动态字段不入库
			prop.setName(key);
			prop.setDisplayName(metadata.get(key).getDisplayName());
			prop.setAlias("");
			// 有mainType就可以直接setComplexType
			prop.setBaseEntityId(((BasedataProp) metadata.get(key)).getBaseEntityId());
			// 3. 基础资料类型字段注册时，因基础资料的Id都为Long，没法设值
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) metadata.get(key)).getBaseEntityId());
			prop.setComplexType(entityType);
			BasedataProp iDataEntityProperty = (BasedataProp) metadata.get(key);
			String displayProp = iDataEntityProperty.getDisplayProp();
			prop.setDisplayProp(displayProp);
			newMainType.registerComplexProperty(prop);
		} else {
			TextProp textEdit = new TextProp();
			textEdit.setName(key);
			textEdit.setDisplayName(name);
			textEdit.setDbIgnore(true);
			textEdit.setAlias("");
			newMainType.registerSimpleProperty(textEdit);
		}
	}

	/**
	 * Returns the configured head fields as parallel name and key lists in configuration order.
	 * The map has no entries at all when the form has no configuration record, which callers check
	 * with size().
	 */
	private Map<String, List<String>> mobileterminalhead(String formkey) {
		Map<String, List<String>> map = new HashMap<>();
		List<String> nameList = new ArrayList<>();
		List<String> keyList = new ArrayList<>();
		DynamicObject mobileterminal = getMobileterminalData(formkey);
		if (mobileterminal != null) {
			DynamicObjectCollection billhead = mobileterminal.getDynamicObjectCollection("jrx_billhead");
			for (DynamicObject bill : billhead) {
				nameList.add(bill.getString("jrx_head_fieldname"));
				keyList.add(bill.getString("jrx_head_fieldkey"));
			}
			map.put("name", nameList);
			map.put("key", keyList);
			return map;
		}
		return map;
	}

	/**
	 * Same as mobileterminalhead but for the rear list jrx_billheadrear; the key list can be empty
	 * while the map itself is not, which beforeBindData uses to hide the rear panel.
	 */
	private Map<String, List<String>> mobileterminalrear(String formkey) {
		Map<String, List<String>> map = new HashMap<>();
		List<String> nameList = new ArrayList<>();
		List<String> keyList = new ArrayList<>();
		DynamicObject mobileterminal = getMobileterminalData(formkey);
		if (mobileterminal != null) {
			DynamicObjectCollection billhead = mobileterminal.getDynamicObjectCollection("jrx_billheadrear");
			for (DynamicObject bill : billhead) {
				nameList.add(bill.getString("jrx_rear_name"));
				keyList.add(bill.getString("jrx_rear_key"));
			}
			map.put("name", nameList);
			map.put("key", keyList);
			return map;
		}
		return map;
	}

	/**
	 * Returns one list per configured header group: the group name at index 0 followed by its
	 * field keys, such as [Basic info, jrx_a, jrx_b]; the result is empty without a configuration
	 * record.
	 */
	private List<List<String>> getHeadtypefield(String formkey) {

		List<List<String>> list = new ArrayList<>();
		DynamicObject mobileterminal = getMobileterminalData(formkey);
		if (mobileterminal != null) {
			DynamicObjectCollection headtype = mobileterminal.getDynamicObjectCollection("jrx_headtype");
			for (DynamicObject type : headtype) {
				List<String> fieldlist = new ArrayList<>();
				fieldlist.add(type.getString("jrx_headtypename"));
				DynamicObjectCollection headtype_sub = type.getDynamicObjectCollection("jrx_headtype_sub");
				for (DynamicObject sub : headtype_sub) {
					fieldlist.add(sub.getString("jrx_subheadkey"));
				}
				list.add(fieldlist);
			}
			return list;
		}

		return list;
	}

	/**
	 * Finds the jrx_mobileterminal configuration whose jrx_bills number equals formkey and loads
	 * it in full. For jrx_capproval the match is narrowed to the contract sort of the current bill
	 * when one is known. It returns null when nothing matches, and each caller turns that into an
	 * empty result.
	 */
	private DynamicObject getMobileterminalData(String formkey) {
		QFilter filter = new QFilter("jrx_bills.number", "=", formkey);
		if("jrx_capproval".equals(formkey)) {
			String contracttype = getContracttype();
			if(StringUtils.isNotEmpty(contracttype)) {
				filter.and("jrx_contractsort.number","=",contracttype);
			}
		}
		DynamicObject jrx_mobileterminal = QueryServiceHelper.queryOne("jrx_mobileterminal", "id", filter.toArray());
		if(jrx_mobileterminal!=null) {
			return BusinessDataServiceHelper.loadSingle(jrx_mobileterminal.getLong("id"), "jrx_mobileterminal");
		}
		return null;
	}
	
	/**
	 * Reads the bill id at cache index 3 and returns the number of that jrx_capproval bill's
	 * jrx_csno record, or null when the cache entry, the bill or the record is missing.
	 */
	private String getContracttype() {
		String type =null;
		long userID = RequestContext.get().getCurrUserId();
		DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] { new QFilter("id", "=", userID) });
		String userNumber = dyo.getString("number");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber+"-appaudit");
		String userTask = (String) cache.get("userTask");
		if(StringUtils.isNotEmpty(userTask)) {
			String[] split = userTask.split(";");
			DynamicObject capproval = BusinessDataServiceHelper.loadSingle("jrx_capproval", "id,jrx_csno", new QFilter[] { new QFilter("id",  "=",  Long.parseLong(split[3])) });
			if(capproval!=null&&capproval.getDynamicObject("jrx_csno")!=null)
				type = capproval.getDynamicObject("jrx_csno").getString("number");
			return type;
		}
		return type;
	}

	/**
	 * Collects the masterid values of the base data in the jrx_examinescope of each
	 * jrx_receivableslimits record that names the current user as examiner; row filtering compares
	 * these with the id of each receivable row's jrx_org.
	 */
	private List<String> department() {
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter filter = new QFilter("jrx_examineuser.id", "=", currentUserId);
		DynamicObject[] receivableslimits = BusinessDataServiceHelper.load("jrx_receivableslimits", "jrx_examinescope", filter.toArray());
		List<String> list =new ArrayList<String>();
		if(receivableslimits.length >0) {
			for (DynamicObject rec : receivableslimits) {
				DynamicObjectCollection examinescope = rec.getDynamicObjectCollection("jrx_examinescope");
				for (DynamicObject ex : examinescope) {
					DynamicObject basedataDynamic = ex.getDynamicObject("fbasedataid");
					list.add(basedataDynamic.getString("masterid"));
				}
			}
			return list;
		}
		return list;
	}

	/**
	 * Hooks up the attachment table jrx_zct_allatt: this plugin listens for its column creation,
	 * and MyMobTablePackageDataHandlera supplies its rows.
	 */
	@Override
	public void initialize() {
		super.initialize();
		MobTable mobTable = this.getControl("jrx_zct_allatt");
		mobTable.addBeforeCreateMobTableColumnsListener(this);
		mobTable.addMobTablePackageDataHandlerListener(new IMobTablePackageDataHandlerListener() {
			@Override
			public void createMobTablePackageDataHandler(MobTablePackageDataHandlerEvent handlerEvent) {
				handlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandlera());
			}
		});
	}

	/**
	 * Adds list columns for the fields of the first entry only, each bound as entryKey.fieldKey
	 * with its sequence set to the field's position in the entry list; nothing is added unless a
	 * task exists.
	 */
	public void createListColumns(BeforeCreateListColumnsArgs e) {

		List<List<Object>> listdy = ent();

		List<IListColumn> columns = e.getListColumns();

		Long taskId = getTaskId();
		TaskInfo task = task(taskId);
		if (task != null) {
			String formKey = task.getFormKey();
			String pkId = task.getBusinessKey();
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);

			// The loop runs once, for index 0.
			for (int i = 0; i < 1; i++) {
				List<Object> lists = listdy.get(0);
				for (int j = 2; j < lists.size(); j++) {
					for (ControlAp object : formMeta.getItems()) {
						if (object.getKey().equals(lists.get(j))) {
							String name = object.getName().toString();
							ListColumn column = createListColumn(lists.get(j).toString(), name, j);
							column.setFieldName(lists.get(1).toString() + "." + lists.get(j).toString());
							column.setEntityName(lists.get(1).toString());
							columns.add(column);
						}
					}

				}
			}
		}

	}

	/**
	 * Creates a column whose caption is caption, whose key, list field key and field name are all
	 * key, with sequence colIndex and width 8%; createListColumns then replaces the field name
	 * with the entry-qualified one.
	 */
	private ListColumn createListColumn(String key, String caption, int colIndex) {
		ListColumn col = new ListColumn();
		col.setCaption(new LocaleString(caption));
		col.setListFieldKey(key);
		col.setKey(key);
		col.setFieldName(key);
		col.setSeq(colIndex);
		col.setWidth(new LocaleString("8%"));
		return col;
	}

	/**
	 * Row source for the attachment table: one row per attachment of the bill, with a name column
	 * and a URL column.
	 */
	class MyMobTablePackageDataHandlera extends MobTablePackageDataHandler {

		public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

			List<Map<String, Object>> attachments = attachment();

			List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
			MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
			List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

			for (int index = 0; index < attachments.size(); index++) {
				// Each row starts from a template built for the table's columns and then gets the
				// attachment's name and url.
				MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
				mobTableRowData.setValue("jrx_zct_attname", attachments.get(index).get("name"));
				mobTableRowData.setValue("jrx_zct_atturl", attachments.get(index).get("url"));
				mobTableRowDataList.add(mobTableRowData);
			}

			mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
			mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));

			//清除缓存信息
			long userID = RequestContext.get().getCurrUserId();
			DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "number,username", new QFilter[] { new QFilter("id", "=", userID) });
			String userNumber = dyo.getString("number");
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(userNumber+"-appaudit");
			// Removing the entry ends the cache-based lookups: from here on getTaskId returns 0
			// and bill() returns null for this user until the entry is written again, and the task
			// id survives only in jrx_zct_taskid.
			cache.remove("userTask");

			return mobTableHandleResult;
		}
	}

	/**
	 * Gathers the attachments of each visible attachment panel on the bill form, each as the map
	 * returned by AttachmentServiceHelper; the page reads name, url and attPkId from these maps.
	 * The list is empty when no task or bill is resolved or the task id is 0.
	 */
	private List<Map<String, Object>> attachment() {
		Long taskId = getTaskId();
		DynamicObject bill = null;
		TaskInfo task = null;
		DynamicObject billData = null;
		String formKey = null;
		String billId = null;
		task = task(taskId);
		if (task == null) {
			bill = bill();
			if (bill == null) {
			return new ArrayList<Map<String, Object>>();
			}
			billData = bill;
			formKey = bill.getDataEntityType().getName();
			billId = bill.getPkValue().toString();
			
		} else {
			formKey = task.getFormKey();
			billId = task.getBusinessKey();
			billData = BusinessDataServiceHelper.loadSingle(billId, formKey);
		}
		List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
		if (task == null&&billData==null)
			return attachments;
			if (taskId == 0) {
				return new ArrayList<Map<String, Object>>();
			}
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
			for (ControlAp control : formMeta.getItems()) {
				boolean hidden = control.isHidden();
				if (!hidden) {
					if (control instanceof AttachmentPanelAp) {
						 List<Map<String, Object>> list  = AttachmentServiceHelper.getAttachments(formKey, billId, control.getKey());
						 for (Map<String, Object> map : list) {
							 attachments.add(map);
						}
					}
				}
			}
			return attachments;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	public void beforeBindData(BeforeBindDataEvent e) {
	}

}
