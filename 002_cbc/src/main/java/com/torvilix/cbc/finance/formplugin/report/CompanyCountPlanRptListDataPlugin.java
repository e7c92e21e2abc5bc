/*
 * Builds a seven-column report of weekly fund amounts (a project name plus six amounts) from
 * approved records, and can save such rows as a new document. query reads the plan-type and date
 * filters. It sums opening-balance details into one total row and into one row per project, adding
 * zero rows for listed projects that have no data. It then calls getPlanResult, which appends
 * income and payment totals, per-item rows, their difference, the balance including the opening
 * total, and the rows derived from them. The static dbRoute is set in query and read by
 * getPlanResult, so query must run first. excSaveReport copies the rows of a dataset into a new
 * document's entries and saves it.
 */
package com.torvilix.cbc.finance.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ksql.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CompanyCountPlanRptListDataPlugin extends AbstractReportListDataPlugin {
	/**
	 * Column aliases used in every SQL select and in every RowMeta; index i pairs with
	 * DATATYPE[i], and each hand-built Object[] row below lists its values in this same order.
	 */
	private static String[] FIELDS = { "jrx_project", "jrx_oneweek", "", "",
			"jrx_fourthweek", "jrx_fiveweek", "" };
	/**
	 * Column 0 is text and columns 1 to 6 are decimals; this array must stay the same length as
	 * FIELDS because createRowMeta pairs them by position.
	 */
	private static DataType[] DATATYPE = { DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };
	/**
	 * Three project names that get exactly one opening row each in query, in this array order,
	 * whether or not data exists for them.
	 */
	private static String[] PROJECTTYPE_QC = new String[] { "", "", "" };
	/**
	 * Six income item names; getPlanResult runs one query per name and appends the rows in this
	 * order.
	 */
	private static String[] PROJECTTYPE_SR = new String[] { "", "", "", "",
			"", "" };
	/**
	 * Seventeen payment item names, handled one query each, in this order, like the income items.
	 */
	private static String[] PROJECTTYPE_ZC = new String[] { "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "" };

	/**
	 * Set by query from the jrx_deptplan metadata and shared by all instances; getPlanResult uses
	 * whatever route was set last.
	 */
	private static DBRoute dbRoute = null;

	/**
	 * Returns the opening rows (one total row, then one row per PROJECTTYPE_QC entry) followed by
	 * the rows from getPlanResult, all with the FIELDS layout.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		// 取得部门计划元数据
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_deptplan");
		// Every query in this class, including those in getPlanResult, runs on this route.
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());

		// 取得报表过滤条件值
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
		// Both filter values stay null when the filter has no matching item, and then no date
		// range is applied.
		String planType = null;
		String bizDate = null;
		for (FilterItemInfo s : filterItems) {
			switch (s.getPropName()) {
			case "jrx_plantype":// 计划类型
				// A null filter value stays null rather than becoming the text "null".
				planType = s.getValue() == null ? null : String.valueOf(s.getValue());
				break;
			case "jrx_bizdate":// 长计划日期
				// The date is formatted with CBDUtils.sdDate; the "-01" appended below turns it
				// into a first-of-month value for the SQL convert.
				bizDate = s.getDate() == null ? null : CBDUtils.sdDate.format((s.getDate()));
				break;
			}
		}

		// Holds the values for the ? placeholders in the order they appear in the SQL text, so
		// every append must follow the matching placeholder.
		List<String> params = new ArrayList<>();
		// 取得期初数
		StringBuilder sql = new StringBuilder();
		sql.append("Select ");
		// No group by here, so the sums cover all matching detail rows; isNull turns an empty sum
		// into 0.
		sql.append("").append(FIELDS[0]).append(",isNull(sum(t1.fk_jrx_oneweek),0) as ").append(FIELDS[1]).append("")
				.append(FIELDS[2]).append("").append(FIELDS[3]).append("")
				.append(",isNull(sum(t1.fk_jrx_fourthweek),0) as ").append(FIELDS[4])
				.append(",isNull(sum(t1.fk_jrx_fiveweek),0) as ").append(FIELDS[5]).append("")
				.append(" +isnull(sum(t1.fk_jrx_fourthweek),0)+isnull(sum(t1.fk_jrx_fiveweek),0)) as ")
				.append(FIELDS[6]);
		// Each detail row is tied to its opening-balance header by fid.
		sql.append(" from ").append("tk_jrx_balancedetail").append(" as t1 inner join")
				.append(" tk_jrx_openingbalance as t2 on t2.fid = t1.fid ").append("\r\n");
		// Only headers with status 'C' are counted; the same condition appears in every query of
		// this class.
		sql.append(" where t2.fbillstatus = ").append("'C' ").append("\r\n");
		if (!StringUtil.isEmpty(bizDate)) {
			// bizDate is changed in place, and only here, so the second query below and
			// getPlanResult receive the value with the day part already added.
			bizDate += "-01";
			sql.append(" and t2.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
			params.add(bizDate);
			// The upper bound is the start date plus one month and is exclusive, so exactly one
			// calendar month is selected.
			sql.append(" and t2.fk_jrx_plandate <").append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
			params.add(bizDate);
		}
		// 执行sql查询数据库
		DataSet qcSet = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
		// Reading a DataSet consumes it, so this untouched copy is kept for getPlanResult while
		// qcSet is extended by union below.
		DataSet qcSetCopy = qcSet.copy();

		// The builder and parameter list are reused, so both are emptied before the next
		// statement.
		sql.setLength(0);
		params.clear();

		// 按项目分组取得期初数
		sql.append(" Select ").append("\r\n");
		// Same columns as the total query, but split per project by the group by below.
		sql.append("").append(FIELDS[0]).append(",isNull(sum(t1.fk_jrx_oneweek),0) as ").append(FIELDS[1]).append("")
				.append(FIELDS[2]).append("").append(FIELDS[3]).append("")
				.append(",isNull(sum(t1.fk_jrx_fourthweek),0) as ").append(FIELDS[4])
				.append(",isNull(sum(t1.fk_jrx_fiveweek),0) as ").append(FIELDS[5]).append("")
				.append(" +isnull(sum(t1.fk_jrx_fourthweek),0)+isnull(sum(t1.fk_jrx_fiveweek),0)) as ")
				.append(FIELDS[6]);
		sql.append(" from ").append(" tk_jrx_balancedetail").append(" as t1 inner join")
				.append(" tk_jrx_openingbalance as t2 on t2.fid = t1.fid ").append("\r\n");
		sql.append(" where t2.fbillstatus = ").append("'C' ");
		if (!StringUtil.isEmpty(bizDate)) {
			sql.append(" and t2.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
			params.add(bizDate);
			sql.append(" and t2.fk_jrx_plandate <").append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
			params.add(bizDate);
		}
		// Groups are ordered by the smallest entry sequence in each project, so projects keep the
		// order in which they were entered.
		sql.append(" group by t1.fk_jrx_project order by min(t1.FSeq)").append("\r\n");

		DataSet cybkSet = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
		// Passed to getPlanResult as detailSet, where it is filtered again.
		DataSet cybkSetCopy = cybkSet.copy();

		// With no grouped rows, the else branch gives every listed project a zero row instead of
		// filtering.
		if (cybkSet.hasNext()) {
			for (String project : PROJECTTYPE_QC) {
				DataSet cpSet = cybkSet.copy();
				// Each lookup works on a fresh copy, because filtering consumes the set it reads;
				// the project name is quoted directly into the filter expression.
				DataSet filter = cpSet.filter(FIELDS[0] + " ='" + project + "'");
				if (filter.hasNext()) {
					// Matching rows are appended after the total row, one project at a time.
					qcSet = qcSet.union(filter);
				} else {
					// 补充空数据
					Collection<Object[]> coll = new ArrayList<>();
					// Zero placeholder row: the project name plus six zero amounts, in FIELDS
					// order.
					Object[] objs = new Object[] { project, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
							BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
					coll.add(objs);
					// The row metadata is rebuilt from FIELDS and DATATYPE, so the placeholder has
					// the same columns as the query rows and union accepts it.
					RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
					CollectionInput inputs = new CollectionInput(rowMeta, coll);
					DataSet emptyRs = Algo.create(this.getClass().getName()).createDataSet(inputs);
					qcSet = qcSet.union(emptyRs);
				}
			}
		} else {
			// No opening detail at all: each of the three listed projects still gets a zero row,
			// so the report always shows them.
			for (String project : PROJECTTYPE_QC) {
				// 补充空数据
				Collection<Object[]> coll = new ArrayList<>();
				Object[] objs = new Object[] { project, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
				coll.add(objs);
				RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
				CollectionInput inputs = new CollectionInput(rowMeta, coll);
				DataSet emptyRs = Algo.create(this.getClass().getName()).createDataSet(inputs);
				qcSet = qcSet.union(emptyRs);
			}
		}

		sql.setLength(0);
		params.clear();

		DataSet showDataSet = null;

		// The type argument is bound to fk_jrx_plansort in every query of getPlanResult.
		if ("".equals(planType)) {
			showDataSet = getPlanResult(bizDate, qcSetCopy, cybkSetCopy, "");
		} else {
			showDataSet = getPlanResult(bizDate, qcSetCopy, cybkSetCopy, "");
		}

		// Opening rows come first, then the plan rows.
		showDataSet = qcSet.union(showDataSet);
		return showDataSet;
	}

	/**
	 * Returns, in order: the income total and item rows, the payment total and item rows, the
	 * income-minus-payment row, that difference plus the opening total, then a remainder row and
	 * two detail rows. qcSet is the ungrouped opening total, of which only the first row is read.
	 * detailSet holds the grouped opening rows.
	 */
	private DataSet getPlanResult(String bizDate, DataSet qcSet, DataSet detailSet, String type) {

		// Filled by the item loops below with single-row sets for two income and two payment
		// items; the detail calculation near the end calls next() on all four.
		DataSet tkOutRowSet = null;
		DataSet tkInRowSet = null;
		DataSet spOutRowSet = null;
		DataSet spInRowSet = null;

		// 取得收款合计
		List<String> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("Select ");
		// Income totals for the week columns are summed from fk_jrx_firstweek, fk_jrx_secondweek
		// and the other week fields.
		sql.append("").append(FIELDS[0]).append(" \r\n")
				.append(" ,isnull(sum(t2.fk_jrx_firstweek),0) as ").append(FIELDS[1]).append(" \r\n")
				.append(" ,isnull(sum(t2.fk_jrx_secondweek),0) as ").append(FIELDS[2]).append(" \r\n")
				.append("").append(FIELDS[3]).append(" \r\n")
				.append(" ,isnull(sum(t2.fk_jrx_fourthweek),0) as ").append(FIELDS[4]).append(" \r\n")
				.append("").append(FIELDS[5]).append(" \r\n").append("")
				.append("").append(FIELDS[6]).append(" \r\n").append("");
		// type fills the first placeholder, so it is added before the two date values.
		sql.append(" where ").append("t1.fbillstatus = 'C' and t1.fk_jrx_plansort = ? \r\n");
		params.add(type);
		if (!StringUtil.isEmpty(bizDate)) {
			sql.append(" and t1.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
			params.add(bizDate);
			sql.append(" and t1.fk_jrx_plandate <")
					.append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
			params.add(bizDate);
		}

		DataSet result1 = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(),
				params.toArray());

		// Only the first row of this copy is read later, as the income side of the difference row.
		DataSet result1Copy = result1.copy();
		params.clear();
		sql.setLength(0);
		// 获取相应的收款明细项目
		for (String s : PROJECTTYPE_SR) {
			sql.setLength(0);
			params.clear();
			// The item name comes from TL.fname and is returned in the project column, so item
			// rows line up with the other report rows.
			sql.append(" Select TL.fname as ").append(FIELDS[0]).append(" \r\n")
					.append(" ,isNull(sum(t2.fk_jrx_firstweek),0) as ").append(FIELDS[1]).append(" \r\n")
					.append(" ,isNull(sum(t2.fk_jrx_secondweek),0) as ").append(FIELDS[2]).append(" \r\n")
					.append("").append(FIELDS[3]).append(" \r\n")
					.append(" ,isNull(sum(t2.fk_jrx_fourthweek),0) as ").append(FIELDS[4]).append(" \r\n")
					.append("").append(FIELDS[5]).append(" \r\n").append("")
					.append("").append(FIELDS[6]).append(" \r\n").append("")
					.append(" inner join tk_jrx_incometype t3 on t3.fid = t2.fk_jrx_feedbacksort ")
					.append("");
			sql.append(" where ").append("t1.fbillstatus = 'C' and t1.fk_jrx_plansort = ? \r\n")
					.append("");
			params.add(type);
			if (!StringUtil.isEmpty(bizDate)) {
				sql.append(" and t1.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
				params.add(bizDate);
				sql.append(" and t1.fk_jrx_plandate <").append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
				params.add(bizDate);
			}
			// The item name is the last placeholder, after the type and the two date values.
			sql.append(" And TL.fname = ").append("? ");
			params.add(s);

			DataSet rs = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
			DataSet copySet = rs.copy();
			// Only the first returned row is checked; if the query returns no row at all, nothing
			// is appended for this item.
			if (copySet.hasNext()) {
				Row row = copySet.next();
				String field = row.getString(FIELDS[0]);
				// 没有查询到的情况下，用空数据补充，返回数据集
				if (StringUtil.isEmpty(field)) {
					Collection<Object[]> coll = new ArrayList<>();
					Object[] objs = new Object[] { s, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
							BigDecimal.ZERO, BigDecimal.ZERO };
					coll.add(objs);
					RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
					CollectionInput inputs = new CollectionInput(rowMeta, coll);
					DataSet emptyRs = Algo.create(this.getClass().getName()).createDataSet(inputs);
					result1 = result1.union(emptyRs);
					if ("".equals(s)) {
						// The copy is kept for the detail calculation, since emptyRs itself has
						// just been given to union.
						tkInRowSet = emptyRs.copy();
					} else if ("".equals(s)) {
						spInRowSet = emptyRs.copy();
					}
				} else {
					// The query rows themselves are appended when a matching name is found.
					result1 = result1.union(rs);
					if ("".equals(s)) {
						tkInRowSet = rs.copy();
					} else if ("".equals(s)) {
						spInRowSet =  rs.copy();
					}
				}
			}
		}
		sql.setLength(0);
		params.clear();

		// 取得支付合计
		sql.append(" Select ");
		// Payment totals are summed from fk_jrx_efirstweek, fk_jrx_esecondweek and the other week
		// fields of the expenditure lines.
		sql.append("").append(FIELDS[0]).append(" \r\n")
				.append(" ,isNull(sum(t2.fk_jrx_efirstweek),0) as ").append(FIELDS[1]).append(" \r\n")
				.append(" ,isNull(sum(t2.fk_jrx_esecondweek),0) as ").append(FIELDS[2]).append(" \r\n")
				.append("").append(FIELDS[3]).append(" \r\n")
				.append("").append(FIELDS[4]).append(" \r\n")
				.append("").append(FIELDS[5]).append(" \r\n").append("")
				.append("").append(FIELDS[6]).append(" \r\n")
				.append(" from tk_jrx_deptplan t1 inner join ");

		// Expenditure lines are tied to the plan header by fid.
		sql.append("tk_jrx_expenditureplan t2  on ");
		sql.append("t1.fid = t2.fid \r\n");
		sql.append(" where ").append("t1.fbillstatus = 'C' and t1.fk_jrx_plansort = ? \r\n");
		params.add(type);
		if (!StringUtil.isEmpty(bizDate)) {
			sql.append(" and t1.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
			params.add(bizDate);
			sql.append(" and t1.fk_jrx_plandate <").append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
			params.add(bizDate);
		}
		DataSet result2 = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(),
				params.toArray());

		DataSet result2Copy = result2.copy();

		params.clear();
		sql.setLength(0);
		// 获取相应的支出明细项目
		for (String s : PROJECTTYPE_ZC) {
			params.clear();
			sql.setLength(0);
			sql.append(" Select TL.fname as ").append(FIELDS[0]).append(" \r\n")
					.append(" ,isNull(sum(t2.fk_jrx_efirstweek),0) as ").append(FIELDS[1]).append(" \r\n")
					.append(" ,isNull(sum(t2.fk_jrx_esecondweek),0) as ").append(FIELDS[2]).append(" \r\n")
					.append("").append(FIELDS[3]).append(" \r\n")
					.append("").append(FIELDS[4]).append(" \r\n")
					.append("").append(FIELDS[5]).append(" \r\n").append("")
					.append("").append(FIELDS[6]).append(" \r\n");
			sql.append(" from tk_jrx_deptplan t1 inner join ");
			sql.append("tk_jrx_expenditureplan t2  on ");
			sql.append("t1.fid = t2.fid \r\n");
			// Left join by fk_jrx_paymentsort, so expenditure lines without a matching type still
			// take part before the name condition is applied.
			sql.append(" left join tk_jrx_incometype t3 on t3.fid = t2.fk_jrx_paymentsort ")
					.append("");
			sql.append(" where ").append("t1.fbillstatus = 'C' and t1.fk_jrx_plansort = ? \r\n");
			params.add(type);
			if (!StringUtil.isEmpty(bizDate)) {
				sql.append(" and t1.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
				params.add(bizDate);
				sql.append(" and t1.fk_jrx_plandate <").append(" DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
				params.add(bizDate);
			}
			sql.append(" And TL.fname = ").append("? ");
			params.add(s);

			DataSet rs = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
			DataSet copySet = rs.copy();
			// As in the income loop, a missing row adds nothing, and an empty name adds a zero row
			// named s.
			if (copySet.hasNext()) {
				Row row = copySet.next();
				String field = row.getString(FIELDS[0]);
				// 没有查询到的情况下，用空数据补充，返回数据集
				if (StringUtil.isEmpty(field)) {
					Collection<Object[]> coll = new ArrayList<>();
					Object[] objs = new Object[] { s, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
							BigDecimal.ZERO, BigDecimal.ZERO };
					coll.add(objs);
					RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
					CollectionInput inputs = new CollectionInput(rowMeta, coll);
					DataSet emptyRs = Algo.create(this.getClass().getName()).createDataSet(inputs);
					result2 = result2.union(emptyRs);
					if ("".equals(s)) {
						tkOutRowSet = emptyRs.copy();
					} else if ("".equals(s)) {
						spOutRowSet = emptyRs.copy();
					}
				} else {
					result2 = result2.union(rs);
					// In this branch the returned name field, not s, decides which captured set
					// receives the copy.
					if ("".equals(field)) {
						tkOutRowSet = rs.copy();
					} else if ("".equals(field)) {
						spOutRowSet = rs.copy();
					}
				}
			}
		}

		// Income rows first, then payment rows.
		DataSet result3 = result1.union(result2);

		DataSet inDataSet = null;
		// 计算收支差额
		Row outRow = result2Copy.next();
		Row inRow = result1Copy.next();
		Collection<Object[]> coll = new ArrayList<>();
		Object[] objs = new Object[] { "",
				inRow.getBigDecimal(FIELDS[1]).subtract(outRow.getBigDecimal(FIELDS[1])),
				inRow.getBigDecimal(FIELDS[2]).subtract(outRow.getBigDecimal(FIELDS[2])),
				inRow.getBigDecimal(FIELDS[3]).subtract(outRow.getBigDecimal(FIELDS[3])),
				inRow.getBigDecimal(FIELDS[4]).subtract(outRow.getBigDecimal(FIELDS[4])),
				inRow.getBigDecimal(FIELDS[5]).subtract(outRow.getBigDecimal(FIELDS[5])),
				inRow.getBigDecimal(FIELDS[6]).subtract(outRow.getBigDecimal(FIELDS[6])) };
		coll.add(objs);
		RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		DataSet newDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs);
		// A copy is kept because newDataSet goes into the union and inDataSet is read on the next
		// step.
		inDataSet = newDataSet.copy();
		result3 = result3.union(newDataSet);

		sql.setLength(0);

		// 收支差额加上期初数
		Row countInRow =  inDataSet.next();
		// qcSet is copied before reading so the caller's set is not consumed; its first row is the
		// ungrouped opening total.
		Row qcRow =  qcSet.copy().next();
		Collection<Object[]> coll1 = new ArrayList<>();
		// For example, a difference of 300 plus an opening total of 1000 gives 1300 for that
		// column.
		Object[] objs1 = new Object[] { "",
				countInRow.getBigDecimal(FIELDS[1]).add(qcRow.getBigDecimal(FIELDS[1])),
				countInRow.getBigDecimal(FIELDS[2]).add(qcRow.getBigDecimal(FIELDS[2])),
				countInRow.getBigDecimal(FIELDS[3]).add(qcRow.getBigDecimal(FIELDS[3])),
				countInRow.getBigDecimal(FIELDS[4]).add(qcRow.getBigDecimal(FIELDS[4])),
				countInRow.getBigDecimal(FIELDS[5]).add(qcRow.getBigDecimal(FIELDS[5])),
				countInRow.getBigDecimal(FIELDS[6]).add(qcRow.getBigDecimal(FIELDS[6])) };
		coll1.add(objs1);
		RowMeta rowMeta1 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
		CollectionInput inputs1 = new CollectionInput(rowMeta1, coll1);
		DataSet newDataSet1 = Algo.create(this.getClass().getName()).createDataSet(inputs1);
		result3 = result3.union(newDataSet1);

		// 按期初明细及对应收支项目计算
		DataSet dataSet1 = null;
		DataSet dataSet2 = null;

		// Each captured item set is read once, here; these rows feed the two detail calculations
		// below.
		Row tkInRow =  tkInRowSet.next();
		Row tkOutRow =  tkOutRowSet.next();
		Row spOutRow =  spOutRowSet.next();
		Row spInRow =  spInRowSet.next();
		if (detailSet.hasNext()) {
			DataSet copy = detailSet.copy();
			// A fresh copy of the grouped opening rows is filtered for the first detail row.
			DataSet filter = copy.filter("");
			if (filter.hasNext()) {
				Row row = filter.next();
				Collection<Object[]> coll2 = new ArrayList<>();
				// Opening amount plus the captured income minus the captured payment; for example,
				// 100 + 40 - 30 = 110.
				Object[] objs2 = new Object[] { "",
						row.getBigDecimal(FIELDS[1]).add(tkInRow.getBigDecimal(FIELDS[1])).subtract(tkOutRow.getBigDecimal(FIELDS[1])), 
						row.getBigDecimal(FIELDS[2]).add(tkInRow.getBigDecimal(FIELDS[2])).subtract(tkOutRow.getBigDecimal(FIELDS[2])), 
						row.getBigDecimal(FIELDS[3]).add(tkInRow.getBigDecimal(FIELDS[3])).subtract(tkOutRow.getBigDecimal(FIELDS[3])), 
						row.getBigDecimal(FIELDS[4]).add(tkInRow.getBigDecimal(FIELDS[4])).subtract(tkOutRow.getBigDecimal(FIELDS[4])), 
						row.getBigDecimal(FIELDS[5]).add(tkInRow.getBigDecimal(FIELDS[5])).subtract(tkOutRow.getBigDecimal(FIELDS[5])), 
						row.getBigDecimal(FIELDS[6]).add(tkInRow.getBigDecimal(FIELDS[6]).subtract(tkOutRow.getBigDecimal(FIELDS[6]))) };
				coll2.add(objs2);
				RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
				CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);

				dataSet1 = Algo.create(this.getClass().getName()).createDataSet(inputs2);
			} else {
				// A zero row is used when the opening detail has no row matching the filter.
				Collection<Object[]> coll2 = new ArrayList<>();
				Object[] objs2 = new Object[] { "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO };
				coll2.add(objs2);
				RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
				CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);
				dataSet1 = Algo.create(this.getClass().getName()).createDataSet(inputs2);
			}

			// A new copy is needed because the filter above consumed the previous one.
			copy = detailSet.copy();
			filter = copy.filter("");
			if (filter.hasNext()) {
				Row row = filter.next();
				Collection<Object[]> coll2 = new ArrayList<>();
				// Opening amount minus the captured payment plus the captured income; for example,
				// 80 - 50 + 20 = 50.
				Object[] objs2 = new Object[] { "",
						row.getBigDecimal(FIELDS[1]).subtract(spOutRow.getBigDecimal(FIELDS[1])).add(spInRow.getBigDecimal(FIELDS[1])), 
						row.getBigDecimal(FIELDS[2]).subtract(spOutRow.getBigDecimal(FIELDS[2])).add(spInRow.getBigDecimal(FIELDS[2])), 
						row.getBigDecimal(FIELDS[3]).subtract(spOutRow.getBigDecimal(FIELDS[3])).add(spInRow.getBigDecimal(FIELDS[3])), 
						row.getBigDecimal(FIELDS[4]).subtract(spOutRow.getBigDecimal(FIELDS[4])).add(spInRow.getBigDecimal(FIELDS[4])), 
						row.getBigDecimal(FIELDS[5]).subtract(spOutRow.getBigDecimal(FIELDS[5])).add(spInRow.getBigDecimal(FIELDS[5])), 
						row.getBigDecimal(FIELDS[6]).subtract(spOutRow.getBigDecimal(FIELDS[6])).add(spInRow.getBigDecimal(FIELDS[6])) };
				coll2.add(objs2);
				RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
				CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);

				dataSet2 = Algo.create(this.getClass().getName()).createDataSet(inputs2);
			} else {
				Collection<Object[]> coll2 = new ArrayList<>();
				Object[] objs2 = new Object[] { "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO };
				coll2.add(objs2);
				RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
				CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);

				dataSet2 = Algo.create(this.getClass().getName()).createDataSet(inputs2);
			}

		} else {
			// Without grouped opening rows, both detail rows are zero.
			Collection<Object[]> coll2 = new ArrayList<>();
			Object[] objs2 = new Object[] { "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO };
			coll2.add(objs2);
			RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
			CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);
			dataSet1 = Algo.create(this.getClass().getName()).createDataSet(inputs2);

			Collection<Object[]> coll3 = new ArrayList<>();
			Object[] objs3 = new Object[] { "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO };
			coll3.add(objs3);
			RowMeta rowMeta3 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
			CollectionInput inputs3 = new CollectionInput(rowMeta3, coll3);
			dataSet2 = Algo.create(this.getClass().getName()).createDataSet(inputs3);
		}

		// 结余扣除上面两行后的余额
		Row countRow = newDataSet1.copy().next();
		if (dataSet1.hasNext() && dataSet2.hasNext()) {
			Row pjRow = dataSet1.copy().next();
			Row zxRow = dataSet2.copy().next();
			Collection<Object[]> coll2 = new ArrayList<>();
			// Balance minus both detail rows; for example, 1300 - 110 - 50 = 1140.
			Object[] objs2 = new Object[] { "",
					countRow.getBigDecimal(FIELDS[1]).subtract(pjRow.getBigDecimal(FIELDS[1])).subtract(zxRow.getBigDecimal(FIELDS[1])),
					countRow.getBigDecimal(FIELDS[2]).subtract(pjRow.getBigDecimal(FIELDS[2])).subtract(zxRow.getBigDecimal(FIELDS[2])),
					countRow.getBigDecimal(FIELDS[3]).subtract(pjRow.getBigDecimal(FIELDS[3])).subtract(zxRow.getBigDecimal(FIELDS[3])),
					countRow.getBigDecimal(FIELDS[4]).subtract(pjRow.getBigDecimal(FIELDS[4])).subtract(zxRow.getBigDecimal(FIELDS[4])),
					countRow.getBigDecimal(FIELDS[5]).subtract(pjRow.getBigDecimal(FIELDS[5])).subtract(zxRow.getBigDecimal(FIELDS[5])),
					countRow.getBigDecimal(FIELDS[6]).subtract(pjRow.getBigDecimal(FIELDS[6])).subtract(zxRow.getBigDecimal(FIELDS[6])) };
			coll2.add(objs2);
			RowMeta rowMeta2 = RowMetaFactory.createRowMeta(FIELDS, DATATYPE);
			CollectionInput inputs2 = new CollectionInput(rowMeta2, coll2);

			DataSet dataSet3 = Algo.create(this.getClass().getName()).createDataSet(inputs2);

			// The remainder row is placed before the two detail rows it was computed from.
			result3 = result3.union(dataSet3).union(dataSet1).union(dataSet2);
		}

		return result3;
	}

	/**
	 * Creates a jrx_cpsumplan document with a code-rule number, header values and one entry per
	 * row left in datas, then saves it. Reading the rows consumes datas. A bizDate that the
	 * default-pattern SimpleDateFormat cannot parse throws ParseException before anything is
	 * saved.
	 */
	private void excSaveReport(DataSet datas, String planType, String bizDate) throws ParseException {
		RequestContext context = RequestContext.get();
		DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_cpsumplan");
		// The number is generated from the code rule for the new object before any of its fields
		// are set.
		String number = CodeRuleServiceHelper.getNumber("jrx_cpsumplan", dataInfo, null);
		dataInfo.set("billno", number);// 单据编号
		dataInfo.set("jrx_applydate", new Date());// 申请日期
		dataInfo.set("jrx_plansort", planType);// 计划类型
		dataInfo.set("jrx_longdate", new SimpleDateFormat().parse(bizDate));// 长计划日期
		dataInfo.set("creator", context.getCurrUserId());// 创建人
		dataInfo.set("createtime", new Date());// 创建时间
		DynamicObjectCollection entryColl = dataInfo.getDynamicObjectCollection("jrx_entryentity");
		// The entry type is taken from the collection, so new entries match that entry's schema.
		DynamicObjectType entryType = entryColl.getDynamicObjectType();
		// Rows are copied in dataset order, one entry per row, mapping FIELDS positions to entry
		// fields.
		while (datas.hasNext()) {
			Row row =  datas.next();
			DynamicObject entryInfo = new DynamicObject(entryType);

			entryInfo.set("jrx_fundsproject", row.get(FIELDS[0]));
			entryInfo.set("jrx_firstweek", row.get(FIELDS[1]));
			entryInfo.set("jrx_secondweek", row.get(FIELDS[2]));
			entryInfo.set("", row.get(FIELDS[3]));
			entryInfo.set("jrx_fourthweek", row.get(FIELDS[4]));
			entryInfo.set("", row.get(FIELDS[5]));
			entryInfo.set("jrx_amount", row.get(FIELDS[6]));

			entryColl.add(entryInfo);
		}

		// A single save call stores the header together with all of its entries.
		SaveServiceHelper.save(new DynamicObject[] { dataInfo });
	}
}
