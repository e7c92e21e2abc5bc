/*
 * Shows the current user's pending workflow tasks in an entry grid and keeps it refreshed. show
 * asks for the user's to-handle task count and passes it as top to
 * getToHandleTaskUnreadMessageData, which reads task ids with their creation dates
 * (getIdsFromDataBase), then loads localized task details (getDataByIds), sorts newest first and
 * trims to top. show then clears the grid and writes one row per task, loading each wf_task record
 * for extra fields and an approval page URL. Clicking the theme cell opens that task's approval
 * page and the more label opens the message center; closing either form, or clicking refresh,
 * reruns show.
 */
package com.torvilix.cbc.card.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.utils.MessageHtmlFormatUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * Implementing CellClickListener lets the grid registered in registerListener send cell clicks to
 * cellClick; double clicks are ignored.
 */
public class TaskagentsFormplugin extends AbstractFormPlugin implements CellClickListener {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// show runs before the superclass handler so the grid is filled as soon as new form data
		// is created.
		show();
		super.afterCreateNewData(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	
	
	
	private void show() {
		
		//当前登陆用户
		String userID = RequestContext.get().getUserId();
		
		// 获取代办任务件数
		int intValue = MessageCenterServiceHelper.getTohandleTaskCountByType(userID, "toapply").intValue();
		
		// The user record is loaded only to obtain its primary key as a Long, which the queries
		// below use as the user id.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
		Long pkValue = (Long) loadSingle.getPkValue();
		
		// 获取代办任务实体
		List<Map<String, Object>> toHandleTasksMessage = this.getToHandleTaskUnreadMessageData(pkValue, intValue, "task");

		// The "time" value formatted below is the participant creation date put into each map by
		// getDataByIds.
		SimpleDateFormat sdfdatetime = CBDUtils.sdfDateTime;
		// The entry is cleared first so that refresh and close callbacks, which rerun show, do not
		// duplicate rows.
		this.getModel().deleteEntryData("jrx_entryentity");
		for (Map<String, Object> map : toHandleTasksMessage) {
			int row = this.getModel().createNewEntryRow("jrx_entryentity");
			Date time = (Date) map.get("time");
			String format = sdfdatetime.format(time);
			
			//切换数据实体
			DynamicObject task = BusinessDataServiceHelper.loadSingle(map.get("id"), "wf_task");
			this.getModel().setValue("jrx_createdate", format, row);
			this.getModel().setValue("jrx_state", map.get("handlestate"), row);
			this.getModel().setValue("jrx_theme", map.get("content"), row);
			this.getModel().setValue("jrx_currentgeneration", task.get(1), row);
			this.getModel().setValue("jrx_bills", task.get(11), row);
			this.getModel().setValue("jrx_billsnumber", task.get(29), row);
			this.getModel().setValue("jrx_initiator", task.get("startname"), row);
			this.getModel().setValue("jrx_laststep", task.get("sendername"), row);
			this.getModel().setValue("jrx_taskid", map.get("id"), row);
			
			Long taskId = (Long) task.getPkValue();
			String businesskey = task.get("businesskey").toString();
			// Builds the to-handle approval page URL for this task from its id and business key;
			// it is stored in jrx_path for the row.
			String url = MessageServiceUtil.buildWebPageForTaskUrl("wf_approvalpage_bac", "wf_approvalpagemobile_bac",
					taskId, "toHandle", businesskey, false, null, null);
			this.getModel().setValue("jrx_path", url, row);
			
			System.out.println(getModel().getValue("jrx_billsnumber", row)+"："+format);
		}

	}
	
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// 注册点击行号事件
		EntryGrid link = this.getControl("jrx_entryentity");
		link.addCellClickListener(this);
		
		
		Label notifymore = this.getControl("jrx_notifymore");
		notifymore.addClickListener(this);
		
		Label refresh = this.getControl("jrx_refresh");
		refresh.addClickListener(this);
	}
	

