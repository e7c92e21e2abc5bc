/*
 * Shows the current user's workflow tasks to handle as a list, builds its columns, and loads its
 * rows through an inner data provider that calls TaskService with the "toHandle" type. The
 * page-cache values "entityNumber", "transfer" and "delegate" are shared state: they choose which
 * columns appear, how the sendername field maps to SQL, and which entity the provider queries.
 * Before querying, the provider rewrites handlestate filters into active and suspensionstate
 * conditions, then turns filters and sort order into SQL text through buildFilter and
 * getOrderByStr. Clicking a subject link opens the approval page in a new tab, and its close
 * callback re-registers the list listeners and refreshes both the parent navigation bar and the
 * grid.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

public class TaskagentsWorkflowFormplugin extends WorkflowTCDataPlugin 
{
	private static final String BTNWITHDRAW_TRANSFER = "btnwithdraw_transfer";
	private static final String BTNCIRCULATED = "btncirculated";
	private static final String CREATEDATE = "createdate";
	private static final String HANDLESTATE = "handlestate";
	private static final String SUBJECT = "subject";
	private static final String STARTNAME = "startname";
	private static final String ENTITYNAME = "entityname";
	private static final String BILLNO = "billno";
	private static final String BTNTRANSFER = "btntransfer";
	private static final String SENDERNAME = "sendername";
	private static final String BIZTRACENO = "biztraceno";
	

	/**
	 * Builds each column from a {caption, field key} pair, with captions loaded from localized
	 * resources. In delegate mode, slots 7 to 10 are overwritten: for example, slot 8 changes from
	 * createdate to delegatetime, createdate moves to slot 9, and the blank pair in slot 10
	 * becomes priorityshow, so the trustee and delegation-time columns fit in without making the
	 * array longer.
	 */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		final String entitynum = getPageCache().get("entityNumber");
		String[][] arrays = new String[][] { { "Id", "id" },
				{ ResManager.loadKDString("单据编码", "WorkflowTCToHandlePlugin_1", "bos-wf-formplugin", new Object[0]), "billno" },
				{ ResManager.loadKDString("单据", "WorkflowTCToHandlePlugin_2", "bos-wf-formplugin", new Object[0]), "entityname" },
				{ ResManager.loadKDString("发起人", "WorkflowTCToHandlePlugin_3", "bos-wf-formplugin", new Object[0]), "startname" },
				{ ResManager.loadKDString("主题", "WorkflowTCToHandlePlugin_4", "bos-wf-formplugin", new Object[0]), "subject" },
				{ ResManager.loadKDString("状态", "WorkflowTCToHandlePlugin_5", "bos-wf-formplugin", new Object[0]), "handlestate" },
				{ ResManager.loadKDString("当前节点", "WorkflowTCToHandlePlugin_6", "bos-wf-formplugin", new Object[0]), "name" },
				{ ResManager.loadKDString("上一步处理人", "WorkflowTCToHandlePlugin_7", "bos-wf-formplugin", new Object[0]), "sendername" },
				{ ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), "createdate" }, { " ", "priorityshow" },{ "", "" }, { ResManager.loadKDString("业务跟踪号", "WorkflowTCToHandlePlugin_25", "bos-wf-formplugin", new Object[0]), "biztraceno" },  };
		String transferName = getPageCache().get("transfer");
		String delegate = getPageCache().get("delegate");
		// Transfer mode is checked first and wins over delegate mode. It keeps the sendername
		// field and only changes the caption, which is filled in with the configured transfer
		// name.
		if (WfUtils.isNotEmpty(transferName)) {
			arrays[7] = new String[] { String.format(
					ResManager.loadKDString("%s给", "WorkflowTCToHandlePlugin_9", "bos-wf-formplugin", new Object[0]),
					new Object[] { WfConfigurationUtil.getTransferName() }), "sendername" };
		}else if(!WfUtils.isEmpty(delegate)){
			arrays[7] = new String[] { ResManager.loadKDString("受托人", "WorkflowTCToHandlePlugin_22", "bos-wf-formplugin", new Object[0]), "trustee" };
			arrays[8] = new String[] { ResManager.loadKDString("委托时间", "WorkflowTCToHandlePlugin_23", "bos-wf-formplugin", new Object[0]), "delegatetime" };
			arrays[9] = new String[] { ResManager.loadKDString("创建时间", "WorkflowTCToHandlePlugin_8", "bos-wf-formplugin", new Object[0]), "createdate" };
			arrays[10] = new String[]{" ", "priorityshow"};
		}
		// A new, empty map is made on every call and shared by all createListColumn calls in this
		// loop only.
		Map<String, String> entityMap = new HashMap<String, String>();
		List<IListColumn> columns = args.getListColumns();
		// Columns are parented to the first ListGridView child of the event source. If there is no
		// such child, they fall back to the source container itself.
		Container container = (Container) args.getSource();
		for (Object control : container.getItems()) {
			if (control instanceof ListGridView) {
				container = (Container) control;
				break;
			}
		}

		// Several listeners (registerListener, afterCreateNewData, closedCallBack) send events
		// here. Leaving when columns already exist stops the same set from being added twice.
		if (!columns.isEmpty()) {
			return;
		}
		for (String[] str : arrays) {
			IListColumn column = createListColumn(str, "wf_task", entityMap, entitynum);
			column.setParent(container);
			column.setParentViewKey(container.getKey());
			column.setBlankFieldCanOrderAndFilter(true);
			if ("subject".equals(str[1])) {
				column.setHyperlink(true);
			}

			// biztraceno is built but hidden, and the condition below also leaves it out of
			// sorting and filtering.
			if (("active".equals(str[1])) || ("biztraceno".equals(str[1]))) {
				column.setVisible(0);
			}

			// Only these keys can be sorted and filtered. Each of them has an entry in
			// getOrderByStr's map, and a sortable key without one there would add the literal text
			// null to the ORDER BY.
			if (("billno".equals(str[1])) || ("startname".equals(str[1])) || ("entityname".equals(str[1])) || ("subject".equals(str[1])) || ("name".equals(str[1]))
					|| ("delegatetime".equals(str[1])) || ("createdate".equals(str[1])) || ("handlestate".equals(str[1])) || ("sendername".equals(str[1])))

			{
				column.setColumnOrderAndFilter(true);
			} else {
				column.setColumnOrderAndFilter(false);
			}

			columns.add(column);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the provider that the superclass set up. The user id and entity number are
		// captured once, when the provider is created, and not read again on each query.
		super.beforeCreateListDataProvider(args);
		String userId = RequestContext.get().getUserId();
		args.setListDataProvider(new ToHandleListDataProvider(userId, getPageCache().get("entityNumber")));
	}

	/**
	 * Sends the list's column, data-provider and hyperlink events to this plugin's handlers, and
	 * makes the plugin the click listener for the two labels handled in click.
	 */
	public void registerListener(EventObject e) 
	{
		//view table
		BillList billlistap = (kd.bos.list.BillList) getControl("billlistap");
		// Once the selection is cleared, the transfer and circulate buttons are enabled again.
		billlistap.addClearSelectionListener(args -> {
			getView().setEnable(Boolean.TRUE, new String[] { "btntransfer", "btncirculated" });
		});
		billlistap.addCreateListColumnsListener(new CreateListColumnsListener() {
            public void createListColumns(BeforeCreateListColumnsArgs paramBeforeCreateListColumnsArgs) {
                TaskagentsWorkflowFormplugin.this.beforeCreateListColumns(paramBeforeCreateListColumnsArgs);
            }
        });
       
        billlistap.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs paramBeforeCreateListDataProviderArgs) {
                TaskagentsWorkflowFormplugin.this.beforeCreateListDataProvider(paramBeforeCreateListDataProviderArgs);
            }
        });
        billlistap.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
                // Subject is the only column marked as a hyperlink. The handler does not look at
                // which cell was clicked; it reads the currently selected row.
                TaskagentsWorkflowFormplugin.this.hyperLinkClickC(paramHyperLinkClickEvent);
            }
        });
        
      	Label label = this.getControl("jrx_notifymore");
        label.addClickListener(this);    
        Label label2 = this.getControl("jrx_refresh");
        label2.addClickListener(this);       
	}

	
    /**
     * Requires a selected row whose primary key is a Long. Loads that wf_task and opens the
     * approval page in a main-window tab. The "approvalcallback" id ties the page's closing to
     * closedCallBack.
     */
    public void hyperLinkClickC(HyperLinkClickEvent e) 
    {
		BillList workflowgrid = (BillList) getControl("billlistap");
        Long id = (Long) workflowgrid.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "wf_task");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wf_approvalpage_bac");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "toHandle");
        // pCaption is read by property index 11 of the loaded task, not by name, so it depends on
        // the property order of the wf_task entity.
        map.put("pCaption", task.get(11));
        map.put("taskId", id);
        map.put("billExist", true);
        map.put("page", "page");
        showParameter.setCustomParams(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "approvalcallback"));
        getView().showForm(showParameter);
    }

    /**
     * Only "approvalcallback" gets extra handling. Other ids, such as the message-center
     * "jrx_actualpurentry", only reach the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
    	super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId != null && actionId.equals("approvalcallback")){
        	BillList workflowgrid=(BillList)getControl("billlistap");
            WorkflowTCDataPluginUtil.clearSelectData(getView());
            // Adding these listeners again does not duplicate columns, because
            // beforeCreateListColumns returns early once the grid already has columns.
            workflowgrid.addCreateListColumnsListener(new CreateListColumnsListener() {
    			
    			@Override
    			public void createListColumns(BeforeCreateListColumnsArgs args) {
    				beforeCreateListColumns(args);
    				
    			}
    		});
    		workflowgrid.addCreateListDataProviderListener(new CreateListDataProviderListener() {
    			@Override
    			public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    				beforeCreateListDataProvider(args);
    			}
    		});
        	// The parent view and its navigation bar may be missing, for example when the page is
        	// not hosted in a parent view. In that case only the grid is refreshed.
        	IFormView parentView = getView().getParentView();
        	if (parentView != null) {
                WFNavigationBar wfNavBar = (WFNavigationBar) parentView.getControl("wfnavigationbarap");
                if (wfNavBar != null) {
                    wfNavBar.refreshData(parentView);
                    // Pushes the parent's refreshed navigation-bar state to the client. Without
                    // this, the refreshData call would not be visible.
                    getView().sendFormAction(parentView);
                }
            }
        	workflowgrid.refresh();
        }
		
    }
    
    @Override
    public void click(EventObject e)
    {
        super.click(e);
        // The cast assumes the click source is a Label, which holds for the two labels registered
        // in registerListener.
        Label source = (Label) e.getSource();
        String key = source.getKey();
        if(key.equals("jrx_notifymore"))
        {
        	FormShowParameter showParameter = new FormShowParameter();
    		showParameter.setFormId("wf_msg_center");
    		showParameter.getOpenStyle().setShowType(ShowType.Modal);
    		showParameter.setCloseCallBack(new CloseCallBack(this,
    		"jrx_actualpurentry"));
    		getView().showForm(showParameter);
        }
        else if(key.equals("jrx_refresh"))
        {
        	BillList workflowgrid=(BillList)getControl("billlistap");
        	workflowgrid.refresh();
        }
        
    }    
    
	/**
	 * Default form, used by getData: includes the sendername mapping and runs the non-count path.
	 */
	public Map<String, List<Object>> buildFilter(List<QFilter> qFilters) {
		return buildFilter(qFilters, true, false);
	}

	/**
	 * Maps list field keys to SQL column expressions using the table aliases a, b, c, p and cl,
	 * which must match the query that later receives the filter text. For example, with the
	 * display setting on, a transfer name cached and isNeedsendername true, sendername maps to
	 * c.fassigneeformat. When isNeedsendername is false, plain columns are used whatever the
	 * display setting.
	 */
	public Map<String, List<Object>> buildFilter(List<QFilter> qFilters, boolean isNeedsendername,
			boolean isFromCount)
    {
		// With no filters, an empty map is returned, and the provider then sends an empty filter
		// string and an empty parameter list.
		if (qFilters.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>(20);
		formFieldMapSQLFiled.put("id", "a.fid");
		formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
		formFieldMapSQLFiled.put("billno", "a.fbillno");
		formFieldMapSQLFiled.put("biztraceno", "a.FBIZTRACENO");
		formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
		formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");
		formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
		formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
		formFieldMapSQLFiled.put("name", "b.fname");
		formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
		formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
		formFieldMapSQLFiled.put("active", "a.FISACTIVE");
		formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
		formFieldMapSQLFiled.put("priority", "c.fpriority");
		formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
		formFieldMapSQLFiled.put("delegatetime", "p.fcreatedate");
		String transferName = getPageCache().get("transfer");
		if ((WfConfigurationUtil.isDisplaySetting()) && (isNeedsendername)) {
			formFieldMapSQLFiled.put("startname", "b.fstartnameformat");

			if (WfUtils.isNotEmpty(transferName)) {
				formFieldMapSQLFiled.put("sendername", "c.fassigneeformat");
			} else {
				formFieldMapSQLFiled.put("sendername", "b.fsendernameformat");
			}
		} else if (isNeedsendername) {
			formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");

			if (WfUtils.isNotEmpty(transferName)) {
				formFieldMapSQLFiled.put("sendername", "c.fassignee");
			} else {
				formFieldMapSQLFiled.put("sendername", "b.fsendername");
			}
		} else {
			formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
			formFieldMapSQLFiled.put("sendername", "b.fsendername");
		}
		formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");

		// Lets a filter on groupnumber.id resolve to the same column as groupnumber.
		formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");
		// The count path skips both the currentsubject mapping and dealQfiltersBeforeReplace, so
		// its filters go to getFilterSql unchanged.
		if (!isFromCount) {
			formFieldMapSQLFiled.put("currentsubject", "cl.fcurrentsubject");
		}
		List<QFilter> qfilters = qFilters;
		if (!isFromCount) {
			qfilters = dealQfiltersBeforeReplace(qFilters);
		}
		return getFilterSql(qfilters, formFieldMapSQLFiled);
    }
	
	/**
	 * Turns a list order expression into SQL. Some keys map to table-prefixed columns and others
	 * to bare names. Empty input is returned as it is.
	 */
	public String getOrderByStr(String orderBy)
	{  
	        if (WfUtils.isEmpty(orderBy)) {
	            return orderBy;
	        }
	        Map<String, String> formFieldMapSQLFiled = new HashMap<String, String>();
	        formFieldMapSQLFiled.put("id", "a.fid");
	        formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
	        formFieldMapSQLFiled.put("billno", "a.fbillno");
	        formFieldMapSQLFiled.put("subject", "subject");
	        formFieldMapSQLFiled.put("entityname", "entityname");
	        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
	        formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
	        formFieldMapSQLFiled.put("startname", "startname");
	        formFieldMapSQLFiled.put("name", "name");
	        formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
	        formFieldMapSQLFiled.put("participantname", "participantname");
	        formFieldMapSQLFiled.put("sendername", "sendername");
	        formFieldMapSQLFiled.put("delegatetime","p.fcreatedate"); //委托时间
	          
	        // Trace: "createdate desc,billno asc" builds " a.fcreatedate desc,a.fbillno asc,", and
	        // the last character (the trailing comma) is then cut off. An item that does not split
	        // into exactly two space-separated parts, such as "createdate  desc" with a double
	        // space, is dropped. If no item is usable, the buffer holds only " " and the result is
	        // "".
	        String[] sqlFiledArray =orderBy.split(",");String result = "";
	        StringBuilder resultSB = new StringBuilder(" ");
	        for(int i = 0 ; i<sqlFiledArray.length ;i++)
	        {  
	            String[] parts = sqlFiledArray[i].split(" ");
	            if(parts.length == 2)
	            {  
	                String orderPart = new StringBuilder().append(formFieldMapSQLFiled.get(parts[0])).append(" ").append(parts[1]).toString(); 
	                resultSB.append(orderPart).append(',');
	            }  
	        }  
	        result = resultSB.substring(0, resultSB.length()-1);
	        return result;
	   }  

	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		
		// The cancel and convert buttons are hidden when the message system's business flow is
		// off.
		if (!MessageSystemParamterUtils.startBizFlow()){
			getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "btnconvert"});
		}
		// batchprint is shown only when the form was opened with a non-empty entityNumber custom
		// parameter. A missing or empty parameter hides it.
		if (getView().getFormShowParameter().getCustomParams().containsKey("entityNumber"))
        {
            String entityNumber = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
            if (WfUtils.isNotEmpty(entityNumber))
            {
            	getView().setVisible(Boolean.TRUE, new String[] { "batchprint" });
            }
            else
            {
            	getView().setVisible(Boolean.FALSE, new String[] { "batchprint" });
            }
        }else
        {
        	getView().setVisible(Boolean.FALSE, new String[] { "batchprint"});
        }
		
		// Registers the same column and provider handlers as registerListener. The early return in
		// beforeCreateListColumns keeps this repeat harmless.
		BillList billList = (BillList) getControl("billlistap");
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				beforeCreateListColumns(args);
			}
		});
		
		billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
			public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
				beforeCreateListDataProvider(args);
			}
		});

        billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent arg0) {
			}
        });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}

	/**
	 * Serves both the page rows and the total count for the list, scoped to one user and entity
	 * number. Both paths first rewrite handlestate filters, then build SQL filter text with
	 * parameters and query TaskService with the "toHandle" type.
	 */
	class ToHandleListDataProvider extends ListDataProvider {
		/**
		 * Holds the collection from the latest getData call, made new on each call.
		 */
		private QueryResult queryResult = null;

		public QueryResult getQueryResult() {
			return this.queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		private String userId = null;
		private String entityNumber = null;

		/**
		 * {@link QFilter}是否取得handlestate值的分析
		 */
		private boolean analyzeFilterDone = Boolean.FALSE;

		public ToHandleListDataProvider(String userId, String entityNumber) {
			this.userId = userId;
			this.entityNumber = entityNumber;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Must run before buildFilter so that the active and suspensionstate conditions it
			// adds are part of the generated SQL.
			this.analyzeHandlestateFilter();
			String orderBy = getOrderByExpr();

			orderBy = TaskagentsWorkflowFormplugin.this.getOrderByStr(orderBy);

			// Only the first entry of the returned map is used: its key is the SQL filter text and
			// its value is the list of bound parameters.
			Map<String, List<Object>> ret = TaskagentsWorkflowFormplugin.this.buildFilter(getQFilters());
			String filter = "";
			List list = new ArrayList();
			if (!ret.isEmpty()) {
				Map.Entry e = (Map.Entry) ret.entrySet().iterator().next();
				filter = (String) e.getKey();
				list = (List) e.getValue();
			}
			this.queryResult = new QueryResult();
			TaskService taskService = TaskagentsWorkflowFormplugin.this.getTaskService();
			// start and limit page the rows. The sort text from getOrderByStr is passed as it is,
			// including an empty string.
			DynamicObjectCollection dyncol = taskService.getTaskCenterData(start, limit, this.userId, null,
					this.entityNumber, "toHandle", filter, list, orderBy);

			this.queryResult.setCollection(dyncol);
			return dyncol;
		}

		public int getRealCount() {
			TaskService taskService = TaskagentsWorkflowFormplugin.this.getTaskService();
			this.analyzeHandlestateFilter();
			// Uses the count variant (isFromCount true), so currentsubject is not mapped and the
			// filters are not preprocessed.
			Map<String, List<Object>> ret = TaskagentsWorkflowFormplugin.this.buildFilter(getQFilters(), true, true);
			String filter = "";
			List list = new ArrayList();
			if (!ret.isEmpty()) {
				Map.Entry e = (Map.Entry) ret.entrySet().iterator().next();
				filter = (String) e.getKey();
				list = (List) e.getValue();
			}
			// The returned count is cast to int.
			return (int) taskService.getTaskCenterDataCount(this.userId, "toHandle", this.entityNumber, filter, list);
		}

		/**
		 * 将handlestate过滤条件（含嵌套条件）改写为active/suspensionstate条件，
		 * 只执行一次，供getData与getRealCount共用。
		 */
		private void analyzeHandlestateFilter() {

			if (this.analyzeFilterDone) {
				return;
			}

			// The replacement filters are added to, and removed from, the list that getQFilters
			// returns.
			final List<QFilter> listFilter = this.getQFilters();
			int wantFilterType = 0;
			QFilter wantFilter = null;

			List<QFilter> handlestateFilterList = new ArrayList<>();
			// Gathers handlestate filters from the top level, where the property match ignores
			// case, and from each filter's nested conditions, where the match is exact.
			for (QFilter f : this.getQFilters()) {
				if ("handlestate".equalsIgnoreCase(f.getProperty())) {
					handlestateFilterList.add(f);
				}
				if (f.getNests(true) != null && !f.getNests(true).isEmpty()) {
					List<QFilter.QFilterNest> nestList = f.getNests(true);
					for (int i = 0; i < nestList.size(); i++) {
						if ("handlestate".equals(nestList.get(i).getFilter().getProperty())) {
							handlestateFilterList.add(nestList.get(i).getFilter());
						}
					}
				}
			}
			// Later matches overwrite earlier ones, so the last qualifying filter decides the
			// rewrite. Operators other than "=" and "in" are ignored.
			for (QFilter f : handlestateFilterList) {
				if (f.getProperty().equalsIgnoreCase("handlestate")) {
					String cp = f.getCP();
					// Empty-value filters are skipped, so only a real value reaches the String
					// cast. Any equality value other than freeze or manualSuspended gives type 1
					// and leaves wantFilter unset.
					if (cp.equals("=") && !(f.getValue() instanceof QEmptyValue)) {
						String v = (String) f.getValue();
						if ("freeze".equalsIgnoreCase(v)) {
							wantFilter = f;
							wantFilterType = 2;
						} else if ("manualSuspended".equalsIgnoreCase(v)) {
							wantFilter = f;
							wantFilterType = 3;
						} else {
							wantFilterType = 1;
						}
					}
					else if (cp.equals("in")) {
						@SuppressWarnings("unchecked")
						List<String> v = (List<String>) f.getValue();
						// Example: handlestate in (freeze, manualSuspended) gives type 6. That
						// filter then also matches rows with active=0 or suspensionstate=2.
						if (v.contains("freeze") && v.contains("manualSuspended")) {
							wantFilter = f;
							wantFilterType = 6;
						} else if (v.contains("freeze")) {
							wantFilter = f;
							wantFilterType = 5;
						} else if(v.contains("manualSuspended")){
							wantFilter = f;
							wantFilterType = 4;
						}
					}
				}
			}
			// Type 1 keeps the original handlestate filter and adds active=1 and suspensionstate=1
			// beside it.
			if(wantFilterType == 1){
				listFilter.add(new QFilter("active","=","1"));
				listFilter.add(new QFilter("suspensionstate","=","1"));
			}else if(wantFilterType == 2){
				// Types 2 and 3 replace the equality filter completely with one state condition:
				// active=0 for freeze, and suspensionstate=2 for manualSuspended.
				listFilter.remove(wantFilter);
				listFilter.add(new QFilter("active","=","0"));
			}else if(wantFilterType == 3){
				listFilter.remove(wantFilter);
				listFilter.add(new QFilter("suspensionstate","=","2"));
			}else if(wantFilterType == 4 && wantFilter != null){
				wantFilter.or("suspensionstate","=","2");
			}else if(wantFilterType == 5 && wantFilter != null){
				wantFilter.or("active","=","0");
			}else if(wantFilterType == 6 && wantFilter != null){
				wantFilter.or("active","=","0").or("suspensionstate","=","2");
			}
			// The flag is set only after the rewrite, so later getData and getRealCount calls skip
			// it. Without it, the type 1 conditions would be appended again on every call.
			analyzeFilterDone = Boolean.TRUE;
		}
	}

}
