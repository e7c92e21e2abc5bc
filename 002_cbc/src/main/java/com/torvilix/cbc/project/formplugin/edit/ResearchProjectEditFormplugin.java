package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 科研项目编辑表单插件
 */

public class ResearchProjectEditFormplugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {
	/**
	 * True only while closedCallBack is writing template lines into jrx_expenditure;
	 * propertyChanged checks it to skip parent-row insertion for each subject set, and it is reset
	 * to false after all selected templates are written.
	 */
	boolean fromFundTemplate = false;
	/**
	 * Same role as fromFundTemplate, for jrx_researchentry and the jrx_researchname branch of
	 * propertyChanged.
	 */
	boolean fromResearchTemplate = false;
	/**
	 * Same role as fromFundTemplate, for jrx_scienceentry and the jrx_sciencename branch of
	 * propertyChanged.
	 */
	boolean fromScienceTemplate = false;


	/**
	 * Order matters here: jrx_createorg is set first, company() derives jrx_company from it, and
	 * template() later reads jrx_company to choose which budget templates to load.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 设置默认申请部门为所属部门
		String userID = RequestContext.get().getUserId();
		// The current user id arrives as a string and is parsed to Long before looking up the
		// user's main organization.
		long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
		this.getModel().setValue("jrx_createorg", detpID);
		// company() reads the jrx_createorg value written just above, so it must stay after that
		// setValue.
		company();
		String[] achi = {"", "", "", "", "", "", "", "", ""};
		String[] type = {"", "", "", ""};
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();


		// 经费来源
		for (int i = 0; i < 4; i++) {
			// Each of the four fund-source rows starts with amount zero, so the share sum in
			// propertyChanged meets no null. Budgetcheck reads rows 0, 1 and 2 of this entry by
			// position, so the number and order of these rows matter.
			int index = model.createNewEntryRow("jrx_moneysource");
			model.setValue("jrx_fundssubject", type[index], index);
			model.setValue("jrx_fdsum", BigDecimal.ZERO, index);
		}

		// 预期成果，九个
		for (int i = 0; i < 9; i++) {
			// The row index passed to setValue is the loop counter, so the nine rows are expected
			// to land at indexes 0 to 8 of an empty entry.
			model.createNewEntryRow("jrx_expectedresult");
			model.setValue("jrx_ertype", achi[i], i);
		}

		// 科研阶段目标存在默认数据
		String[] str = {"", "", "", "", ""};
		// Five default milestone rows, filled by loop index like the expected-result rows above.
		for (int i = 0; i < 5; i++) {
			model.createNewEntryRow("jrx_scientificmilestone");
			this.getModel().setValue("jrx_stagedefinition", str[i], i);
		}


		// 经费科目，根据经费来源带出对应的科目
		DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
		String scope = "";
		Object fundsource = this.getModel().getValue("jrx_fundsource");
		if ("1".equals(fundsource)) {
			scope = "";
		} 
		// Each query returns one row per jrx_budgetdetail line of every matching template, so the
		// entries below follow the template detail order.
		DynamicObjectCollection expenditure = template(org, scope);
		DynamicObjectCollection researchentry = template(org, "");
		DynamicObjectCollection scienceentry = template(org, "");
		// An entry is replaced only when a template matched; with no match, the entry keeps
		// whatever rows it already had.
		if (expenditure.size() > 0) {
			this.getModel().deleteEntryData("jrx_expenditure");
			for (DynamicObject dynamicObject : expenditure) {
				int row = this.getModel().createNewEntryRow("jrx_expenditure");
				this.getModel().setValue("jrx_expendituresub", dynamicObject.get("jrx_expenseitemedit"), row);
				if (!dynamicObject.getBoolean("isleaf")) {
					// Non-leaf rows are summary rows whose amounts are filled by quansuan or
					// nationallevel, so their amount cells are locked.
					this.getView().setEnable(false, row, new String[]{"jrx_hlappropriation", "jrx_sfbudget"});// 不是末级科目，限制录入
				}
				
			}
		}

		if (researchentry.size() > 0) {
			this.getModel().deleteEntryData("jrx_researchentry");
			for (DynamicObject dynamicObject : researchentry) {
				int row = this.getModel().createNewEntryRow("jrx_researchentry");
				this.getModel().setValue("jrx_researchname", dynamicObject.get("jrx_expenseitemedit"), row);
				if (!dynamicObject.getBoolean("isleaf")) {
					this.getView().setEnable(false, row, new String[]{"jrx_resbudget"});// 不是末级科目，限制录入
				}
				
			}
		}

		if (scienceentry.size() > 0) {
			this.getModel().deleteEntryData("jrx_scienceentry");
			for (DynamicObject dynamicObject : scienceentry) {
				int row = this.getModel().createNewEntryRow("jrx_scienceentry");
				this.getModel().setValue("jrx_sciencename", dynamicObject.get("jrx_expenseitemedit"), row);
				if (!dynamicObject.getBoolean("isleaf")) {
					this.getView().setEnable(false, row, new String[]{"jrx_sciencebudget"});// 不是末级科目，限制录入
				}
				
			}
		}

	}

	/**
	 * 根据创建部门带出所属公司
	 */
	private void company() {
		// With no applying department, jrx_company is left as it was. Called from
		// afterCreateNewData and from the after-F7 listener on jrx_createorg.
		DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_createorg");
		if (org != null) {
			Long key = (Long) org.getPkValue();
			// getCompanyfromOrg returns a map for the department, and one of its values is copied
			// into jrx_company.
			Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(key);
			this.getModel().setValue("jrx_company", companyfromOrg.get(""));
		} 

	}


