/*
 * Receives an investment project over an OpenAPI POST and creates or updates the jrx_investproject
 * record matched by its source id, then derives the records that hang off it. Control runs in a
 * fixed chain: excute calls fz, fz saves the record and calls generate, generate saves the
 * jrx_projectinfo project and calls createProjectTeamInfo, which saves the team and calls
 * createProjectWBSInfo to build the WBS tree. Each later step re-reads what the step before it
 * saved, by source id, primary key or project number. So the order of saves matters. The outcome
 * goes back as code 200 or 500 inside the JSON body.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

/**
 * Exposes one POST endpoint. Its handler excute is the only entry point into the record-building
 * chain below.
 */
@ApiController(value = "crrc", desc = "投资类项目接口")
public class InvestProjectService {

	private static final Log logger = LogFactory.getLog(InvestProjectService.class);
	/**
	 * Chooses between update and create by looking up jrx_investproject on jrx_sourcefid, so
	 * repeated calls with the same source id rewrite one record. Any exception from the whole
	 * chain is caught here and reported as code 500 in the body.
	 */
	@ApiPostMapping(value = "/investprojec",desc="投资类项目接口")
	public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(@Valid @ApiRequestBody("投资类项") @NotNull InvestProjectModel map)
	{
		JSONObject returnObj = new JSONObject(); 
		try {
			QFilter qFilter2 = new QFilter("jrx_sourcefid","=", map.getSourcefid()); 
			// loadSingle yields null when no record matches, which sends control to the create
			// branch below.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("jrx_investproject", qFilter2.toArray());
			if(dynamicObject!=null) {
				fz(map,returnObj,dynamicObject);
			}else {
				// The new object has no billno yet, so fz draws a fresh number from the code rule.
				DynamicObject  jrx_investproject= BusinessDataServiceHelper.newDynamicObject("jrx_investproject");
				fz(map,returnObj,jrx_investproject);
			}
			
		}catch(Exception e) {
			// Work saved before the exception is not rolled back here. For example, if generate
			// fails after fz has saved the investment record, the caller sees 500 although that
			// record is already stored.
			returnObj.put("code", "500");
			returnObj.put("message", "接收失败"+e.getMessage());
			InvestProjectService.logger.info("投资类项目接口"+e.toString());
		}
		
		// The API wrapper reports success in both outcomes, so callers must read "code" in the
		// returned object to tell success from failure.
		return CustomApiResult.success(returnObj);
	}
	