	/**
	 * 表格单击事件
	 */
	@Override
	public void cellClick(CellClickEvent e) {
		String key = e.getFieldKey();
		int row = e.getRow();
		// Only clicks in the theme column open anything; other columns are ignored.
		if (key.equals("jrx_theme")) {
			
			FormShowParameter showParameter = new FormShowParameter();
        	
            showParameter.setFormId("wf_approvalpage_bac");
            
            // The approval page gets its task from taskId and its caption from the row's jrx_bills
            // value, in to-handle mode.
            Map<String, Object> map = new HashMap<>();
            map.put("type", "toHandle");
            map.put("pCaption", this.getModel().getValue("jrx_bills", row));
            map.put("taskId", this.getModel().getValue("jrx_taskid", row));
            map.put("billExist", true);
            showParameter.setCustomParams(map);
            
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            
            // The action id jrx_actualpurentry is what makes closedCallBack reload the grid when
            // this page closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_actualpurentry"));
            
            this.getView().showForm(showParameter);
            
            String value=(String) this.getModel().getValue("jrx_path", row);
		}
	}
	
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		Label source = (Label) e.getSource();
		String key = source.getKey();
		
		// Both registered labels are Label controls, so the cast above holds for them; notifymore
		// opens the message center as a modal form.
		if (key.equals("jrx_notifymore")) {
			FormShowParameter showParameter = new FormShowParameter();

			showParameter.setFormId("wf_msg_center");

			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_actualpurentry"));

			this.getView().showForm(showParameter);
		}else if (key.equals("jrx_refresh")) {
			show();
		}
		
	}
	
	public void cellDoubleClick(CellClickEvent arg0) {
	}
	
	/**
	 * 关闭监听
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// Both forms opened by this plugin use the same action id, so closing either one reloads
		// the task list.
		if (StringUtil.equals("jrx_actualpurentry", closedCallBackEvent.getActionId())) {
			show();
		}
		super.closedCallBack(closedCallBackEvent);
	}
	

	/**
	 * 获取消息数据的sql
	 * 
	 * @param userId
	 * @param top
	 * @param sourceType
	 * @return
	 */
	public List< String> getIdsFromDataBase(Long userId, int top,
			String sourceType) {
		LinkedList<String> ids = new LinkedList<>();

		DataSet dataSet = null;
		StringBuilder sql = new StringBuilder();
		Object[] params;
		if ("task".equals(sourceType)) {
			// In the task branch the row limit comes from getMessageOrTaskTop, not from top; for
			// example top 3 still fetches up to 50 ids outside the new portal, and getDataByIds
			// trims to 3 after sorting.
			int limit = TaskagentsFormplugin.getMessageOrTaskTop(sourceType);
			
			sql.append("select top ");
			sql.append(limit); // 查询top条数据
			sql.append(" c.ftaskid id, c.fcreatedate createdate ");
			sql.append("from t_wf_participant c ");
			// Selects only the user's displayed participant rows that belong to a real task and
			// have no composite task.
			sql.append("where c.fuserid = ? and c.fcompositetaskid = 0 and c.ftaskid != 0 and c.fisdisplay = '1'");
			sql.append("order by c.fcreatedate desc;");
			params = new Object[] { userId };
		} else {
			sql.append("select top ").append(top); // 查询top条数据
			sql.append(" c.fmessageid id ");
			sql.append("from t_wf_msgreceiver c ");
			sql.append("where c.freceiverid = ? and c.freadstate = 'unread' and c.fcreatedate > ?"); // 通知
			sql.append("order by c.fcreatedate desc;");
			// The message branch uses top directly and keeps only unread messages newer than three
			// months, newest first.
			params = new Object[] { userId, MessageUtils.getDateBeforeThreeMonths() };
		}

		try {
			dataSet = DB.queryDataSet(
					"messageCenter.queryGridData", DBRoute.workflow, sql.toString(), params);
			// A null data set yields an empty list, which getDataByIds then turns into an empty
			// result.
			if (dataSet == null) {
				return ids;
			}
			Iterator<Row> rows = dataSet.iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				if ("task".equals(sourceType)) {
					Date createDate = row.getDate("createdate");
					// Rows without a creation date are skipped because the composite id needs its
					// timestamp part.
					if (createDate != null) {
						ids.add(TaskagentsFormplugin.buildTaskSourceId(
								row.getLong("id"), createDate));
					}
				} else {
					ids.add(row.getString("id"));
				}
			}
		} finally {
			// The data set is closed in finally so it is released even if reading a row throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return ids;
	}

	/**
	 * 供外部参考的方法
	 * 
	 * @return
	 */
	public static int getMessageOrTaskTop(String sourceType) {
		// With the new portal both kinds return 100 rows; otherwise tasks get 50 and messages 5.
		if (ParameterService.isSupportNewPortal()) {
			return 100;
		}else{
			return "task".equals(sourceType) ? 50 : 5;
		}
	}

	/**
	 * 构建复合主键id-date 构建复合主键id-date
	 * 
	 * @param pkId
	 * @param date
	 * @return
	 */
	private static String buildTaskSourceId(Long pkId, Date date) {
		// Joins the task id and the creation time in milliseconds, for example id 42 at 1000 ms
		// gives "42-1000"; getDataByIds splits on "-" to recover both.
		return pkId + "-" + date.getTime();
	}

	/**
	 * 根据人员信息 获取消息数据
	 * 
	 * @param userId
	 *            人员id
	 * @param top
	 *            获取条数
	 * @param type
	 *            任务/消息标识
	 * @return 任务/消息数据的集合-map集合
	 */
	public List<Map<String, Object>> getToHandleTaskUnreadMessageData(Long userId,
			int top, String type) {
		List<Map<String, Object>> taskDataInfos = new ArrayList<>();

		// Any failure in either query step is shown as an error notification and an empty list is
		// returned, so show then leaves the grid empty.
		try {
			List<String> sourceIds = new LinkedList<>();
			sourceIds = this.getIdsFromDataBase(userId, top, type);
			taskDataInfos = TaskagentsFormplugin.getDataByIds(sourceIds,userId, type, top);
		} catch (Exception e) {
			this.getView().showErrorNotification("获取待办任务失败：" + e.getMessage());
		}
		return taskDataInfos;
	}

	/**
	 * 根据 获取到的ids获取数据
	 * 
	 * @param sourceType
	 *            类型
	 * @return
	 */
	private static List<Map<String, Object>> getDataByIds(
			List<String> ids, Long userId, String sourceType,
			int top) {
		List<Map<String, Object>> dataInfos = new ArrayList<>();
		// Returning early on no ids keeps the SQL below from being built with an empty IN list.
		if (ids == null || ids.size() == 0) {
			return dataInfos;
		}

		DataSet dataSet = null;
		StringBuilder sql = new StringBuilder();
		String localeLang = RequestContext.get().getLang().toString();

		Map<String, Date> m = new HashMap<>();
		String idStr = "";
		List<Long> taskIds = new ArrayList<>(ids.size());
		// For tasks each composite id is split back into id and date, for example
		// ["42-1000","7-2000"] gives idStr "42,7" and map entries "42" to Date(1000) and "7" to
		// Date(2000).
		for (String id : ids) {
			String sourceId = "";
			if ("task".equals(sourceType)) {
				String[] idSplits = id.split("-");
				sourceId = idSplits[0];
				Date creatdate = new Date(Long.parseLong(idSplits[1]));
				m.put(sourceId, creatdate);
				taskIds.add(Long.valueOf(sourceId));
			} else {
				sourceId = id;
			}
			idStr = idStr + sourceId + ",";
		}
		// The trailing comma added by the loop is removed, leaving an empty string only when no
		// ids were processed.
		idStr = idStr.length() != 0 ? idStr.substring(0, idStr.length() - 1)
				: "";

		if ("task".equals(sourceType)) {
			// 获取多语字段任务实体名称、任务发起人与任务标题
			String entityNameSQL = MessageMultilangageUtils
					.getGeneralLangSQL("wf_task", "a", "b",
							"fentityName", "entityname", "entityname");
			String startNameSQL = MessageMultilangageUtils
					.getGeneralLangSQL("wf_task", "a", "b",
							"fstartname", "startname", "startname");
			String subjectSQL = MessageMultilangageUtils
					.getGeneralLangSQL("wf_task", "a", "b",
							"fsubject", "subject", "subject");

			sql.append("select a.fid id, ");
			sql.append(entityNameSQL).append(", ");
			sql.append(startNameSQL).append(", ");
			sql.append(subjectSQL).append(", ");
			
			sql.append("a.fhandlestate handlestate ");
			// The inner join on the current locale drops any task without a localized row for that
			// language.
			sql.append("from t_wf_task a inner join t_wf_task_l b on a.fid = b.fid and b.flocaleid = '")
					.append(localeLang).append("' ");
			sql.append("where a.fid in (").append(idStr).append(") ");
			// Tasks that are hidden or whose end type is mobile are left out even though their ids
			// were fetched.
			sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
			sql.append("order by a.fcreatedate desc;");
		} else {
			// 获取多语字段消息标题
			String titleSQL = MessageMultilangageUtils
					.getGeneralLangSQL("wf_msg_message", "a",
							"b", "ftitle", "title", "title");

			sql.append("select a.fid id, ");
			sql.append(titleSQL).append(", ");
			sql.append("b.fcontent content,b.fcontent_tag contenttag,b.fcontent_summary contentsummary,a.fcontent_tag contenttagc,a.fcontent_summary contentsummaryc,a.ftype type, a.fcreatedate createdate ");
			// The left join keeps messages that have no localized row, falling back to the base
			// columns for content.
			sql.append("from t_wf_message a left join t_wf_message_l b on a.fid = b.fid and b.flocaleid = '")
					.append(localeLang).append("' ");
			sql.append("where a.fid in (").append(idStr).append(") ");
			sql.append("order by a.fcreatedate desc;");
		}

		try {
			dataSet = DB.queryDataSet(
					"messageCenter.queryGridData", DBRoute.workflow, sql.toString(), null);
			if (dataSet == null) {
				return dataInfos;
			}

			Iterator<Row> rows = dataSet.iterator();
			// Coordination subjects are read once for all task ids and looked up per row below.
			Map<Long, String> coordinateTaskInfos = getCoordinateTaskInfos(
					taskIds, userId, localeLang);
			while (rows.hasNext()) {
				Row row = rows.next();
				Map<String, Object> dataInfo = new HashMap<>();

				if ("task".equals(sourceType)) {
					dataInfo.put("id", row.getString("id"));
					String title = String.format(
							ResManager.loadKDString("%1$s提交的%2$s",
									"MessagePersonalSettingUtils_1",
									"bos-message-common", new Object[0]),
							new Object[] {row.getString("startname"), row.getString("entityname") });
					dataInfo.put("title", title);
					// A non-blank coordination subject for this user replaces the task subject as
					// the row content.
					if (coordinateTaskInfos.get(row.get("id")) != null) {
						dataInfo.put("content", coordinateTaskInfos.get(row.get("id")));
					} else {
						dataInfo.put("content", row.getString("subject"));
					}
					// Known state codes are turned into localized names; an empty state gives an
					// empty string.
					dataInfo.put("handlestate",
						StringUtils.isNotEmpty(row.getString("handlestate")) ?
								TaskagentsFormplugin.getTaskStateName(
								row.getString("handlestate"))
								: "");
					// The displayed time comes from the participant creation date held in m,
					// converted to the user's time zone, not from the task's own date.
					dataInfo.put("time", MessageMultilangageUtils.parseToUserZoneDate(m
							.get(row.getString("id")), false));
					dataInfos.add(dataInfo);
				} else {
					// Content falls back in order: localized summary, base summary, localized tag,
					// base tag, then full localized content; HTML tags are stripped afterwards.
					String content = row.getString("contentsummary");
					if (StringUtils.isBlank(content)) {
						content = row.getString("contentsummaryc");
						if (StringUtils.isBlank(content)) {
							content = row.getString("contenttag");
							if (StringUtils.isBlank(content)) {
								content = row.getString("contenttagc");
								 if (StringUtils.isBlank(content)) {
									 content = row.getString("content");
								 }
							}
						}
					}
					
					dataInfo.put("id", row.getLong("id"));
					dataInfo.put("title", row.getString("title"));
					dataInfo.put("content", MessageHtmlFormatUtil.clearHtmlTags(content));
					dataInfo.put("handlestate",
						ResManager.loadKDString("未读", "MessagePersonalSettingUtils_2",
								"bos-message-common", new Object[0]));
					dataInfo.put("createdate", MessageMultilangageUtils.parseToUserZoneDate(row.getDate("createdate"),
							false));
					dataInfos.add(dataInfo);
				}
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		// 将所有的任务与消息根据日期、时间进行排序
		Collections.sort(dataInfos, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> df1, Map<String, Object> df2) {
				Date createDate1 = sourceType.equals("task") ? (Date) df1.get("time") : (Date) df1.get("createdate");
				Date createDate2 = sourceType.equals("task") ? (Date) df2.get("time") : (Date) df2.get("createdate");
				return createDate2.compareTo(createDate1);
			}
		});

		// Only tasks are trimmed to top here, since the message query already limited its rows to
		// top.
		if ("task".equals(sourceType)) {
			dataInfos = dataInfos.size() > top ? dataInfos.subList(0, top)
					: dataInfos;
		}

		return dataInfos;
	}

	/**
	 * 仅供内部使用 把协调任务附议后的内容返回
	 * 
	 * @param ids
	 *            列表任务id
	 * @param userId
	 *            任务处理人
	 * @param lang
	 *            当前语言环境
	 * @return 任务id与标题值映射map
	 */
	private static Map<Long, String> getCoordinateTaskInfos(
			List<Long> ids, Long userId, String lang) {
		Map<Long, String> coordinateTaskInfos = new HashMap<>(
				ids.size());

		// Loads the user's coordinate-type participant rows for the listed tasks, reading only
		// task id and current subject.
		QFilter f1 = new QFilter("taskid", "in", ids);
		QFilter f2 = new QFilter("userid", "=", userId);
		QFilter f3 = new QFilter("type", "=", "coordinate");
		DynamicObject[] participants = BusinessDataServiceHelper.load(
				"wf_participant", "taskid,currentsubject", new QFilter[] { f1, f2,
						f3 });
		if ((participants == null) || (participants.length == 0)) {
			return coordinateTaskInfos;
		}

		for (DynamicObject participant : participants) {
			// Only subjects that are non-blank in the current language are recorded, keyed by task
			// id.
			if (participant.getLocaleString("currentsubject") == null) { continue; }
			if (StringUtils.isNotBlank(participant
					.getLocaleString("currentsubject").getItem(lang))) {
				coordinateTaskInfos.put(
					participant.getLong("taskid"),
					participant.getLocaleString("currentsubject")
							.getItem(lang));
			}
		}
		return coordinateTaskInfos;
	}

	/**
	 * 根据状态信息的 英文翻译回转为中文/其他语言信息
	 * 
	 * @param number
	 * @return
	 */
	private static String getTaskStateName(String number) {
		String stateName = "";
		// Maps each known state code to its localized label; any other code falls through and
		// yields an empty string.
		switch (number) {
		case "dismissed":
			stateName = ResManager.loadKDString("被驳回",
					"MessagePersonalSettingUtils_3", "bos-message-common",
					new Object[0]);
			break;
		case "willApproval":
			stateName = ResManager.loadKDString("待审批",
					"MessagePersonalSettingUtils_4", "bos-message-common",
					new Object[0]);
			break;
		case "freeze":
			stateName = ResManager.loadKDString("已冻结",
					"MessagePersonalSettingUtils_5", "bos-message-common",
					new Object[0]);
			break;
		case "willHandled":
			stateName = ResManager.loadKDString("待处理",
					"MessagePersonalSettingUtils_6", "bos-message-common",
					new Object[0]);
			break;
		case "unConverted":
			stateName = ResManager.loadKDString("待转换",
					"MessagePersonalSettingUtils_7", "bos-message-common",
					new Object[0]);
			break;
		case "converted":
			stateName = ResManager.loadKDString("已转换",
					"MessagePersonalSettingUtils_8", "bos-message-common",
					new Object[0]);
			break;
		case "converting":
			stateName = ResManager.loadKDString("转换中",
					"MessagePersonalSettingUtils_9", "bos-message-common",
					new Object[0]);
			break;
		case "manualSuspended":
			stateName = ResManager.loadKDString("已挂起",
					"MessagePersonalSettingUtils_10", "bos-message-common",
					new Object[0]);
			break;
		default:
			;
		}

		return stateName;
	}

	
}