	/**
	 * Filters jrx_budgetmodel by status, organization and jrx_scope, and flattens the detail entry
	 * through the aliased fields jrx_level, jrx_expenseitemedit and isleaf. It returns an empty
	 * collection when nothing matches, which callers test with size().
	 */
	private DynamicObjectCollection template(DynamicObject org, String scope) {
		QFilter qFilter = new QFilter("status", "=", "");
		qFilter.and("", "=", org.get(""));
		qFilter.and("jrx_scope", "=", scope);
		DynamicObjectCollection query = QueryServiceHelper.query("jrx_budgetmodel",
				"id,name,jrx_budgetdetail.jrx_level as jrx_level,jrx_budgetdetail.jrx_expenseitemedit as jrx_expenseitemedit," +
						"jrx_budgetdetail.jrx_expenseitemedit.isleaf as isleaf",
				qFilter.toArray());
		return query;
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();

		// Only the first change in the set is used. Its row index is read by the entry-field
		// branches below to look up the subject on the same row.
		ChangeData changeData1 = e.getChangeSet()[0];
		int row = changeData1.getRowIndex();
		String key = e.getProperty().getName();

		// Example: amounts 100.00, 300.00, 0.00 and 0.00 sum to 400.00 and give shares 0.25, 0.75,
		// 0 and 0. divide keeps the scale of the row amount, so a scale-0 amount of 100 against
		// 400 rounds HALF_UP to 0.
		if ("jrx_fdsum".equals(key)) {// 经费来源金额变化时计算各项占比
			DynamicObjectCollection entryEntity = model.getEntryEntity("jrx_moneysource");
			BigDecimal sum = new BigDecimal(0);
			for (DynamicObject data : entryEntity) {
				BigDecimal fdsum = (BigDecimal) data.get("jrx_fdsum");
				sum = sum.add(fdsum);
			}
			// compareTo returning 1 means the total is above zero. When the total is zero or less,
			// no share is touched, which also avoids dividing by zero.
			if (sum.compareTo(BigDecimal.ZERO) == 1) {
				for (DynamicObject data : entryEntity) {
					BigDecimal fdsum = (BigDecimal) data.get("jrx_fdsum");
					// A negative amount matches neither branch, so its previous share stays
					// unchanged.
					if (fdsum.compareTo(BigDecimal.ZERO) == 1) {
						BigDecimal div = fdsum.divide(sum, RoundingMode.HALF_UP);
						data.set("jrx_scale", div);
					} else if (fdsum.compareTo(BigDecimal.ZERO) == 0) {
						data.set("jrx_scale", 0);
					}
				}
			}
			// data.set writes the entity directly without going through the model, so the grid is
			// refreshed explicitly here.
			this.getView().updateView("jrx_moneysource");


		} else if ("jrx_prostarting".equals(key)) { // 项目周期
			// beforeDateAndEndDateCompare may clear both dates; countCycle then writes nothing,
			// because it needs both dates and passes the same date check.
			beginDateAndEndDateCompare();
			countCycle();
		} else if ("jrx_proending".equals(key)) {
			beginDateAndEndDateCompare();
			countCycle();
		} else if ("jrx_fundsource".equals(key)) {
			// 清空项目编码
			this.getModel().setValue("jrx_prono", null);
			// 经费科目，根据经费来源带出对应的科目
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			String scope = "";
			Object fundsource = this.getModel().getValue("jrx_fundsource");
			if ("1".equals(fundsource)) {
				scope = "";
			} 
			DynamicObjectCollection expenditure = template(org, scope);
			// Unlike afterCreateNewData, the entry is emptied when no template matches. The
			// setValue calls below run the jrx_expendituresub branch of this method, because
			// fromFundTemplate is false here.
			if (expenditure.size() > 0) {
				this.getModel().deleteEntryData("jrx_expenditure");
				for (DynamicObject dynamicObject : expenditure) {
					int rows = this.getModel().createNewEntryRow("jrx_expenditure");
					this.getModel().setValue("jrx_expendituresub", dynamicObject.get("jrx_expenseitemedit"), rows);
					if (!dynamicObject.getBoolean("isleaf")) {
						this.getView().setEnable(false, rows, new String[]{"jrx_hlappropriation", "jrx_sfbudget"});// 不是末级科目，限制录入
					}	
				}
			} else {
				this.getModel().deleteEntryData("jrx_expenditure");
			}

		} else if ("org".equals(key)) {
			// 清空项目编码
			this.getModel().setValue("jrx_prono", null);
		}
		 else if ("jrx_expendituresub".equals(key)) {// 选择下级科目时补充其上级科目行
			// Skipped while closedCallBack is loading a template, since those lines already carry
			// their own parent rows.
			if (fromFundTemplate == false) {
				DynamicObject subject = (DynamicObject) this.getModel().getValue("jrx_expendituresub", row);
				// Only subjects with a parent need a parent row; top-level subjects end here.
				if (subject != null && subject.getDynamicObject("parent") != null) {
					boolean flag = true;
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_expenditure");
					List<Integer> emptyRows = new ArrayList<Integer>();// 空行在循环后删除，循环中删除会改变正在遍历的分录
					int i = 0;
					// The scan records the indexes of rows with no subject and stops at the first
					// row whose subject key equals the parent's masterid. That match means the
					// parent row already exists.
					for (DynamicObject dynamicObject : entryEntity) {
						if (dynamicObject.getDynamicObject("jrx_expendituresub") == null) {
							emptyRows.add(i);
						}
						if (dynamicObject.getDynamicObject("jrx_expendituresub") != null) {
							if (dynamicObject.getDynamicObject("jrx_expendituresub").getPkValue()
									.equals(subject.getDynamicObject("parent").get("masterid"))) {
								flag = false;
								break;
							}

						}
						i++;
					}
					// Only empty rows seen before a match are deleted, because the loop breaks at
					// the match. The indexes were collected before any deletion, so they still
					// point at the right rows.
					this.getModel().deleteEntryRows("jrx_expenditure", emptyRows.stream().mapToInt(Integer::intValue).toArray());
					if (flag) {
						// The new parent row is locked before its subject is set. That setValue
						// re-enters this branch for the parent, so missing ancestors are added up
						// the chain until a subject with no parent or an existing ancestor row is
						// reached.
						int index = this.getModel().createNewEntryRow("jrx_expenditure");
						this.getView().setEnable(false, index,new String[]{"jrx_hlappropriation", "jrx_sfbudget"});// 不是末级科目，限制录入
						this.getModel().setValue("jrx_expendituresub", subject.getDynamicObject("parent").get("masterid"), index);

					}
				}
			}

		} else if ("jrx_hlappropriation".equals(key)) {// 上级下达归集
			Object fundsource = this.getModel().getValue("jrx_fundsource");
			if (!"1".equals(fundsource)) {// 非国家预算时汇总到上级科目
				DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_expendituresub", row);
				String entry = "jrx_expenditure";
				String name = "jrx_expendituresub";
				// Recomputes the parent row's jrx_hlappropriation from its children in the
				// expenditure entry.
				quansuan(subject2, key, entry, name);
			} else {
				nationallevel();
			}
		} else if ("jrx_sfbudget".equals(key)) {// 本次下达
			Object fundsource = this.getModel().getValue("jrx_fundsource");
			if (!"1".equals(fundsource)) {// 非国家预算时汇总到上级科目
				DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_expendituresub", row);

				String entry = "jrx_expenditure";
				String name = "jrx_expendituresub";
				quansuan(subject2, key, entry, name);
			} else {
				nationallevel();
			}
		} else if ("jrx_resbudget".equals(key)) {
			// The research and science entries always roll amounts up through quansuan, whatever
			// the fund source.
			DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_researchname", row);
			String entry = "jrx_researchentry";
			String name = "jrx_researchname";
			quansuan(subject2, key, entry, name);
		} else if ("jrx_sciencebudget".equals(key)) {
			DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_sciencename", row);
			String entry = "jrx_scienceentry";
			String name = "jrx_sciencename";
			quansuan(subject2, key, entry, name);

		} else if ("jrx_researchname".equals(key)) {// 选择下级科目时补充其上级科目行
			// Same parent-row insertion as the jrx_expendituresub branch, applied to
			// jrx_researchentry and guarded by fromResearchTemplate.
			if (fromResearchTemplate == false) {
				DynamicObject subject = (DynamicObject) this.getModel().getValue("jrx_researchname", row);
				if (subject != null && subject.getDynamicObject("parent") != null) {
					boolean flag = true;
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_researchentry");
					List<Integer> emptyRows = new ArrayList<Integer>();// 空行在循环后删除，循环中删除会改变正在遍历的分录
					int i = 0;
					for (DynamicObject dynamicObject : entryEntity) {
						if (dynamicObject.getDynamicObject("jrx_researchname") == null) {
							emptyRows.add(i);
						}
						if (dynamicObject.getDynamicObject("jrx_researchname") != null) {
							if (dynamicObject.getDynamicObject("jrx_researchname").getPkValue()
									.equals(subject.getDynamicObject("parent").get("masterid"))) {
								flag = false;
								break;
							}

						}
						i++;
					}
					this.getModel().deleteEntryRows("jrx_researchentry", emptyRows.stream().mapToInt(Integer::intValue).toArray());
					if (flag) {
						int index = this.getModel().createNewEntryRow("jrx_researchentry");
						this.getView().setEnable(false, index, new String[]{"jrx_resbudget"});// 不是末级科目，限制录入
						this.getModel().setValue("jrx_researchname", subject.getDynamicObject("parent").get("masterid"), index);

					}
				}
			}

		} else if ("jrx_sciencename".equals(key)) {// 选择下级科目时补充其上级科目行
			// Same parent-row insertion as the jrx_expendituresub branch, applied to
			// jrx_scienceentry and guarded by fromScienceTemplate.
			if (fromScienceTemplate == false) {
				DynamicObject subject = (DynamicObject) this.getModel().getValue("jrx_sciencename", row);
				if (subject != null && subject.getDynamicObject("parent") != null) {
					boolean flag = true;
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_scienceentry");
					List<Integer> emptyRows = new ArrayList<Integer>();// 空行在循环后删除，循环中删除会改变正在遍历的分录
					int i = 0;
					for (DynamicObject dynamicObject : entryEntity) {
						if (dynamicObject.getDynamicObject("jrx_sciencename") == null) {
							emptyRows.add(i);
						}
						if (dynamicObject.getDynamicObject("jrx_sciencename") != null) {
							if (dynamicObject.getDynamicObject("jrx_sciencename").getPkValue()
									.equals(subject.getDynamicObject("parent").get("masterid"))) {
								flag = false;
								break;
							}
						}
						i++;
					}
					this.getModel().deleteEntryRows("jrx_scienceentry", emptyRows.stream().mapToInt(Integer::intValue).toArray());
					if (flag) {
						int index = this.getModel().createNewEntryRow("jrx_scienceentry");
						this.getView().setEnable(false, index, new String[]{"jrx_sciencebudget"});// 不是末级科目，限制录入
						this.getModel().setValue("jrx_sciencename", subject.getDynamicObject("parent").get("masterid"), index);

					}
				}
			}

		} else if (key.equals("jrx_projectleader")) {
			// Copies a value from the first row of the leader's entryentity into jrx_createorg.
			// Nothing changes when the leader is cleared or has no rows. jrx_company is not
			// recomputed here, because company() runs only from afterCreateNewData and the
			// jrx_createorg F7 listener.
			DynamicObject projectleader = (DynamicObject)this.getModel().getValue("jrx_projectleader");
			if (projectleader != null) {
				DynamicObjectCollection org = projectleader.getDynamicObjectCollection("entryentity");
				if(org.size() > 0) {
					this.getModel().setValue("jrx_createorg",org.get(0).get(""));
				}
			}
		}
	}

