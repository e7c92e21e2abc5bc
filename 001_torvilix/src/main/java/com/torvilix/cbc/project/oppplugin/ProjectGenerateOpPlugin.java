/*
 * Hooks into the operations of a project approval bill and keeps related records in line with it.
 * On save or submit it flags bills whose credit code matches no customer, and on clientup it
 * copies client type and market type from the customer found by name. On generate it copies the
 * newest bill's header, budget totals and task plan onto the project info record with the same
 * number, rebuilds the project team, recreates the WBS tree, creates a missing customer, and
 * disables a matching enabled other-unit record. On updatebudget it recomputes income, cost and
 * gross margin from the budget entries and pushes them to the project info record. The fields the
 * handlers read on the operation's own entities are requested in onPreparePropertys, and a
 * validator gates updatebudget.
 */
package com.torvilix.cbc.project.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectGenerateOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Runs before the operation's transaction, so values set here on the bills are saved by the
	 * save or submit that follows; clientup instead saves the bills itself.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();

		if ("save".equals(key) || "submit".equals(key)) {
			for (DynamicObject data : datas) {
				// 通过单据的信用代码判断所选客户是否存在客户档案里
				QFilter cli = new QFilter("societycreditcode", "=", data.getString("jrx_societycreditcode").trim());
				// A bill whose trimmed credit code matches no customer is flagged with
				// jrx_produceclient; a bill with a match is left as it is, so a flag set earlier
				// stays set.
				DynamicObject queryclient = QueryServiceHelper.queryOne("bd_customer", "id,name", cli.toArray());

				if (queryclient == null) {
					data.set("jrx_produceclient", true);
				}
			}
		}

		if ("clientup".equals(key)) {

			for (DynamicObject data : datas) {
				// The customer is matched by exact name, not by credit code; with no match the
				// bill keeps its current client type and market type.
				QFilter filter = new QFilter("name", "=", data.getString("jrx_clientname"));
				DynamicObject bd_customer = QueryServiceHelper.queryOne("bd_customer", "jrx_clienttype,jrx_markettype",
						filter.toArray());
				if (bd_customer != null) {
					data.set("jrx_clienttype", bd_customer.get("jrx_clienttype"));
					data.set("jrx_markettype", bd_customer.get("jrx_markettype"));
				}
			}
			// clientup saves the bills here directly and returns, since no other branch handles
			// this key.
			SaveServiceHelper.save(datas);
			return;
		}

	}

	/**
	 * After the transaction, generate copies each approval bill to its project records and
	 * updatebudget recomputes budget figures; other keys do nothing here.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		if (key.equals("generate")) {

			DynamicObject[] entities = e.getDataEntities();

			for (DynamicObject dynamicObject : entities) {
				Object keyValue = dynamicObject.getPkValue();
				// Reloads the full bill by primary key, because the operation's entities carry
				// only the fields listed in onPreparePropertys.
				DynamicObject approval = BusinessDataServiceHelper.loadSingle(keyValue, "jrx_projectapproval");
				Object projectno = approval.get("jrx_projectno");
				boolean newest = approval.getBoolean("jrx_newest");
				Object numberno = approval.get("jrx_numberno");
				// Project info is refreshed only when jrx_numberno is set and the bill is marked
				// newest; the team, customer and WBS updates further down run either way.
				if (numberno != null && newest && !numberno.equals(null)) {
					// The project director's user record supplies the phone number copied below;
					// jrx_projectdirector, jrx_createorg and jrx_ascription must be filled, as
					// their primary keys are read directly.
					Object principal = ((DynamicObject) approval.get("jrx_projectdirector")).getPkValue();
					DynamicObject phone = BusinessDataServiceHelper.loadSingle(principal, "bos_user");
					QFilter qFilter = new QFilter("number", "=", projectno);
					// The first lookup fetches only id and name to find the project info whose
					// number equals the bill's project number; the second loads the whole record
					// that is changed and saved.
					DynamicObject projectinfo = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id,name",
							qFilter.toArray());
					DynamicObject loadSingle = null;
					if (projectinfo != null) {
						loadSingle = BusinessDataServiceHelper.loadSingle(projectinfo.get("id"), "jrx_projectinfo");
					}

					if (loadSingle != null) {
						loadSingle.set("jrx_applytime", approval.getDate("jrx_applytime"));
						// Stores the bill's primary key on the project info; upProjectTeamInfo and
						// upProjectWBSInfo later find the project info through this jrx_projectid
						// link.
						loadSingle.set("jrx_projectid", keyValue);
						loadSingle.set("name", approval.get("jrx_projectname"));
						loadSingle.set("jrx_org", ((DynamicObject) approval.get("jrx_createorg")).getPkValue());
						loadSingle.set("jrx_user", principal);
						loadSingle.set("jrx_finaldate", approval.get("jrx_finaldate"));
						loadSingle.set("jrx_phone", phone.get("phone"));
						loadSingle.set("jrx_clientname", approval.get("jrx_clientname"));
						loadSingle.set("jrx_societycreditcode", approval.get("jrx_societycreditcode"));
						loadSingle.set("jrx_ascription", ((DynamicObject) approval.get("jrx_ascription")).getPkValue());
						loadSingle.set("jrx_markettype", approval.get("jrx_markettype"));
						loadSingle.set("jrx_survey", approval.get("jrx_survey"));
						loadSingle.set("jrx_amount", approval.get("jrx_amount"));
						loadSingle.set("jrx_projectlevel", approval.get("jrx_projectlevel"));
						loadSingle.set("jrx_manager", approval.getDynamicObject("jrx_manager"));
						loadSingle.set("jrx_versions", approval.get("jrx_versions"));
						loadSingle.set("jrx_outsourcing", approval.get("jrx_outsourcing"));
						loadSingle.set("jrx_contractdate", approval.getDate("jrx_contractdate"));
						loadSingle.set("jrx_completionrate", approval.get("jrx_completionrate"));
						loadSingle.set("jrx_implementationdays", approval.get("jrx_implementationdays"));
						loadSingle.set("jrx_developmentdays", approval.get("jrx_developmentdays"));

						QFilter proval = new QFilter("id", "=", approval.getPkValue());
						// Flattens the bill's budget entries into one row per entry, holding the
						// subject name and the total.
						DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval",
								"jrx_projectbudget.jrx_subject.name as jrx_subject,jrx_projectbudget.jrx_total as jrx_total",
								proval.toArray());

						// Each row whose subject name equals one of ten fixed names writes its
						// total into the matching field; other names are ignored, a field with no
						// matching row keeps its old value, and if two rows share a name the later
						// one wins. Example: a row named 服务收入 with total 800 sets jrx_serve to
						// 800.
						for (DynamicObject que : query) {
							if (que.get("jrx_subject") != null) {
								if (que.get("jrx_subject").equals("销售收入")) {
									loadSingle.set("jrx_market", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("产品收入")) {
									loadSingle.set("jrx_product", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("商品收入")) {
									loadSingle.set("jrx_commodity", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("服务收入")) {
									loadSingle.set("jrx_serve", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("其他收入")) {
									loadSingle.set("jrx_other", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("商品成本（含外购材料）")) {
									loadSingle.set("jrx_commoditycost", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("外包成本")) {
									loadSingle.set("jrx_epiboly", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("其他成本")) {
									loadSingle.set("jrx_othercost", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("固定费用")) {
									loadSingle.set("jrx_immobilization", que.getBigDecimal("jrx_total"));
									continue;
								}
								if (que.get("jrx_subject").equals("变动费用")) {
									loadSingle.set("jrx_variation", que.getBigDecimal("jrx_total"));
									continue;
								}
							}
						}
						// Margin figures come from the bill header, where updatebudget stores
						// them, not from the rows above.
						loadSingle.set("jrx_itemcost", approval.getBigDecimal("jrx_itemcost"));
						loadSingle.set("jrx_grossmargin", approval.getBigDecimal("jrx_grossmargin"));
						loadSingle.set("jrx_grossmarginrate", approval.getBigDecimal("jrx_grossmarginrate"));

						DynamicObjectCollection query2 = QueryServiceHelper.query("jrx_projectapproval",
								"jrx_taskplan.jrx_stagedefinition as jrx_stagedefinition,jrx_taskplan.jrx_taskcontent as jrx_taskcontent,jrx_taskplan.jrx_majorjob as jrx_majorjob,jrx_taskplan.jrx_starting as jrx_starting,jrx_taskplan.jrx_ending as jrx_ending,jrx_taskplan.jrx_sum as jrx_sum",
								proval.toArray());

						// The task plan entries are cleared first so each generate replaces the
						// rows rather than appending to them; each query row then becomes one
						// entry with the same six values.
						DynamicObjectCollection infotaskplan = loadSingle.getDynamicObjectCollection("jrx_infotaskplan");
						infotaskplan.clear();

						for (DynamicObject que : query2) {
							DynamicObject taskplan = infotaskplan.addNew();
							taskplan.set("jrx_stagedefinition", que.get("jrx_stagedefinition"));
							taskplan.set("jrx_taskcontent", que.get("jrx_taskcontent"));
							taskplan.set("jrx_majorjob", que.get("jrx_majorjob"));
							taskplan.set("jrx_starting", que.getDate("jrx_starting"));
							taskplan.set("jrx_ending", que.getDate("jrx_ending"));
							taskplan.set("jrx_sum", que.getBigDecimal("jrx_sum"));
						}

						// Saved through the save operation rather than a direct write, so the
						// operation's own handling for project info runs.
						SaveServiceHelper.saveOperate("save", "jrx_projectinfo", new DynamicObject[] { loadSingle },
								OperateOption.create());
					}
				}

				// 更新项目团队，并保存
				upProjectTeamInfo(entities);

				// Both calls sit inside the loop and receive the whole array, so with n bills each
				// of them runs n times over every bill.
				creatClient(entities);

			}
			return;
		}

		// updatebudget recomputes each bill's income, cost and margin from its budget entries,
		// then pushes them to the project info with the same number.
		if ("updatebudget".equals(key)) {
			DynamicObject[] datas = e.getDataEntities();
			for (DynamicObject data : datas) {
				// Loads the full bill, including budget entries and their subjects, under the
				// entity's own type name.
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(data.getPkValue(),
						data.getDynamicObjectType().getName());
				loadSingle.toString();
				DynamicObjectCollection collection = loadSingle.getDynamicObjectCollection("jrx_projectbudget");

				BigDecimal income = new BigDecimal(BigInteger.ZERO);
				BigDecimal cost = new BigDecimal(BigInteger.ZERO);

				// Only entries whose subject has level "1" are summed: subject type "1" adds to
				// income and "2" adds to cost; any other type or a missing subject is skipped.
				for (DynamicObject projectbudget : collection) {
					DynamicObject subject = projectbudget.getDynamicObject("jrx_subject");
					if (subject != null && "1".equals(subject.getString("level"))) {

						if ("1".equals(subject.get("jrx_type"))) {
							income = income.add(projectbudget.getBigDecimal("jrx_total"));

						} else if ("2".equals(subject.get("jrx_type"))) {
							cost = cost.add(projectbudget.getBigDecimal("jrx_total"));

						}
					}
				}

				System.out.println();

				// Margin is set only when both sums are non-zero, and the rate only when the
				// margin is non-zero too, so otherwise the bill keeps its earlier values. Example:
				// income 1000 and cost 600 give margin 400 and rate 400/1000 = 0.4000, rounded
				// half up to four decimals.
				if (income.compareTo(new BigDecimal(BigInteger.ZERO)) != 0
						&& cost.compareTo(new BigDecimal(BigInteger.ZERO)) != 0) {
					BigDecimal subtract = income.subtract(cost);
					data.set("jrx_grossmargin", subtract);
					if (subtract.compareTo(new BigDecimal(BigInteger.ZERO)) != 0) {
						data.set("jrx_grossmarginrate", subtract.divide(income, 4, BigDecimal.ROUND_HALF_UP));
					}
				}

				// Income and cost are written in every case, zero included.
				data.set("jrx_projectincome", income);
				data.set("jrx_itemcost", cost);

				QFilter qFilter = new QFilter("number", "=", data.get("jrx_projectno"));
				// Loads only the fields named by getQueryFields, which are the ones set below
				// before saving.
				DynamicObject projectinfo = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", getQueryFields(),
						qFilter.toArray());

				if (projectinfo != null) {
					projectinfo.set("jrx_itemcost", data.get("jrx_itemcost"));
					projectinfo.set("jrx_grossmargin", data.get("jrx_grossmargin"));
					projectinfo.set("jrx_grossmarginrate", data.get("jrx_grossmarginrate"));
					// Unlike the sums above, all entries are mapped here regardless of subject
					// level, using the same ten subject names as generate; a later entry with the
					// same name overwrites an earlier one.
					for (DynamicObject projectbudget : collection) {
						if (projectbudget.get("jrx_subject") != null) {
							DynamicObject que = projectbudget.getDynamicObject("jrx_subject");
							if (que.getString("name").equals("销售收入")) {
								projectinfo.set("jrx_market", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("产品收入")) {
								projectinfo.set("jrx_product", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("商品收入")) {
								projectinfo.set("jrx_commodity", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("服务收入")) {
								projectinfo.set("jrx_serve", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("其他收入")) {
								projectinfo.set("jrx_other", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("商品成本（含外购材料）")) {
								projectinfo.set("jrx_commoditycost", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("外包成本")) {
								projectinfo.set("jrx_epiboly", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("其他成本")) {
								projectinfo.set("jrx_othercost", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("固定费用")) {
								projectinfo.set("jrx_immobilization", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}
							if (que.getString("name").equals("变动费用")) {
								projectinfo.set("jrx_variation", projectbudget.getBigDecimal("jrx_total"));
								continue;
							}

						}

					}

					// Project info is saved directly, without running its save operation.
					SaveServiceHelper.save(new DynamicObject[] { projectinfo });
				}

			}

			// The bills are saved after the loop, so their new margin, income and cost values
			// persist.
			SaveServiceHelper.save(datas);

			// Builds one "billno:成功！" line per bill, separated by carriage returns, as the
			// operation's message.
			StringBuilder sb = new StringBuilder();
			for (DynamicObject data : datas) {
				sb.append(data.get("billno") + ":成功！");
				sb.append("\r");
			}
			this.operationResult.setMessage(sb.toString());
			return;
		}
	}

	/**
	 * For each bill, creates a customer when none has the bill's trimmed credit code. Each new
	 * customer is saved at once, so a later bill with the same code finds it and creates no second
	 * one.
	 */
	private void creatClient(DynamicObject[] entities) {
		List<DynamicObject> list = new ArrayList<>();
		// 创建客户信息，并保存
		for (DynamicObject client : entities) {
			DynamicObject income = BusinessDataServiceHelper.loadSingle(client.getPkValue(), "jrx_projectapproval");
			income.get("jrx_clientname");
			QFilter cli = new QFilter("societycreditcode", "=", income.getString("jrx_societycreditcode").trim());
			DynamicObject queryclient = QueryServiceHelper.queryOne("bd_customer", "id,name", cli.toArray());
			if (queryclient == null) {
				DynamicObject createclient = BusinessDataServiceHelper.newDynamicObject("bd_customer");
				// The bill's creator and audit date become the customer's creator and creation
				// time; creator must be filled, as its primary key is read directly.
				createclient.set("creator", income.getDynamicObject("creator").getPkValue());
				createclient.set("createtime", income.getDate("auditdate"));
				createclient.set("status", "C");// 状态
				createclient.set("enable", "1");
				createclient.set("name", income.getString("jrx_clientname").trim());// 客户名称
				createclient.set("societycreditcode", income.get("jrx_societycreditcode"));// 统一社会信用代码
				createclient.set("jrx_markettype", income.get("jrx_markettype"));// 市场
				createclient.set("jrx_clienttype", income.get("jrx_clienttype"));// 客户类型
				createclient.set("customerstatus", "1122390034075371520");// 客户状态
				// The number comes from the bd_customer code rule, applied to the filled object.
				String newNum1 = CodeRuleServiceHelper.getNumber("bd_customer", createclient, null);
				createclient.set("number", newNum1);
				createclient.set("createorg", income.get("jrx_company"));
				createclient.set("ctrlstrategy", "5");
				list.add(createclient);
				SaveServiceHelper.save(new DynamicObject[] { createclient });
			}
		}
	}

	// 更新项目团队
	public void upProjectTeamInfo(DynamicObject[] entities) {

		// For each bill, rewrites the project team whose project number matches, then rebuilds the
		// WBS for all bills once the loop ends; bills with no team are skipped.
		for (DynamicObject entity : entities) {
			DynamicObject pro = BusinessDataServiceHelper.loadSingle(entity.getPkValue(),
					entity.getDataEntityType().getName());
			Object no = pro.get("jrx_projectno");
			QFilter filter = new QFilter("jrx_project.number", "=", no);
			DynamicObject load = BusinessDataServiceHelper.loadSingle("jrx_projectteam", "id", filter.toArray());
			if (load != null) {

				List<DynamicObject> list = new ArrayList<>();
				Map<String, DynamicObject> proMap = new HashMap<>();
				String name = pro.getDataEntityType().getName();
				// The first load only found the team's id; this loads the full team for editing.
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(load.get("id"), "jrx_projectteam");
				// Organization, project link and team entries are rebuilt only for project
				// approval bills; the status, creator and audit fields below are set for any type.
				if ("jrx_projectapproval".equals(name)) {

					loadSingle.set("jrx_createorg", pro.get("jrx_createorg"));

					// 项目团队基本信息
					if (proMap.containsKey(pro.getString("jrx_projectno"))) {
						loadSingle.set("jrx_project", proMap.get(pro.getString("jrx_projectno")));
					} else {
						// The project info is found by jrx_projectid, which generate sets to this
						// bill's primary key before this method runs; with no match the team's
						// project link is left unchanged.
						QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
						DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id",
								filters.toArray());
						if (queryOne != null) {
							loadSingle.set("jrx_project", queryOne);
							proMap.put(pro.getString("jrx_projectno"), queryOne);
						}
					}

					// 分录
					DynamicObjectCollection teamentity = loadSingle.getDynamicObjectCollection("jrx_teamentity");
					// Clearing the team entries leaves exactly one team row per run, holding the
					// project name, director and survey, with one sub-entry per project member.
					teamentity.clear();
					DynamicObject team = teamentity.addNew();
					team.set("jrx_teamname", pro.get("jrx_projectname"));
					team.set("jrx_leader", pro.get("jrx_projectdirector"));
					team.set("jrx_remarks", pro.get("jrx_survey"));

					// 项目团队分录
					DynamicObjectCollection projectmember = pro.getDynamicObjectCollection("jrx_projectmember");
					DynamicObjectCollection submemberentity = team.getDynamicObjectCollection("jrx_submemberentity");
					for (DynamicObject member : projectmember) {
						DynamicObject submember = submemberentity.addNew();
						submember.set("jrx_user", member.get("jrx_membername"));
						submember.set("jrx_subremark", member.get("jrx_contentresult"));
						submember.set("jrx_role", member.get("jrx_memberrole"));
						submember.set("jrx_type", member.get("jrx_jobtype"));
					}
				}
				loadSingle.set("status", "C");
				loadSingle.set("createtime", pro.get("createtime"));
				loadSingle.set("creator", pro.get("creator"));
				// The bill's auditor is recorded as the auditor, with the bill's audit date.
				loadSingle.set("jrx_audit", pro.getDynamicObject("auditor"));
				loadSingle.set("jrx_auditime", pro.getDate("auditdate"));
				list.add(loadSingle);
				// Saved through the save operation; list holds only this team, so each team is
				// saved on its own.
				SaveServiceHelper.saveOperate("save", "jrx_projectteam", list.toArray(new DynamicObject[0]),
						OperateOption.create());

			}
		}

		// Called once after every team is handled, with the same array.
		upProjectWBSInfo(entities);
	}

	// 创建WBS
	public void upProjectWBSInfo(DynamicObject[] entities) {

		// For each bill, replaces the WBS tree of its project: one root node and one child per
		// task plan row. When any task progress record already exists for a project, the method
		// returns at once, so that bill and every later bill in the array keep their WBS.
		for (DynamicObject entity : entities) {
			DynamicObject pro = BusinessDataServiceHelper.loadSingle(entity.getPkValue(), "jrx_projectapproval");
			Object no = pro.get("jrx_projectno");
			QFilter tackfilter = new QFilter("jrx_projectinfo.number", "=", no);
			DynamicObjectCollection query = QueryServiceHelper.query("jrx_taskprogress", "jrx_projectinfo",
					tackfilter.toArray());
			if (query.size() > 0) {
				return;
			}
			// 查询本项目下内容，有就删除
			QFilter filter = new QFilter("jrx_projectno.number", "=", no);

			// Existing WBS nodes whose project number matches are deleted before the new tree is
			// built.
			DynamicObject[] load = BusinessDataServiceHelper.load("jrx_wbs", "id,jrx_projectno", filter.toArray());
			// 有就删除
			if (load.length > 0) {
				// 删除本项目下WBS信息
				DeleteServiceHelper.delete("jrx_wbs", filter.toArray());
			}
				List<DynamicObject> list = new ArrayList<>();

				DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
				Map<String, DynamicObject> proMap = new HashMap<>();
				if (proMap.containsKey(pro.getString("jrx_projectno"))) {
					dataInfo.set("jrx_projectno", proMap.get(pro.getString("jrx_projectno")));
				} else {
					// The root's project link is the project info whose jrx_projectid is this
					// bill's key; when none exists, the root and every child are saved with no
					// project link.
					QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
					DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id",
							filters.toArray());
					if (queryOne != null) {
						dataInfo.set("jrx_projectno", queryOne);
						proMap.put(pro.getString("jrx_projectno"), queryOne);
					}
				}

				// 主表赋值
				DynamicObject approval = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "jrx_projectapproval");
				DynamicObjectCollection taskplan = pro.getDynamicObjectCollection("jrx_taskplan");
				Date beginDate = null;
				Date endDate = null;
				// The first task row seeds both dates; each later row replaces them when
				// CBDUtils.dateCompareTo returns true for the argument order shown. With no rows,
				// both dates stay null.
				for (int i = 0; i < taskplan.size(); i++) {
					DynamicObject plan = taskplan.get(i);
					if (i == 0) {
						beginDate = plan.getDate("jrx_starting");
						endDate = plan.getDate("jrx_ending");
					} else {
						if (CBDUtils.dateCompareTo(plan.getDate("jrx_starting"), beginDate)) {
							beginDate = plan.getDate("jrx_starting");
						}
						if (CBDUtils.dateCompareTo(endDate, plan.getDate("jrx_ending"))) {
							endDate = plan.getDate("jrx_ending");
						}
					}
				}

				dataInfo.set("number", pro.getString("jrx_projectno"));
				dataInfo.set("name", pro.getString("jrx_projectname"));
				dataInfo.set("jrx_projectmanager", approval.getDynamicObject("jrx_manager"));
				dataInfo.set("longnumber", pro.getString("jrx_projectno"));
				dataInfo.set("fullname", pro.getString("jrx_projectname"));
				dataInfo.set("status", "C");
				dataInfo.set("level", "1");
				dataInfo.set("jrx_org", pro.get("org"));// 实施组织
				dataInfo.set("jrx_amount", pro.get("jrx_returnedmoney"));// 回款金额
				dataInfo.set("jrx_startdate", beginDate);// 开始时间
				dataInfo.set("jrx_stopdate", endDate);// 完成时间
				dataInfo.set("jrx_day", "0");// 规定时长（天）
				dataInfo.set("jrx_leader", pro.get("jrx_projectdirector"));
				dataInfo.set("isleaf", false);
				dataInfo.set("enable", "1");
				dataInfo.set("createtime", new Date());
				dataInfo.set("creator", pro.get("creator"));
				dataInfo.set("jrx_taskstatus", "A");
				dataInfo.set("jrx_projectsrc", "A");
				dataInfo.set("jrx_auditdate", pro.get("auditdate"));
				// The auditor is the user running this operation, while the audit date comes from
				// the bill.
				dataInfo.set("jrx_auditor", RequestContext.get().getUserId());

				dataInfo.set("jrx_canprogress", "1");

				// 生成主表
				list.add(dataInfo);
				// The root is saved before its children so that each child can reference it as
				// parent.
				DynamicObject[] caoll = { dataInfo };
				SaveServiceHelper.save(caoll);

				// 子表赋值
				for (int i = 0; i < taskplan.size(); i++) {
					DynamicObject plan = taskplan.get(i);
					DynamicObject sondataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
					// Ino counts children from 1 in task plan order.
					Integer Ino = i + 1;
					// 判断项目编号
					if (no.toString().length() == 1) {
						sondataInfo.set("number", pro.getString("jrx_projectno") + "-" + "00" + Ino);
					} else if (no.toString().length() == 2) {
						sondataInfo.set("number", pro.getString("jrx_projectno") + "-" + "0" + Ino);
					} else {
						sondataInfo.set("number", pro.getString("jrx_projectno") + "-" + Ino);
					}

					sondataInfo.set("name", plan.getString("jrx_stagedefinition"));
					sondataInfo.set("status", "C");
					sondataInfo.set("isleaf", true);
					// longnumber joins the project number and the child number, for example
					// P1.P1-03.
					sondataInfo.set("longnumber", pro.getString("jrx_projectno") + "."
							+ sondataInfo.getString("number"));
					sondataInfo.set("fullname",
							dataInfo.getString("name") + "." + plan.getString("jrx_stagedefinition"));
					sondataInfo.set("level", "2");
					sondataInfo.set("jrx_org", pro.get("org"));
					sondataInfo.set("jrx_leader", pro.get("jrx_projectdirector"));
					sondataInfo.set("parent", dataInfo);
					sondataInfo.set("jrx_projectmanager", approval.getDynamicObject("jrx_manager"));// 项目经理
					sondataInfo.set("jrx_amount", plan.get("jrx_sum"));
					sondataInfo.set("jrx_startdate", plan.getDate("jrx_starting"));
					sondataInfo.set("jrx_stopdate", plan.getDate("jrx_ending"));
					sondataInfo.set("jrx_day", "0");
					sondataInfo.set("enable", "1");
					sondataInfo.set("createtime", pro.get("createtime"));
					sondataInfo.set("creator", pro.get("creator"));
					sondataInfo.set("jrx_taskstatus", "A");
					sondataInfo.set("jrx_projectsrc", "A");
					// The proMap lookup returns the project info found for the root, or null when
					// none was found.
					sondataInfo.set("jrx_projectno", proMap.get(pro.getString("jrx_projectno")));
					sondataInfo.set("jrx_auditdate", pro.get("auditdate"));
					sondataInfo.set("jrx_auditor", RequestContext.get().getUserId());
					sondataInfo.set("jrx_canprogress", "1");

					list.add(sondataInfo);
					DynamicObject[] cll = { sondataInfo };
					// Each child is saved as soon as it is built.
					SaveServiceHelper.save(cll);
				}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Registers one validator that checks updatebudget and submit; other operations pass
		// unchecked.
		e.addValidator(new AbstractValidator() {
			public void validate() {
				String key = getOperateKey();

				if ("updatebudget".equals(key)) {
					ExtendedDataEntity[] data = getDataEntities();
					for (int i = 0; i < data.length; i++) {
						ExtendedDataEntity extendedDataEntity = data[i];
						DynamicObject dataEntity = extendedDataEntity.getDataEntity();
						boolean newest = dataEntity.getBoolean("jrx_newest");
						Object billstatus = dataEntity.get("billstatus");
						// A bill that is not marked newest or whose billstatus is not "C" gets an
						// error, which stops updatebudget for that bill.
						if (!newest || !"C".equals(billstatus)) {
							addErrorMessage(extendedDataEntity, "不是最新版本或未审核！");
						}
					}
					return;
				}
				// For submit, the task plan amounts of each bill are totalled; no error message is
				// added on this path.
				if ("submit".equals(key)) {
					ExtendedDataEntity[] data = getDataEntities();
					for (int i = 0; i < data.length; i++) {
						ExtendedDataEntity extendedDataEntity = data[i];
						DynamicObject dataEntity = extendedDataEntity.getDataEntity();

						BigDecimal sum = new BigDecimal(BigInteger.ZERO);
						DynamicObjectCollection taskplan = dataEntity.getDynamicObjectCollection("jrx_taskplan");
						for (DynamicObject task : taskplan) {
							sum = sum.add(task.getBigDecimal("jrx_sum"));
						}
						sum.compareTo(new BigDecimal(BigInteger.ZERO));

					}
					return;
				}
			}
		});
	}

	/**
	 * At the end of the generate transaction, each bill's credit code is used to disable one
	 * enabled other-unit record with the same code, by setting enable to "0" and saving it; if
	 * several match, only the one loadSingle returns is changed.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataents = e.getDataEntities();

		if ("generate".equals(key)) {

			for (DynamicObject data : dataents) {
				QFilter filter = new QFilter("jrx_societycreditcode", "=", data.get("jrx_societycreditcode"));
				filter.and("enable", "=", "1");
				DynamicObject otherunits = BusinessDataServiceHelper.loadSingle("jrx_otherunits", "id,number,enable",
						filter.toArray());
				if (otherunits != null) {
					otherunits.set("enable", "0");
					SaveServiceHelper.save(new DynamicObject[] { otherunits });
				}

			}

			return;
		}
	}

	/**
	 * Adds fields to those loaded on the operation's entities; the handlers and validator above
	 * read or write these directly on the operation's data entities, so a field used there but not
	 * listed here would be absent.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("jrx_newest");
		fieldKeys.add("jrx_projectno");
		fieldKeys.add("billstatus");

		fieldKeys.add("jrx_total");
		fieldKeys.add("jrx_itemcost");
		fieldKeys.add("jrx_grossmargin");
		fieldKeys.add("jrx_grossmarginrate");
		fieldKeys.add("jrx_projectincome");

		fieldKeys.add("jrx_produceclient");
		fieldKeys.add("jrx_societycreditcode");
		fieldKeys.add("jrx_clientname");
		fieldKeys.add("jrx_clienttype");
		fieldKeys.add("jrx_markettype");

		fieldKeys.add("jrx_taskplan");
		fieldKeys.add("jrx_sum");

	}

	/**
	 * Builds the comma-separated field list for the project info load in updatebudget, with no
	 * trailing comma; a field added to the updates there must also be added here so the loaded
	 * object carries it.
	 */
	private String getQueryFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("jrx_itemcost,");
		sb.append("jrx_grossmargin,");
		sb.append("jrx_grossmarginrate,");

		sb.append("jrx_market,");
		sb.append("jrx_product,");
		sb.append("jrx_commodity,");
		sb.append("jrx_serve,");
		sb.append("jrx_other,");
		sb.append("jrx_commoditycost,");
		sb.append("jrx_epiboly,");
		sb.append("jrx_othercost,");
		sb.append("jrx_immobilization,");
		sb.append("jrx_variation");

		return sb.toString();
	}
}