	/**
	 * Copies the request into dynamicObject, translating coded values and resolving user and org
	 * numbers to base-data objects, then saves it and triggers generate. Code 200 is written only
	 * after generate returns, so a failure anywhere in the chain leaves returnObj without it.
	 */
	public void fz(InvestProjectModel map,JSONObject returnObj,DynamicObject dynamicObject) {
		// A number is drawn from the code rule only when the record has no billno yet, so an
		// update keeps its existing number.
		String newNum = dynamicObject.getString("billno");
		if (StringUtils.isEmpty(newNum)) {
			newNum = CodeRuleServiceHelper.getNumber("jrx_investproject",dynamicObject,null);
		}
		dynamicObject.set("jrx_sourcefid", map.getSourcefid());
		dynamicObject.set("billno", newNum);
		// Maps the external status codes to the letters A to D. Any other non-empty code, such as
		// "2203", matches no branch, so the record keeps its previous status, or the default on a
		// new object.
		String billstatus = map.getBillstatus();
		if (StringUtils.isNotEmpty(billstatus)) {
			if(billstatus.equals("2201")) {
				dynamicObject.set("billstatus", "A");	
			}
			if(billstatus.equals("2205")) {
				dynamicObject.set("billstatus", "B");
			}
			if(billstatus.equals("2202")) {
				dynamicObject.set("billstatus", "C");
			}
			if(billstatus.equals("2210")) {
				dynamicObject.set("billstatus", "D");
			}
		}
		dynamicObject.set("jrx_versions", map.getVersions());
		dynamicObject.set("jrx_orgname", map.getOrgname());
		String org = map.getOrg();
		// The org is resolved by its number in bos_org. An unknown number leaves the current org
		// untouched instead of clearing it.
		if (StringUtils.isNotEmpty(org)) {
			QFilter qFilter = new QFilter("number", "=", org);
			DynamicObject orgDynamic = BusinessDataServiceHelper.loadSingle("bos_org", qFilter.toArray());
			if (orgDynamic != null) {
				dynamicObject.set("org", orgDynamic);
			}
		}
		String projectleader = map.getProjectleader();
		// The project leader is looked up in bos_user by user number. As with org, a number that
		// matches no user leaves the field as it was.
		if(StringUtils.isNotEmpty(projectleader)) {
			QFilter qFilter = new QFilter("number", "=", projectleader); 
			DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
			if (productline != null) {
				dynamicObject.set("jrx_projectleader", productline);	
			}

		}
		String prjcontrollevel = map.getPrjcontrollevel();
		// Translates the control-level text to codes 1 to 3. Text outside the three known values
		// is ignored.
		if(StringUtils.isNotEmpty(prjcontrollevel)) {
			if(prjcontrollevel.equals("已批复项目")) {
				dynamicObject.set("jrx_prjcontrollevel", "1");	
			}
			if(prjcontrollevel.equals("总部决策项目")) {
				dynamicObject.set("jrx_prjcontrollevel", "2");	
			}
			if(prjcontrollevel.equals("授权项目")) {
				dynamicObject.set("jrx_prjcontrollevel", "3");	
			}
		}
		dynamicObject.set("jrx_prjname", map.getPrjname());
		dynamicObject.set("jrx_project", map.getProject());
		dynamicObject.set("jrx_serial", map.getSerial());
		String budgety = map.getBudgety();
		logger.info("预算年度----"+budgety);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The request carries only a year. Appending "-01-01" turns it into the first day of that
		// year before parsing, so year Y is stored as the date Y-01-01.
		if(StringUtils.isNotEmpty(budgety)) {
			try {
				String dateString = budgety + "-01-01";
				Date date = dateFormat.parse(dateString);
				dynamicObject.set("jrx_budgety", date);		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String whethermajor = map.getWhethermajor();
		// Only the exact text "是" gives "1". Any other non-empty text gives "0", and an empty
		// value leaves the field unchanged.
		if(StringUtils.isNotEmpty(whethermajor)) {
			if(whethermajor.equals("是")) {
				dynamicObject.set("jrx_whethermajor", "1");	
			}else {
				dynamicObject.set("jrx_whethermajor", "0");	
			}
		}
		dynamicObject.set("jrx_nsistairclass", map.getNsistairclass());
		dynamicObject.set("jrx_nsisecondclass", map.getNsisecondclass());
		dynamicObject.set("jrx_nsireclassify", map.getNsireclassify());
		dynamicObject.set("jrx_strategic", map.getStrategic());
		String inpurpose = map.getInpurpose();
		// Only the two known purposes are mapped, to A and B. Other text leaves jrx_inpurpose as
		// it was.
		if(StringUtils.isNotEmpty(inpurpose)) {
			if(inpurpose.equals("集团统建")) {
				dynamicObject.set("jrx_inpurpose", "A");	
			}
			if(inpurpose.equals("公司自用")) {
				dynamicObject.set("jrx_inpurpose", "B");	
			}
		}
		String whetherovsein = map.getWhetherovsein();

		if(StringUtils.isNotEmpty(whetherovsein)) {
			if(whetherovsein.equals("是")) {
				dynamicObject.set("jrx_whetherovsein", "1");	
			}else {
				dynamicObject.set("jrx_whetherovsein", "0");	
			}
		}
		dynamicObject.set("jrx_prjsite", map.getPrjsite());
		dynamicObject.set("jrx_prjchursite", map.getPrjchursite());
		dynamicObject.set("jrx_prjovsesite", map.getPrjovsesite());
		dynamicObject.set("jrx_pcainvet", map.getPcainvet());
		dynamicObject.set("jrx_investtype", map.getInvesttype());
		dynamicObject.set("jrx_numberno", map.getNumberno());
		String emphasis = map.getEmphasis();
		if(StringUtils.isNotEmpty(emphasis)) {
			if(emphasis.equals("是")) {
				dynamicObject.set("jrx_emphasis", "1");	
			}else {
				dynamicObject.set("jrx_emphasis", "0");	
			}
		}
		String attribute = map.getProjectpro();
		// Project property text maps to A or B. Unrecognised text leaves jrx_projectpro unchanged.
		if(StringUtils.isNotEmpty(attribute)) {
			if(attribute.equals("在建")) {
				dynamicObject.set("jrx_projectpro", "A");	
			}
			if(attribute.equals("信创")) {
				dynamicObject.set("jrx_projectpro", "B");	
			}
		}
		dynamicObject.set("jrx_prjcontent", map.getPrjcontent());
		dynamicObject.set("jrx_predictstarttime", map.getPredictstarttime());
		dynamicObject.set("jrx_predictcolatime", map.getPredictcolatime());
		dynamicObject.set("jrx_classify", map.getClassify());
		dynamicObject.set("jrx_const", map.getConsts());
		dynamicObject.set("jrx_module", map.getModule());
		dynamicObject.set("jrx_supratprjnumber", map.getSupratprjnumber());
		dynamicObject.set("jrx_othernumber", map.getOthernumber());
		dynamicObject.set("jrx_supratprjfeanumber", map.getSupratprjfeanumber());
		dynamicObject.set("jrx_supratinitnumber", map.getSupratinitnumber());
		dynamicObject.set("jrx_ratinvesttoin", map.getRatinvesttoin());
		dynamicObject.set("jrx_predicttoin", map.getPredicttoin());
		dynamicObject.set("jrx_laycontratsum", map.getLaycontratsum());
		dynamicObject.set("jrx_layeinvestment", map.getLayeinvestment());
		dynamicObject.set("jrx_layinvest", map.getLayinvest());
		dynamicObject.set("jrx_investlimit", map.getInvestlimit());
		dynamicObject.set("jrx_investratofret", map.getInvestratofret());
		dynamicObject.set("jrx_prjselfasme", map.getPrjselfasme());
		dynamicObject.set("jrx_prjrunresult", map.getPrjrunresult());
		dynamicObject.set("jrx_oneseifcapital", map.getOneseifcapital());
		dynamicObject.set("jrx_addinvest", map.getAddinvest());
		dynamicObject.set("jrx_borrowmoney", map.getBorrowmoney());
		dynamicObject.set("jrx_externalloans", map.getExternalloans());
		dynamicObject.set("jrx_subsidy", map.getSubsidy());
		dynamicObject.set("jrx_rests", map.getRests());
		dynamicObject.set("jrx_thyinvestbudget", map.getThyinvestbudget());
		dynamicObject.set("jrx_inoneseifcapital", map.getInoneseifcapital());
		dynamicObject.set("jrx_inaddinvest", map.getInaddinvest());
		dynamicObject.set("jrx_inborrowmoney", map.getInborrowmoney());
		dynamicObject.set("jrx_inexternalloans", map.getInexternalloans());
		dynamicObject.set("jrx_insubsidy", map.getInsubsidy());
		dynamicObject.set("jrx_inotherfund", map.getInotherfund());
		dynamicObject.set("jrx_addcurrendyield", map.getAddcurrendyield());
		dynamicObject.set("jrx_addnextyincome", map.getAddnextyincome());
		dynamicObject.set("jrx_addthynetreturn", map.getAddthynetreturn());
		dynamicObject.set("jrx_addnextynetreturn", map.getAddnextynetreturn());
		String creator = map.getCreator();
		// An empty creator number clears the creator. A number that matches no user leaves the
		// existing creator in place.
		if(StringUtils.isNotEmpty(creator)) {
			QFilter qFilter = new QFilter("number", "=", creator); 
			DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
			if (productline != null) {
				dynamicObject.set("creator", productline);	
			}

		}else {
			dynamicObject.set("creator", null);	
		}
		dynamicObject.set("createtime", map.getCreatetime());
		String auditor = map.getAuditor();
		// Same rule as creator: an empty number clears the auditor, and an unknown number keeps
		// the current one.
		if(StringUtils.isNotEmpty(auditor)) {
			QFilter qFilter = new QFilter("number", "=", auditor); 
			DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
			if (productline != null) {
				dynamicObject.set("auditor", productline);	
			}

		}else {
			dynamicObject.set("auditor", null);	
		}
		dynamicObject.set("auditdate", map.getAuditdate());
		// The save must come before generate, because generate reloads this record from storage by
		// source id instead of using the in-memory object.
		SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
		generate(map.getSourcefid());
		returnObj.put("code", "200");
		returnObj.put("desc", "接收成功");	
	}
	
	
	/**
	 * 投资类项目接口生成表格
	 * @param sid
	 */
	public void generate(String sid) {
		// Upserts the jrx_projectinfo record whose number equals the investment record's
		// jrx_project, copies header data onto it, saves it and then hands over to team creation.
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		QFilter qFilter = new QFilter("jrx_sourcefid","=", sid); 
		// Reads back the record fz just saved. The later steps take its primary key, org and user
		// references from this stored copy.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("jrx_investproject", qFilter.toArray());
		
		/*新建项目*/
		DynamicObject projectinfo = null;
		QFilter filter = new QFilter("number", "=", obj.getString("jrx_project"));
		// queryOne returns only id and number, so a match is loaded again in full before it is
		// edited.
		DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo", "id,number", filter.toArray());
		if(queryOne != null){
			DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_projectinfo");
			projectinfo = single;
		}else {
			projectinfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectinfo");
			
		}
		// Number and name are copied only when present, so an existing project keeps its values
		// when the investment record lacks them.
		if(obj.getString("jrx_project")!=null) {
			projectinfo.set("number", obj.getString("jrx_project"));
		}
		if(obj.getString("jrx_prjname")!=null) {
			projectinfo.set("name", obj.getString("jrx_prjname"));
		}
		projectinfo.set("jrx_class", "C");
		if(obj.getDynamicObject("org")!=null) {
			projectinfo.set("jrx_createorg", obj.getDynamicObject("org"));
			projectinfo.set("createorg", obj.getDynamicObject("org"));
			// jrx_org takes the org's primary key, while jrx_createorg and createorg take the org
			// object itself.
			projectinfo.set("jrx_org", obj.getDynamicObject("org").getPkValue());
		}
		projectinfo.set("status", "C");
		projectinfo.set("enable", "1");
		if(obj.get("jrx_versions")!=null) {
		projectinfo.set("jrx_versions", obj.get("jrx_versions"));
		}
		if(obj.get("jrx_budgety")!=null) {
			projectinfo.set("jrx_budgety", obj.get("jrx_budgety"));			
		}
		if(obj.getDynamicObject("jrx_projectleader")!=null) {
			projectinfo.set("jrx_user", obj.getDynamicObject("jrx_projectleader"));
		}
		projectinfo.set("jrx_projectstate", "A");
		list.add(projectinfo);
		DynamicObject[] array = list.stream().toArray(DynamicObject[]::new);
		// The project is saved before the team and WBS steps run, because both of them look it up
		// again from storage.
		SaveServiceHelper.save(array);
		
		/** 创建项目团队 */
		createProjectTeamInfo(obj);
	}
	
	/**
	 * @Description:创建项目团队
	 * @Param:审批单
	 */
	private void createProjectTeamInfo(DynamicObject entities) {
		// Builds or refreshes the single jrx_projectteam for the project, with one team row and
		// the leader as its only member, then starts WBS creation.
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Map<String, DynamicObject> proMap = new HashMap<>();
		///根据项目编号查询项目团队，没有就新建一个，有就更新
		DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectteam");
		if (proMap.containsKey(entities.getString("jrx_project"))){
			dataInfo.set("jrx_project", proMap.get(entities.getString("jrx_project")));
		}else{
			// The project link is taken from a jrx_projectinfo whose jrx_projectid equals the
			// investment record's primary key. If none matches, the new team gets no project link.
			QFilter filters = new QFilter("jrx_projectid", "=", entities.getPkValue());
			DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
			if (queryOne != null) {
				dataInfo.set("jrx_project", queryOne);
				proMap.put(entities.getString("jrx_project"), queryOne);
			}
		}
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(entities.getPkValue(), "jrx_investproject");
		QFilter filter = new QFilter("jrx_project.number", "=", loadSingle.getString("jrx_project"));
		// An existing team is found through its linked project's number. When one is found, it
		// replaces the new object, and that team keeps its own project link.
		DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectteam", "id,number", filter.toArray());
		if(queryOne != null){
			DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_projectteam");
			dataInfo = single;
		}
		dataInfo.set("jrx_createorg", entities.get("org"));//组织
		DynamicObjectCollection teamentity = dataInfo.getDynamicObjectCollection("jrx_teamentity");
		// Clearing the team entries first means each call rebuilds them, so rows do not pile up
		// when the same project is sent again.
		teamentity.clear();
		DynamicObject team = teamentity.addNew();
		team.set("jrx_teamname", loadSingle.get("jrx_prjname"));//项目团队名称
		team.set("jrx_leader", loadSingle.get("jrx_projectleader"));//项目负责人
		team.toString();
		DynamicObjectCollection submemberentity = team.getDynamicObjectCollection("jrx_submemberentity");
		DynamicObject submember = submemberentity.addNew();
		// The project leader is entered as a member of the team row, in addition to being its
		// leader.
		submember.set("jrx_user",  loadSingle.get("jrx_projectleader"));
	
		dataInfo.set("status", "C");//单据状态
		dataInfo.set("createtime", entities.get("createtime"));//创建日期
		dataInfo.set("creator", entities.get("creator"));//创建人
		dataInfo.set("jrx_audit", entities.getDynamicObject("auditor"));//审核人
		dataInfo.set("jrx_auditime", entities.getDate("auditdate"));//审核时间
		list.add(dataInfo);
		if (!list.isEmpty()) {
			// This save runs as the named "save" operation through saveOperate, unlike the plain
			// SaveServiceHelper.save calls used elsewhere in this class.
			SaveServiceHelper.saveOperate("save", "jrx_projectteam", list.toArray(new DynamicObject[0]), OperateOption.create());
		}
		/** 创建项目团队完成调用创建项目WBS */
		createProjectWBSInfo(entities);
	}

	
	
	
	/**
	 * @Description:创建项目WBS
	 * @Param:审批单
	 */
	private void createProjectWBSInfo(DynamicObject entities) {
		// Rebuilds the WBS tree for the project: one root node numbered after the project, and one
		// child per milestone row of the investment record.
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
		//存放用于避免重复查询数据库的结构
		Map<String, DynamicObject> proMap = new HashMap<>();
	
		
		DynamicObject approval = BusinessDataServiceHelper.loadSingle(entities.getPkValue(), "jrx_investproject");
		QFilter wbs = new QFilter("jrx_projectno.number", "=", entities.get("jrx_project"));
		// Collects every WBS node already filed under this project number, so that nodes with
		// recorded progress can be told apart from the rest.
		DynamicObject[] load = BusinessDataServiceHelper.load("jrx_wbs", "id,jrx_projectno", wbs.toArray());
		List<Long> lists = new ArrayList<>();
		DynamicObjectCollection taskprogress = null;
		if(load.length>0) {
			for (DynamicObject id : load) {
				lists.add(id.getLong("id"));
			}
			QFilter filter = new QFilter("jrx_wbs.id", "in", lists);
			// Finds jrx_taskprogress rows that point at any of those nodes. Only nodes referenced
			// here count as having progress.
			taskprogress = QueryServiceHelper.query("jrx_taskprogress", "id,billno,jrx_wbs", filter.toArray());
		}
		List<String> wbsid = new  ArrayList<>();
		if(taskprogress!=null && taskprogress.size()>0) {
			for (DynamicObject task : taskprogress) {
				wbsid.add(task.getString("jrx_wbs"));
			}
			// When progress exists, nodes are deleted only if they are neither the root, whose
			// number equals the project number, nor referenced by progress. Nodes with history
			// therefore survive a resend.
			QFilter deletewbs = new QFilter("jrx_projectno.number", "=", entities.get("jrx_project"));
			deletewbs.and("number", "!=", entities.get("jrx_project"));
			deletewbs.and("id", "not in", wbsid);
			 DeleteServiceHelper.delete("jrx_wbs", deletewbs.toArray());	
		}
		if(taskprogress!=null && taskprogress.size()!=0) {

			// With progress present, the root is reused when one matches both the project number
			// and the project name.
			QFilter oldwbs = new QFilter("jrx_projectno.number", "=", approval.get("jrx_project"));
			oldwbs.and("name", "=", approval.get("jrx_prjname"));
			DynamicObject olddata = BusinessDataServiceHelper.loadSingle("jrx_wbs","id",oldwbs.toArray());
			if(olddata != null) {
				dataInfo = BusinessDataServiceHelper.loadSingle(olddata.get("id"), "jrx_wbs");
			}	
		}else {
			// Without any progress, every WBS node of the project is deleted, and the tree is
			// rebuilt from scratch below.
			DeleteServiceHelper.delete("jrx_wbs",new QFilter("jrx_projectno.number", "=", entities.get("jrx_project")).toArray());
		}
	
		if (proMap.containsKey(entities.getString("jrx_project"))){
			dataInfo.set("jrx_projectno", proMap.get(entities.getString("jrx_project")));
		}else{
			// The project link comes from a jrx_projectinfo whose jrx_projectid equals the
			// investment record's key. It is set on dataInfo before the lookup below may replace
			// that object.
			QFilter filters = new QFilter("jrx_projectid", "=", entities.getPkValue());
			DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
			if (queryOne != null) {
				dataInfo.set("jrx_projectno", queryOne);
				proMap.put(entities.getString("jrx_project"), queryOne);
			}
		}


		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(entities.getPkValue(), "jrx_investproject");
		QFilter filter = new QFilter("number", "=", loadSingle.getString("jrx_project"));
		 // The root WBS and the project are both found by a number equal to the project number. A
		 // root found here takes precedence over the object chosen above.
		 DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_wbs", "id,number", filter.toArray());
		 DynamicObject info = QueryServiceHelper.queryOne("jrx_projectinfo", "id,number", filter.toArray());
		if(queryOne != null) {
			DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_wbs");
			dataInfo = single;
		}
		dataInfo.set("number", entities.getString("jrx_project"));//序号
		dataInfo.set("name", loadSingle.getString("jrx_prjname"));//名称
		dataInfo.set("longnumber", entities.getString("jrx_project"));//长编码
		dataInfo.set("fullname", loadSingle.getString("jrx_prjname"));//全路径名称
		dataInfo.set("status", "C");//单据状态
		dataInfo.set("level", "1");//层级
		dataInfo.set("jrx_org", loadSingle.get("org"));//公司
		dataInfo.set("jrx_emphasis", loadSingle.get("jrx_emphasis"));//重点项目
		dataInfo.set("jrx_projectsrc", "C");//创建模式
		
		if(info!=null) {
			// When the project is found, its id overrides any link set earlier. When it is not
			// found, the earlier link, if any, stays.
			dataInfo.set("jrx_projectno", info.get("id"));//项目编号
		}
		dataInfo.set("jrx_startdate", loadSingle.get("jrx_predictstarttime"));
		dataInfo.set("jrx_stopdate", loadSingle.get("jrx_predictcolatime"));
		dataInfo.set("jrx_leader", loadSingle.get("creator"));//负责人
		// The root is marked as a non-leaf node at level 1. The milestone children below are level
		// 2 leaves.
		dataInfo.set("isleaf", false);//是否末级
		dataInfo.set("enable", "1");
		dataInfo.set("createtime", new Date());//创建时间
		dataInfo.set("creator", entities.get("creator"));//创建人
		dataInfo.set("jrx_taskstatus", "A");//任务状态
		dataInfo.set("jrx_auditdate", entities.get("auditdate"));
		// The auditor is the user making the current request, not the record's own auditor field.
		dataInfo.set("jrx_auditor", RequestContext.get().getUserId());
		dataInfo.set("jrx_canprogress", "1");
		list.add(dataInfo);
		DynamicObject[] array = list.stream().toArray(DynamicObject[]::new);
		// The root is saved before the loop, because each new child stores it as its parent.
		SaveServiceHelper.save(array);
		//按是否重点项目选取里程碑分录
		boolean emphasis = loadSingle.getBoolean("jrx_emphasis");
		DynamicObjectCollection milestone = null;
		if(emphasis) {
			milestone = loadSingle.getDynamicObjectCollection("jrx_milestone");
		}else {
			milestone = loadSingle.getDynamicObjectCollection("jrx_nomilestone");
		}
		for (int i =0;i<milestone.size();i++) {
			DynamicObject plan = milestone.get(i);
			DynamicObject sondataInfo = null;
			String numberno = loadSingle.getString("jrx_numberno");
			boolean is = false;
			if(!StringUtils.isEmpty(numberno)) {
				QFilter qFilter = new QFilter("billno", "=", numberno);
				DynamicObject olddata = QueryServiceHelper.queryOne(loadSingle.getDataEntityType().getName(), "id,billno,jrx_emphasis", qFilter.toArray());
				if(olddata != null) {
					if(olddata.getBoolean("jrx_emphasis") != loadSingle.getBoolean("jrx_emphasis")) {
						is = true;
					}
				}
			}
			// An existing child is matched on project number, phase name and key-project flag, so
			// a resend reuses it. Changing the flag leads to a search for different nodes.
			QFilter oldwbs = new QFilter("jrx_projectno.number", "=", approval.get("jrx_project"));
			if (emphasis) {
				oldwbs.and("name", "=", plan.get("jrx_definitionphase"));//根据名称去重
			} else {
				oldwbs.and("name", "=", plan.get("jrx_nodefinitionphase"));//根据名称去重
			}
			oldwbs.and("jrx_emphasis", "=",emphasis);
			DynamicObject olddata = BusinessDataServiceHelper.loadSingle("jrx_wbs","id",oldwbs.toArray());
			// The parent link, task status and progress flag are set only on new children. A
			// reused child keeps its own values for these.
			if(olddata!=null) {
				sondataInfo = BusinessDataServiceHelper.loadSingle(olddata.get("id"), "jrx_wbs");
			}else {
				sondataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");	
				sondataInfo.set("jrx_taskstatus", "A");//任务状态
				sondataInfo.set("jrx_canprogress", "1");
				sondataInfo.set("parent", dataInfo);
			}
			//子项目WBS（里程碑信息的业务阶段）
			Integer no = i +1;												//序号
			// Numbers are zero-padded to three digits from the row's position. For project P in a
			// key project, row index 0 gives no = 1 and "P-ZD-001". In a non-key project, index 11
			// gives "P-012". At no = 1000 or more, no padding is applied.
			if(emphasis) {
				if(no.toString().length()==1) {
					// A reused child is renumbered from its current row position, so reordering
					// milestones changes its number.
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+"ZD"+"-"+"00"+no);		//序号
				}else if(no.toString().length()==2) {
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+"ZD"+"-"+"0"+no);		//序号
				}else {
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+"ZD"+"-"+no);		//序号
				}
			}else {
				if(no.toString().length()==1) {
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+"00"+no);		//序号
				}else if(no.toString().length()==2) {
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+"0"+no);		//序号
				}else {
					sondataInfo.set("number", loadSingle.getString("jrx_project")+"-"+no);		//序号
				}
			}
			if (emphasis) {
				sondataInfo.set("name", plan.getString("jrx_definitionphase"));//名称
			} else {
				sondataInfo.set("name", plan.getString("jrx_nodefinitionphase"));//名称
			}
			sondataInfo.set("status", "C");//单据状态
			sondataInfo.set("isleaf", true);//是否末级
			// The long number joins the project number and the child number, for example
			// "P.P-ZD-001". The full name joins the root name and the phase name in the same way.
			sondataInfo.set("longnumber", loadSingle.getString("jrx_project")+"."+sondataInfo.getString("number"));//长编码
			if (emphasis) {
				sondataInfo.set("fullname", dataInfo.getString("name") + "." + plan.getString("jrx_definitionphase"));//全路径名称
			} else {
				sondataInfo.set("fullname", dataInfo.getString("name") + "." + plan.getString("jrx_nodefinitionphase"));//全路径名称
			}
			sondataInfo.set("level", "2");//层级
			sondataInfo.set("jrx_org", loadSingle.get("org"));//公司
			sondataInfo.set("jrx_emphasis", loadSingle.getBoolean("jrx_emphasis"));//重点项目
			if (emphasis) {
				sondataInfo.set("jrx_startdate",plan.getDate("jrx_starttime"));	
			} else {
				sondataInfo.set("jrx_startdate", plan.getDate("jrx_nostarttime"));
			}
			if (emphasis) {
				sondataInfo.set("jrx_stopdate", plan.getDate("jrx_endtime"));	
			} else {
				sondataInfo.set("jrx_stopdate", plan.getDate("jrx_noendtime"));
			}
			sondataInfo.set("enable", "1");
			sondataInfo.set("createtime", loadSingle.get("createtime"));//创建时间
			sondataInfo.set("creator", loadSingle.get("creator"));//创建人
			sondataInfo.set("jrx_projectsrc", "C");//创建模式
			// The project id for each child comes from info, the jrx_projectinfo whose number
			// equals the project number.
			sondataInfo.set("jrx_projectno", info.get("id"));//项目编号
			sondataInfo.set("jrx_auditdate", loadSingle.get("auditdate"));
			sondataInfo.set("jrx_auditor", RequestContext.get().getUserId());
			list.add(sondataInfo);
			DynamicObject[] cll = {sondataInfo};
			// Each child is saved once so that a new node gets its primary key. That key is then
			// stored in masterid, and the child is saved a second time.
			SaveServiceHelper.save(cll);
			sondataInfo.set("masterid", sondataInfo.getPkValue());
			SaveServiceHelper.save(new DynamicObject[]{sondataInfo});
		}
	}
}