	/**
	 * Treats row 0 as the total row: it sums both amount columns over rows 1 to the end and writes
	 * the totals into row 0. Example: rows 1 and 2 with jrx_sfbudget 10 and 20 give row 0 a value
	 * of 30. A zero total leaves row 0 unchanged.
	 */
	private void nationallevel() {
		DynamicObjectCollection expenditure = this.getModel().getEntryEntity("jrx_expenditure");
		BigDecimal hlappropriation = new BigDecimal(BigInteger.ZERO);// 上级下达归集
		BigDecimal sfbudget = new BigDecimal(BigInteger.ZERO);// 本次下达
		for (int i = 1; i < expenditure.size(); i++) {
			DynamicObject ex = expenditure.get(i);
			hlappropriation = hlappropriation.add(ex.getBigDecimal("jrx_hlappropriation"));
			sfbudget = sfbudget.add(ex.getBigDecimal("jrx_sfbudget"));
		}
		if (hlappropriation.compareTo(new BigDecimal(BigInteger.ZERO)) != 0) {
			if (expenditure.size() > 0) {
				this.getModel().setValue("jrx_hlappropriation", hlappropriation, 0);
			}
		}

		if (sfbudget.compareTo(new BigDecimal(BigInteger.ZERO)) != 0) {
			if (expenditure.size() > 0) {
				this.getModel().setValue("jrx_sfbudget", sfbudget, 0);
			}
		}

	}

	/**
	 * Finds the first row whose subject key equals the parent's key, sums the salescost column
	 * over all rows whose subject has that same parent, and writes the sum into the parent row.
	 * Example: children A = 10 and B = 5 give the parent row 15. Writing the parent row fires
	 * propertyChanged again, so the sum moves up to the grandparent. If no parent row exists,
	 * nothing is written.
	 */
	public void quansuan(DynamicObject subject, String salescost, String entry, String name) {
		if (subject != null && subject.getDynamicObject("parent") != null) {
			List<BigDecimal> list = new ArrayList<BigDecimal>();
			DynamicObject parent = subject.getDynamicObject("parent");
			Object parentpk = parent.getPkValue();

			int entryRowCount = this.getModel().getEntryRowCount(entry);
			int row = -1;
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject parentsubject = (DynamicObject) this.getModel().getValue(name, i);
				// Matches by the parent's primary key, whereas parent-row insertion in
				// propertyChanged matches by the parent's masterid.
				if (parentsubject != null && parentsubject.getPkValue().equals(parentpk)) {
					row = i;
					break;
				}
			}

			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entry);
			for (DynamicObject obj : entryEntity) {
				if (obj.getDynamicObject(name) != null) {
					// Each row's parent is read through the name + ".parent" path. The changed row
					// counts among the siblings, so its new value is included.
					if (obj.getDynamicObject(name + ".parent") != null
							&& obj.getDynamicObject(name + ".parent").getPkValue().equals(parentpk)) {
						list.add(obj.getBigDecimal(salescost));
					}
				}
			}

			if (row != -1) {
				BigDecimal bigss = BigDecimal.ZERO;
				for (BigDecimal big : list) {
					bigss = bigss.add(big);
				}
				this.getModel().setValue(salescost, bigss, row);
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		evt.getOperationKey();
	}

	@Override
	public void registerListener(java.util.EventObject e) {

		super.registerListener(e);
		e.getSource().toString();

		// Clicks on these three fields are handled in click(), which opens the member, leader and
		// stage pickers.
		this.addClickListeners(new String[] { "jrx_username" });
		this.addClickListeners(new String[] { "jrx_rprincipal" });
		this.addClickListeners(new String[] { "jrx_stagedefinition" });
		AttachmentPanel upper = this.getControl("jrx_attachmentpanel1");
		// Routes attachment changes to afterUpload and afterRemove, which set jrx_submission from
		// whether the panel holds any file.
		upper.addUploadListener(this);
		// 创建部门选中时自动带出所属主体为公司
		BasedataEdit createorg = (BasedataEdit)this.getControl("jrx_createorg");
		// After a department is picked, company() refreshes jrx_company, and the whole view is
		// updated so the header shows it.
		createorg.addAfterF7SelectListener(event -> {
			company();
			this.getView().updateView();

		});
		BasedataEdit projectleader = (BasedataEdit)this.getControl("jrx_projectleader");
		// Routes the leader lookup to beforeF7Select, which limits the list to users of the bill's
		// company.
		projectleader.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterUpload(UploadEvent evt) {
		UploadListener.super.afterUpload(evt);
		AttachmentPanel upper = this.getControl("jrx_attachmentpanel1");
		List<Map<String, Object>> upperdata = upper.getAttachmentData();
		// jrx_submission is set once at least one attachment is present.
		if (upperdata.size() > 0) {
			this.getModel().setValue("jrx_submission", "");
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		UploadListener.super.afterRemove(evt);
		AttachmentPanel upper = this.getControl("jrx_attachmentpanel1");
		List<Map<String, Object>> upperdata = upper.getAttachmentData();
		// jrx_submission is set again once the last attachment is removed.
		if (upperdata.size() == 0) {
			this.getModel().setValue("jrx_submission", "");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String key = source.getOperateKey();
		// Before the check, these three operations rebuild the budget entries in sorted order
		// through the keys handled in afterDoOperation, so Budgetcheck reads the rebuilt rows.
		if (key.equals("save") || key.equals("submit")) {
			// 刷新预算模板
			this.getView().invokeOperation("refreshbud");
			// 重新排序预算模板
			this.getView().invokeOperation("researchsort");
			this.getView().invokeOperation("sciencesort");
			// 预算检查
			DynamicObjectCollection moneysource = this.getModel().getEntryEntity("jrx_moneysource");
			DynamicObjectCollection expenditure = this.getModel().getEntryEntity("jrx_expenditure");
			int budgetcheck = this.Budgetcheck(moneysource, expenditure);
			// Any nonzero code cancels the operation. Codes 1, 2 and 3 each show their own error
			// notification.
			if (budgetcheck == 1) {
				e.setCancel(true);
				this.getView()
						.showErrorNotification("");
			} else if (budgetcheck == 2) {
				e.setCancel(true);
				this.getView()
						.showErrorNotification("");
			} else if (budgetcheck == 3) {
				e.setCancel(true);
				this.getView()
						.showErrorNotification("");
			}
		}

		DynamicObject value = (DynamicObject) this.getModel().getValue("jrx_createorg");

	}

	/**
	 * Returns 0 when the budget is covered. It returns 1 when both the company match (fund row 0)
	 * and the superior funds (rows 1 + 2) fall short, 2 when only the company match falls short,
	 * and 3 when only the superior funds fall short. Example: match 50 against jrx_sfbudget 80,
	 * and superiors 200 against jrx_hlappropriation 150, gives 2. moneysource needs at least three
	 * rows.
	 */
	private int Budgetcheck(DynamicObjectCollection moneysource, DynamicObjectCollection expenditure) {
		BigDecimal hlappropriation = new BigDecimal(BigInteger.ZERO);// 计算所有的上级下达归集的金额
		BigDecimal sfbudget = new BigDecimal(BigInteger.ZERO);// 计算所有的本次的金额
		Object fundsource = this.getModel().getValue("jrx_fundsource");
		if (!"1".equals(fundsource)) {// 非国家预算计算预算金额
			for (DynamicObject exp : expenditure) {// 计算所有的上级下达归集、本次下达的金额
				// Only level-1 subjects are summed, because quansuan has already rolled their
				// children's amounts into them; adding the children as well would count them
				// twice. Every expenditure row needs a subject here.
				if (exp.getDynamicObject("jrx_expendituresub").getInt("level") == 1) {// 一级科目需要统计上级下达归集、本次下达
					hlappropriation = hlappropriation.add(exp.getBigDecimal("jrx_hlappropriation"));
					sfbudget = sfbudget.add(exp.getBigDecimal("jrx_sfbudget"));
				}
			}
		} else if (!expenditure.isEmpty()) {// 国家预算取第一行金额，无行时为零
			// Reads row 0 because nationallevel keeps the totals there when the fund source is
			// "1".
			hlappropriation =  expenditure.get(0).getBigDecimal("jrx_hlappropriation");
			sfbudget =  expenditure.get(0).getBigDecimal("jrx_sfbudget");
		}
		BigDecimal firm = moneysource.get(0).getBigDecimal("jrx_fdsum");// 企业配套
		int i = 0;
		BigDecimal superiors = moneysource.get(2).getBigDecimal("jrx_fdsum")
				.add(moneysource.get(1).getBigDecimal("jrx_fdsum"));// 上级拨款 + 上级归集
		if (firm.compareTo(sfbudget) == -1 && superiors.compareTo(hlappropriation) == -1) { // 企业配套、上级都不满足
			i = 1;
		} else if (firm.compareTo(sfbudget) == -1) {// 企业配套 < 本次下达
			i = 2;
		} else if (superiors.compareTo(hlappropriation) == -1) {// 上级拨款 + 上级归集 < 上级下达归集
			i = 3;
		}
		return i;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs d) {
		super.afterDoOperation(d);
		String key = d.getOperateKey();
		// This branch and the research and science branches open the jrx_budgetmodel list,
		// filtered by status, scope and the organization ids that getOrgAllSubIds returns for the
		// company. Their callback ids fundaccounts, research and science are handled in
		// closedCallBack. The *show variants open the same list with no callback, so nothing
		// selected there is written back.
		if (key.equals("openbudgetmodel")) {// 模板带出按钮
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setCloseCallBack(new CloseCallBack(this, "fundaccounts"));
			this.getView().showForm(showParameter);
		} else if (key.equals("refreshbud")) {// 刷新预算科目按钮
			// SortOrder clears the entry and returns the rows that had a subject, sorted. The loop
			// below rebuilds the entry from them.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_expenditure");
			String entry = "jrx_expenditure";
			String name = "jrx_expendituresub";
			List<DynamicObject> lists = SortOrder(entryEntity, entry, name);
			for (DynamicObject list : lists) {// 添加刷新行
				// Only the subject and the two amount columns are copied into the rebuilt row, so
				// other columns of the old rows do not carry over.
				int row = getModel().createNewEntryRow("jrx_expenditure");
				this.getModel().setValue("jrx_expendituresub", list.getDynamicObject("jrx_expendituresub").getPkValue(),
						row);
				this.getModel().setValue("jrx_hlappropriation", list.get("jrx_hlappropriation"), row);
				this.getModel().setValue("jrx_sfbudget", list.get("jrx_sfbudget"), row);
				if (!list.getDynamicObject("jrx_expendituresub").getBoolean("isleaf")) {
					this.getView().setEnable(false, row, new String[] { "jrx_hlappropriation", "jrx_sfbudget" });// 不是末级科目，限制录入
				}
			}
		} else if (key.equals("researchsort")) {// 刷新科目按钮
			// Same rebuild as refreshbud, applied to the research entry and its jrx_resbudget
			// column.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_researchentry");
			String entry = "jrx_researchentry";
			String name = "jrx_researchname";
			List<DynamicObject> lists = SortOrder(entryEntity, entry, name);
			for (DynamicObject list : lists) {// 添加刷新行
				int row = getModel().createNewEntryRow("jrx_researchentry");
				this.getModel().setValue("jrx_researchname", list.getDynamicObject("jrx_researchname").getPkValue(),
						row);
				this.getModel().setValue("jrx_resbudget", list.get("jrx_resbudget"), row);
				if (!list.getDynamicObject("jrx_researchname").getBoolean("isleaf")) {
					this.getView().setEnable(false, row, new String[] { "jrx_resbudget" });// 不是末级科目，限制录入
				}
			}
		} else if (key.equals("sciencesort")) {// 刷新科目按钮
			// Same rebuild as refreshbud, applied to the science entry and its jrx_sciencebudget
			// column.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_scienceentry");
			String entry = "jrx_scienceentry";
			String name = "jrx_sciencename";
			List<DynamicObject> lists = SortOrder(entryEntity, entry, name);
			for (DynamicObject list : lists) {// 添加刷新行
				int row = getModel().createNewEntryRow("jrx_scienceentry");
				this.getModel().setValue("jrx_sciencename", list.getDynamicObject("jrx_sciencename").getPkValue(), row);
				this.getModel().setValue("jrx_sciencebudget", list.get("jrx_sciencebudget"), row);
				if (!list.getDynamicObject("jrx_sciencename").getBoolean("isleaf")) {
					this.getView().setEnable(false, row, new String[] { "jrx_sciencebudget" });// 不是末级科目，限制录入
				}
			}
		} else if ("research".equals(key)) {// 模板带出按钮
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setCloseCallBack(new CloseCallBack(this, "research"));
			this.getView().showForm(showParameter);
		} else if ("science".equals(key)) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setCloseCallBack(new CloseCallBack(this, "science"));
			this.getView().showForm(showParameter);
		}
		else if ("openbudgetmodelshow".equals(key)) {// 模板带出按钮
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			this.getView().showForm(showParameter);
		}
		else if ("researchshow".equals(key)) {// 模板带出按钮
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			this.getView().showForm(showParameter);
		}
		else if ("science".equals(key)) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
			QFilter qFilter = new QFilter("status", "=", "");
			DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
			List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
			qFilter.and("", "", orgAllSubId);
			qFilter.and("jrx_scope", "", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Keeps only rows that have a subject, clears the entry, and bubble-sorts the kept rows
	 * ascending by the subject's number read as a BigDecimal. The order is numeric: numbers 101, 3
	 * and 12 sort to 3, 12, 101, where text order would put 101 before 12. The kept rows are the
	 * old row objects, so callers can still read their values after the entry is cleared.
	 */
	private List<DynamicObject> SortOrder(DynamicObjectCollection entryEntity, String entry, String name) {
		List<DynamicObject> lists = new ArrayList<DynamicObject>();
		for (DynamicObject dynamicObject : entryEntity) {
			if (dynamicObject.getDynamicObject(name) != null)
				lists.add(dynamicObject);
		}
		this.getModel().deleteEntryData(entry);
		for (int i = 0; i < lists.size() - 1; i++) {// 冒泡排序
			for (int j = 0; j < lists.size() - 1; j++) {
				if (lists.get(j).getDynamicObject(name).getBigDecimal("number")// 前面的编码大于后面的编码时交换位置
						.compareTo(lists.get(j + 1).getDynamicObject(name).getBigDecimal("number")) == 1) {
					DynamicObject list = null;
					// Swaps rows j and j+1: it removes j+1, puts a copy of row j there, then
					// replaces j with the saved row.
					list = lists.get(j + 1);
					lists.remove(j + 1);
					lists.add(j + 1, lists.get(j));
					lists.remove(j);
					lists.add(j, list);
				}
			}
		}
		return lists;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A list closed without a selection returns null, and nothing is changed.
		if (e.getReturnData() != null) {
			if (StringUtils.equals("fundaccounts", e.getActionId())) {// 经费科目模板带出
				// All selected templates are appended, in selection order, into the cleared entry;
				// matching lines from different templates are not merged. Non-leaf lines are
				// locked as summary rows.
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				if (select != null) {
					this.getModel().deleteEntryData("jrx_expenditure");
					for (ListSelectedRow listSelectedRow : select) {
						DynamicObject budgetmodel = BusinessDataServiceHelper.loadSingle(listSelectedRow.toString(),// 获取返回行id
								"jrx_budgetmodel");
						DynamicObjectCollection object = (DynamicObjectCollection) budgetmodel.get("jrx_budgetdetail");
						List<DynamicObject> items = new ArrayList<DynamicObject>();
						for (DynamicObject dynamicObject : object) {
							int row = this.getModel().createNewEntryRow("jrx_expenditure");
							dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue();
							fromFundTemplate = true;
							this.getModel().setValue("jrx_expendituresub",
									dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);

							if (!dynamicObject.getDynamicObject("jrx_expenseitemedit").getBoolean("isleaf")) {
								this.getView().setEnable(false, row, new String[] { "jrx_hlappropriation", "jrx_sfbudget" });// 不是末级科目，限制录入
							}
						}
					}
					fromFundTemplate = false;
				}

			} else if (StringUtils.equals("user", e.getActionId())) {// 获取人员信息
				// The first picked person fills the member row that is current in the grid, and
				// each further person gets a new row. Gender and position come from the person
				// record, with position taken from the first row of its entryentity.
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("jrx_researchmember");
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				Object primary = select.get(0).getPrimaryKeyValue();
				DynamicObject user = BusinessDataServiceHelper.loadSingle(primary, "");
				DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
				DynamicObject dynamicObject = entryentity.get(0);
				IDataModel model = getModel();
				model.setValue("jrx_username", user.getString("name"), currentRowIndex);
				model.setValue("jrx_gender", user.get("gender"), currentRowIndex);
				model.setValue("", dynamicObject.get("position"), currentRowIndex);

				for (int i = 1; i < select.size(); i++) {
					int row = this.getModel().createNewEntryRow("jrx_researchmember");
					Object key = select.get(i).getPrimaryKeyValue();
					DynamicObject staff = BusinessDataServiceHelper.loadSingle(key, "");
					DynamicObjectCollection ent = staff.getDynamicObjectCollection("entryentity");
					DynamicObject position = ent.get(0);
					model.setValue("jrx_username", staff.getString("name"), row);
					model.setValue("jrx_gender", staff.get("gender"), row);
					model.setValue("", position.get("position"), row);
				}
			} else if (StringUtils.equals("rprin", e.getActionId())) {// 获取项目负责人信息
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				Object primary = select.get(0).getPrimaryKeyValue();

				DynamicObject user = BusinessDataServiceHelper.loadSingle(primary, "");
				DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
				IDataModel model = getModel();
				// Fills the leader's name, phone and organization. Setting org fires
				// propertyChanged, which clears jrx_prono.
				model.setValue("jrx_rprincipal", user.getString("name"));
				model.setValue("jrx_priphone", user.getString("phone"));
				model.setValue("org", entryentity.get(0).get(""));
			} else if (StringUtils.equals("research", e.getActionId())) {// 科研预算模板带出
				// Same template loading as fundaccounts, applied to jrx_researchentry and guarded
				// by fromResearchTemplate.
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				if (select != null) {
					this.getModel().deleteEntryData("jrx_researchentry");
					for (ListSelectedRow listSelectedRow : select) {
						DynamicObject budgetmodel = BusinessDataServiceHelper.loadSingle(listSelectedRow.toString(),// 获取返回行id
								"jrx_budgetmodel");
						DynamicObjectCollection object = (DynamicObjectCollection) budgetmodel.get("jrx_budgetdetail");
						for (DynamicObject dynamicObject : object) {
							int row = this.getModel().createNewEntryRow("jrx_researchentry");
							fromResearchTemplate = true;
							this.getModel().setValue("jrx_researchname",
									dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);

							if (!dynamicObject.getDynamicObject("jrx_expenseitemedit").getBoolean("isleaf")) {
								this.getView().setEnable(false, row, new String[] { "jrx_resbudget" });// 不是末级科目，限制录入
							}
						}
					}
					fromResearchTemplate = false;
				}
			} else if (StringUtils.equals("science", e.getActionId())) {// 科研预算模板带出
				// Same template loading as fundaccounts, applied to jrx_scienceentry and guarded
				// by fromScienceTemplate.
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				if (select != null) {
					this.getModel().deleteEntryData("jrx_scienceentry");
					for (ListSelectedRow listSelectedRow : select) {
						DynamicObject budgetmodel = BusinessDataServiceHelper.loadSingle(listSelectedRow.toString(),// 获取返回行id
								"jrx_budgetmodel");
						DynamicObjectCollection object = (DynamicObjectCollection) budgetmodel.get("jrx_budgetdetail");
						for (DynamicObject dynamicObject : object) {
							int row = this.getModel().createNewEntryRow("jrx_scienceentry");
							fromScienceTemplate = true;
							this.getModel().setValue("jrx_sciencename",
									dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);

							if (!dynamicObject.getDynamicObject("jrx_expenseitemedit").getBoolean("isleaf")) {
								this.getView().setEnable(false, row, new String[] { "jrx_sciencebudget" });// 不是末级科目，限制录入
							}
						}
					}
					fromScienceTemplate = false;
				}
			} else if (StringUtils.equals("stage", e.getActionId())) {// 获取科研阶段定义
				ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
				if (select != null) {
					// The first picked stage fills the current milestone row, and the rest are
					// appended. click already hides stage names used in this entry.
					int currentRowIndex = this.getModel().getEntryCurrentRowIndex("jrx_scientificmilestone");
					DynamicObject scientificstage = BusinessDataServiceHelper.loadSingle(select.get(0).getPrimaryKeyValue(), "jrx_scientificstage");
					this.getModel().setValue("jrx_stagedefinition", scientificstage.get("name"), currentRowIndex);
					for (int i = 1; i < select.size(); i++) {
						int row = this.getModel().createNewEntryRow("jrx_scientificmilestone");
						Object key = select.get(i).getPrimaryKeyValue();
						DynamicObject sci = BusinessDataServiceHelper.loadSingle(key, "jrx_scientificstage");
						this.getModel().setValue("jrx_stagedefinition", sci.get("name"), row);
					}
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control con = (Control) evt.getSource();
		String key = con.getKey();

		if ("jrx_username".equals(key)) {// 获取人员信息
			// Opened as a multi-select list, so the "user" callback can fill several member rows.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("", true);
			showParameter.setCloseCallBack(new CloseCallBack(this, "user"));
			this.getView().showForm(showParameter);
		} else if ("jrx_rprincipal".equals(key)) {// 获取项目负责人信息
			// Opened as a single-select list; the "rprin" callback reads only the first selected
			// row.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "rprin"));
			this.getView().showForm(showParameter);
		} else if ("jrx_stagedefinition".equals(key)) {// 获取科研阶段定义
			// Collects the stage names already entered, and the list filter below excludes them so
			// a stage is not picked twice.
			DynamicObjectCollection scientificmilestone = this.getModel().getEntryEntity("jrx_scientificmilestone");
			List<String> lists = new ArrayList<String>();
			for (DynamicObject sci : scientificmilestone) {
				if(sci.get("jrx_stagedefinition") != null) {
					lists.add(sci.get("jrx_stagedefinition").toString());
				}
			}
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_scientificstage", true);
			showParameter.setCloseCallBack(new CloseCallBack(this, "stage"));
			showParameter.getListFilterParameter().setFilter(new QFilter("name","not in",lists));
			this.getView().showForm(showParameter);
		}
	}

	/**
     * 实施周期开始日期不能大于结束日期
     */
    public void beginDateAndEndDateCompare() {
        // When CBDUtils.dateCompareTo returns false for start then end, both dates are cleared and
        // a tip is shown. Clearing them fires propertyChanged again with null dates, which does
        // nothing.
        Date beginDate = (Date)this.getModel().getValue("jrx_prostarting");
        Date endDate = (Date)this.getModel().getValue("jrx_proending");
        if (beginDate != null && endDate != null) {
            if (!CBDUtils.dateCompareTo(beginDate, endDate)) {
                this.getModel().setValue("jrx_prostarting", (Object)null);
				this.getModel().setValue("jrx_proending", (Object)null);
                this.getView().showTipNotification("");
            }
        }
    }

    /**
     * Counts months inclusively. Example: start on day 10 and end on day 10 two months later gives
     * month difference 2, day difference 0, so 3. Ending on day 9 instead gives a day difference
     * of -1, so 2. Across a year, month difference -9 plus 12 gives 3. Calendar.MONTH is
     * zero-based, but only the difference is used.
     */
    public void countCycle() {
        Date beginDate = (Date)this.getModel().getValue("jrx_prostarting");
        Date endDate = (Date)this.getModel().getValue("jrx_proending");
        if (beginDate != null && endDate != null && CBDUtils.dateCompareTo(beginDate, endDate)) {
            Calendar bef = Calendar.getInstance();
            Calendar aft = Calendar.getInstance();
            bef.setTime(beginDate);
            aft.setTime(endDate);
            int day = aft.get(Calendar.DATE) - bef.get(Calendar.DATE);
            int result = aft.get(Calendar.MONTH) - bef.get(Calendar.MONTH);
            int month = (aft.get(Calendar.YEAR) - bef.get(Calendar.YEAR)) * 12;
            if (day >= 0) {
				this.getModel().setValue("jrx_projectcycle",result + month + 1);
            } else {
				this.getModel().setValue("jrx_projectcycle",result + month);
            }
        }
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		// Only the project-leader lookup is restricted: its list is limited to the users that
		// getAllUsersOfOrg returns for the bill's company. With no company, the list is left
		// unfiltered.
		if(name.equals("jrx_projectleader")) {
			DynamicObject comp = (DynamicObject) this.getModel().getValue("jrx_company");
			if(comp != null) {
				List<Long> orgid = new ArrayList<Long>();
				orgid.add((Long) comp.getLong(""));

				Set<Long> userIds = UserServiceHelper.getAllUsersOfOrg(1,orgid, true, false);

				ListShowParameter ShowParameter = (ListShowParameter) e.getFormShowParameter();
				ShowParameter.getListFilterParameter().setFilter((new QFilter("", "" , userIds.toArray())));
				ShowParameter.setF7Style(3);

			}
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> dataList = e.getSourceDataList();
		if (dataList != null && dataList.size() > 0) {
			for (Map<String, Object> sourceData : dataList) {
	            if (sourceData != null) {
	                sourceData.size();
	            }
	        }
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		if (sourceData != null) {
			sourceData.size();
		}
	}



}
