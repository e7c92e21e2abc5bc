/*
 * Scores a customer credit assessment bill (jrx_customerassess) and keeps the matching customer
 * archive (jrx_customerarchives) and the bd_customer record in step with it. The validator checks
 * bill status and the registered-capital text. On save and submit,
 * beforeExecuteOperationTransaction scores registered capital and performance history, totals the
 * entry scores into a level, and fills in the cooperation history. After audit, the archive is
 * created or regraded, and the customer's capital fields are written back. The agreement and
 * corporate operations rescore the bill or copy its report attachments to the archive;
 * getAgreement repeats the performance-history and level rules used on save.
 */
package com.torvilix.cbc.assess.oppplugin;

import com.torvilix.att.AttachmentUntil;
import com.torvilix.cbd.common.util.CBDUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

public class AssessOp extends AbstractOperationServicePlugIn {

	/**
	 * The handlers below read every one of these fields from the data entities, so each must be
	 * requested here to be loaded for the operation.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("jrx_customerarchives");
		fieldKeys.add("jrx_creditcode");
		fieldKeys.add("jrx_resultlevel");
		fieldKeys.add("billno");
		fieldKeys.add("jrx_assessdate");
		fieldKeys.add("jrx_resultscore");
		fieldKeys.add("jrx_assessentry");
		fieldKeys.add("jrx_getscore");
		fieldKeys.add("jrx_assesser");
		fieldKeys.add("jrx_customername");
		fieldKeys.add("jrx_bgyear");
		fieldKeys.add("jrx_integerfield");
		fieldKeys.add("jrx_cooperationhistory");
		fieldKeys.add("jrx_bgyear");
		fieldKeys.add("jrx_integerfield");
		fieldKeys.add("jrx_cooperationhistory");
		fieldKeys.add("jrx_name");
		fieldKeys.add("billstatus");
		fieldKeys.add("jrx_regcapitals");
		fieldKeys.add("jrx_curegcapital");
	}

	/**
	 * The registered validator runs before the transaction and attaches per-entity error messages
	 * instead of cancelling the whole batch.
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] entities = getDataEntities();
				String key = getOperateKey();
				// Agreement and corporate both require an audited bill (status "C"), and only
				// agreement also requires a batch number in jrx_integerfield.
				if ("agreement".equals(key) || "corporate".equals(key)) {
					for (ExtendedDataEntity ent : entities) {
						DynamicObject data = ent.getDataEntity();
						if (!data.get("billstatus").equals("C")) {
							this.addErrorMessage(ent, "当前单据尚未审核！");
						} else {
							if ((data.get("jrx_integerfield")) == null && "agreement".equals(key)) {
								this.addErrorMessage(ent, "当前单据不存在评估批次！");
							}
						}
					}
				}
				// Registered capital must be text ending in a number followed by 万: "500万" is
				// stripped to "500" and passes, "500" fails the contains check, and "万500" becomes
				// "万50" and fails the numeric parse.
				if ("save".equals(key) || "submit".equals(key)) {
					for (ExtendedDataEntity ent : entities) {
						DynamicObject data = ent.getDataEntity();
						String regcapitals = data.getString("jrx_regcapitals");
						boolean contains = regcapitals.contains("万");
						if (contains) {
							// Only the last character is dropped, so 万 is treated as the trailing
							// unit.
							regcapitals = regcapitals.substring(0, regcapitals.length() - 1);
							boolean number = isNumber(regcapitals);
							if (!number) {
								this.addErrorMessage(ent, "注册资本填写错误！(例： XXXX万)");
							}
						} else {
							this.addErrorMessage(ent, "注册资本填写错误！(例： XXXX万)");
						}

					}
				}
			}
		});

	}

	/**
	 * Numbers pass directly, strings pass when Double.parseDouble accepts them, and anything else,
	 * null included, returns false.
	 */
	public boolean isNumber(Object obj) {
		if (obj instanceof Number)
			return true;
		else if (obj instanceof String) {
			try {
				Double.parseDouble((String) obj);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * For save and submit each bill is rescored here, so the scores and level are in place before
	 * the save writes them; for assess the batch fields are required.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("save".equals(key) || "submit".equals(key)) {
			for (DynamicObject data : datas) {
				// Cancelling and returning on the first bad bill stops the loop, so later bills in
				// the same batch are not scored either.
				if (data.get("jrx_customername") == null) {
					e.setCancel(true);
					e.setCancelMessage("请选择客户！");
					return;
				}
				if (data.getDate("jrx_assessdate") == null) {
					e.setCancel(true);
					e.setCancelMessage("请填写评估日期！");
					return;
				}
				DynamicObjectCollection assent = data.getDynamicObjectCollection("jrx_assessentry");

				// Capital starts at zero, so a bill whose text cannot be converted scores in the
				// lowest band.
				BigDecimal regcapitals = new BigDecimal(BigInteger.ZERO);
				String reg = data.getString("jrx_regcapitals");
				boolean contains = reg.contains("万");
				if (contains) {
					reg = reg.substring(0, reg.length() - 1);
					boolean number = isNumber(regcapitals);
					if (number) {
						// Text in 万 is converted to yuan, for example "1500万" gives 1500 × 10000 =
						// 15,000,000.
						regcapitals = new BigDecimal(reg).multiply(new BigDecimal(10000));
					}
				} else {
					boolean number = isNumber(regcapitals);
					if (number) {
						regcapitals = data.getBigDecimal("jrx_regcapitals");
					}
				}
				// Capital bands, with compareTo != -1 meaning at least: 50,000,000 or more scores
				// 10, 20,000,000 or more scores 8, 10,000,000 or more scores 7, and anything less
				// scores 5, so 15,000,000 scores 7.
				for (DynamicObject ass : assent) {
					if ("注册资本".equals(ass.get("jrx_name"))) {
						if (regcapitals.compareTo(new BigDecimal(50000000)) != -1) {
							ass.set("jrx_getscore", 10);
						} else if (regcapitals.compareTo(new BigDecimal(20000000)) != -1) {
							ass.set("jrx_getscore", 8);
						} else if (regcapitals.compareTo(new BigDecimal(10000000)) != -1) {
							ass.set("jrx_getscore", 7);
						} else {
							ass.set("jrx_getscore", 5);
						}
					}
				}

				Object creditcode = data.get("jrx_customername.societycreditcode");
				SimpleDateFormat sddate = CBDUtils.sdDate;
				Date date = data.getDate("jrx_assessdate");
				// The assessment date and the same date moved back one month are formatted with
				// CBDUtils.sdDate, given "-01", and parsed back to form the window of receivable
				// entries to read.
				String olddate = sddate.format(date);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) - 1));
				date = calendar.getTime();
				String format = sddate.format(date);
				Date formatdate = null;
				Date olddatedate = null;
				try {
					formatdate = sddate.parse(format + "-01");
					olddatedate = sddate.parse(olddate + "-01");

				} catch (ParseException parseEx) {
					// A parse failure is only printed, leaving the bounds null for the filter
					// below.
					parseEx.printStackTrace();
				}
				// 根据客户信用代码和评估日期得出应收账款分录
				QFilter filter = new QFilter("jrx_entry.jrx_customer.societycreditcode", "in", creditcode);
				filter.and("jrx_entry.jrx_assess", ">=", formatdate);
				filter.and("jrx_entry.jrx_assess", "<=", olddatedate);
				filter.and("billstatus", "in", "C");
				String filed = "billno," + "jrx_entry.jrx_receiveamount," + "jrx_entry.jrx_customer,"
						+ "jrx_entry.jrx_credit," + "jrx_entry.jrx_june," + "jrx_entry.jrx_september,"
						+ "jrx_entry.jrx_december," + "jrx_entry.jrx_oneyear," + "jrx_entry.jrx_twoyear,"
						+ "jrx_entry.jrx_threeyear," + "jrx_entry.jrx_fouryear," + "jrx_entry.jrx_fiveyear";
				QueryServiceHelper.query("jrx_receivables", filed, null);
				// This loads audited receivable bills that have an entry for this credit code
				// dated inside the window; entries are checked again below because a bill may hold
				// other customers.
				DynamicObject[] loadSingle = BusinessDataServiceHelper.load("jrx_receivables", filed, filter.toArray());
				if (loadSingle.length > 0) {
					BigDecimal receivable = new BigDecimal(BigInteger.ZERO);
					BigDecimal overdue = new BigDecimal(BigInteger.ZERO);
					for (DynamicObject load : loadSingle) {
						DynamicObjectCollection contractentry = load.getDynamicObjectCollection("jrx_entry");
						for (DynamicObject con : contractentry) {
							// Only entries whose customer carries the same credit code add to the
							// totals; overdue is the sum of the eight ageing columns of each
							// entry.
							if (creditcode.equals(con.get("jrx_customer.societycreditcode"))) {
								receivable = receivable.add(con.getBigDecimal("jrx_receiveamount"));
								overdue = overdue.add(con.getBigDecimal("jrx_june"))
										.add(con.getBigDecimal("jrx_september")).add(con.getBigDecimal("jrx_december"))
										.add(con.getBigDecimal("jrx_oneyear")).add(con.getBigDecimal("jrx_twoyear"))
										.add(con.getBigDecimal("jrx_threeyear")).add(con.getBigDecimal("jrx_fouryear"))
										.add(con.getBigDecimal("jrx_fiveyear"));
							}
						}
					}

					// No overdue amount or no receivable gives the full performance score of 25;
					// checking zero first also keeps the division below from dividing by zero.
					if ((overdue.compareTo(new BigDecimal((BigInteger.ZERO)))) == 0
							|| (receivable.compareTo(new BigDecimal((BigInteger.ZERO)))) == 0) {
						DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
						for (DynamicObject ass : assessentry) {
							if ("履约历史".equals(ass.get("jrx_name"))) {
								ass.set("jrx_getscore", 25);
							}
						}
					} else {
						// The ratio is cut to two decimals with floor, so overdue 30 against
						// receivable 100 gives 0.30, below 0.5, for 15 points, while 50 against
						// 100 gives 0.50 and scores 0.
						if ((overdue.divide(receivable, 2, BigDecimal.ROUND_FLOOR).compareTo(new BigDecimal(0.5)) == -1)) {
							DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
							for (DynamicObject ass : assessentry) {
								if ("履约历史".equals(ass.get("jrx_name"))) {
									ass.set("jrx_getscore", 15);
								}
							}
						} else {
							DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
							for (DynamicObject ass : assessentry) {
								if ("履约历史".equals(ass.get("jrx_name"))) {
									ass.set("jrx_getscore", 0);
								}
							}
						}
					}
				} else {
					// With no receivable bills in the window, the customer also gets the full 25.
					DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
					for (DynamicObject ass : assessentry) {
						if ("履约历史".equals(ass.get("jrx_name"))) {
							ass.set("jrx_getscore", 25);
						}
					}
				}

				// 计算评估单总分赋值评估结果
				BigDecimal grade = new BigDecimal(BigInteger.ZERO);
				DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
				// The total is the sum of every entry score, including the two just set, so the
				// rules above must run before this loop.
				for (DynamicObject ass : assessentry) {
					grade = grade.add(ass.getBigDecimal("jrx_getscore"));
				}
				data.set("jrx_resultscore", grade);
				// Levels are 90 or more for A, 80 up to below 90 for B, and below 80 for C, so a
				// total of 92 gives A and 79 gives C.
				if ((grade.compareTo(new BigDecimal(90)) != -1)) {
					data.set("jrx_resultlevel", "A");
				} else if ((grade.compareTo(new BigDecimal(90)) == -1)
						&& (grade.compareTo(new BigDecimal(80)) != -1)) {
					data.set("jrx_resultlevel", "B");
				} else if ((grade.compareTo(new BigDecimal(80)) == -1)) {
					data.set("jrx_resultlevel", "C");
				}

				// 先获取客户首次合作日期
				DynamicObject customername = data.getDynamicObject("jrx_customername");
				Date firstdate = customername.getDate("jrx_firstdate");
				Date assessdate = data.getDate("jrx_assessdate");
				// 根据首次合作日期和评估日期计算合作历史
				if (firstdate != null && assessdate != null && CBDUtils.dateCompareTo(firstdate, assessdate)) {
					// Full months from the first cooperation date to the assessment date are
					// turned into text, for example 27 becomes "2年3个月" and 24 becomes "2年".
					int monthsBetween = monthsBetween(firstdate, assessdate);
					if (monthsBetween > 12) {
						int month = monthsBetween % 12;
						int year = (int) Math.floor(monthsBetween / 12);
						if (year > 0 && month > 0) {
							data.set("jrx_cooperationhistory", year + "年" + month + "个月");
						} else if (month == 0) {
							data.set("jrx_cooperationhistory", year + "年");
						}
					} else if (monthsBetween != 0) {
						data.set("jrx_cooperationhistory", monthsBetween + "个月");
					} else {
						data.set("jrx_cooperationhistory", null);
					}
				} else if (firstdate != null && assessdate != null && CBDUtils.dateCompareTo(assessdate, firstdate)) {
					data.set("jrx_cooperationhistory", null);
					operationResult.setSuccess(true);
					operationResult.setMessage("评估日期早于首次合作日期！");
				}
			}
		} else if ("assess".equals(key)) {
			for (DynamicObject data : datas) {
				// A missing year or a batch number of 0 cancels the assess operation.
				if (data.get("jrx_bgyear") == null || data.getInt("jrx_integerfield") == 0) {
					e.setCancel(true);
					e.setCancelMessage("请填写评估批次！");
					return;
				}
			}
		}
	}

	/**
	 * 计算两个日期之间相差的月数，不足整月不计
	 * 
	 * @param d1 日期1
	 * @param d2 日期2
	 * @return 相差月数，任一日期为空时返回-1
	 */
	public static int monthsBetween(Date d1, Date d2) {
		// Both dates become a month count of year × 12 + month, and one is taken off the second
		// count when its day of month is smaller, so only whole months count. For example, 15 Jan
		// 2020 to 10 Mar 2021 gives 24240 and 24254, which drops to 24253 because 10 < 15, so 13
		// is returned.
		if (d2 == null || d1 == null)
			return -1;
		// 按年*12+月换算后求月差
		Calendar m_calendar = Calendar.getInstance();
		m_calendar.setTime(d1);
		int nMonth1 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
		m_calendar.setTime(d2);
		int nMonth2 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
		int d1day = Integer.parseInt(simpleDateFormat.format(d1));
		int d2day = Integer.parseInt(simpleDateFormat.format(d2));
		// The day is read by formatting with "dd" rather than from the calendar, but both use the
		// default time zone.
		if (d2day < d1day) {
			nMonth2 = nMonth2 - 1;
		}
		return Math.abs(nMonth2 - nMonth1);
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		// After audit, each bill either regrades the customer's existing archive or creates a new
		// one, and then writes its capital back to the customer.
		if ("audit".equals(key)) {
			for (int h = 0; h < data.length; h++) {
				// 看看有没有客户履约档案，没有就新建
				DynamicObject assess = data[h];
				// The bill is reloaded by id so every field of the stored bill is available, not
				// only those prepared for this operation.
				DynamicObject model = BusinessDataServiceHelper.loadSingle(assess.get("id"), "jrx_customerassess");
				DynamicObject value = (DynamicObject) model.get("jrx_customername");
				// The archive is found by the customer's society credit code, and if several match
				// only the first is used.
				QFilter filter = new QFilter("jrx_customer.societycreditcode", "=", value.get("societycreditcode"));
				DynamicObject[] archivesarray = BusinessDataServiceHelper.load("jrx_customerarchives",
						"id,jrx_assessdate,jrx_resultlevel,jrx_inforeport,jrx_markettype,jrx_org,status,enable,creator,createtime,jrx_auditor,jrx_auditortime",
						new QFilter[] { filter });
				DynamicObject archives = BusinessDataServiceHelper.newDynamicObject("jrx_customerarchives");
				if (archivesarray.length != 0) {
					// 有就获取同批次的评估单算评估结果
					archives = archivesarray[0];
					Date date = assess.getDate("jrx_assessdate");
					SimpleDateFormat sddate = CBDUtils.sdDate;
					sddate.format(date);
					Date bgyear = assess.getDate("jrx_bgyear");
					Object integerfield = assess.get("jrx_integerfield");
					// The archive level comes from every audited bill of the same customer, year
					// and batch, not only from this one.
					QFilter filters = new QFilter("jrx_customername.id", "in", assess.get("jrx_customername.id"));
					filters.and("jrx_bgyear", "=", bgyear);
					filters.and("jrx_integerfield", "=", integerfield);
					filters.and("billstatus", "in", "C");
					DynamicObject[] load = BusinessDataServiceHelper.load("jrx_customerassess",
							"billno,jrx_assessentry.jrx_getscore", filters.toArray());
					BigDecimal count = new BigDecimal(BigInteger.ZERO);
					for (DynamicObject dynamicObject : load) {
						DynamicObjectCollection assessentry = dynamicObject
								.getDynamicObjectCollection("jrx_assessentry");
						for (DynamicObject ass : assessentry) {
							count = count.add(ass.getBigDecimal("jrx_getscore"));
						}
					}
					// 计算评估单总分除批次总和平均分
					if (count.compareTo(new BigDecimal(BigInteger.ZERO)) > 0) {
						// The sum of all entry scores over those bills is divided by the number of
						// bills, with two decimals rounded down, so totals of 95 and 83 give 178 /
						// 2 = 89.00 and level B.
						count = count.divide(new BigDecimal(load.length), 2, BigDecimal.ROUND_FLOOR);
						if ((count.compareTo(new BigDecimal(90)) != -1)) {
							archives.set("jrx_resultlevel", "A");
						} else if ((count.compareTo(new BigDecimal(90)) == -1)
								&& (count.compareTo(new BigDecimal(80)) != -1)) {
							archives.set("jrx_resultlevel", "B");
						} else if ((count.compareTo(new BigDecimal(80)) == -1)) {
							archives.set("jrx_resultlevel", "C");
						}

					} else {
						// A zero or negative sum, including the case where no bill matched, sets
						// level C without dividing by the bill count.
						archives.set("jrx_resultlevel", "C");
					}
					archives.set("jrx_assessdate", model.get("jrx_assessdate"));
					SaveServiceHelper.update(archives);

				} else {
					// 没有就把本单赋值进去
					String userid = RequestContext.get().getUserId();
					archives.set("creator", userid);
					archives.set("jrx_customer", model.get("jrx_customername"));
					archives.set("status", "C");
					archives.set("enable", "1");
					archives.set("jrx_assessdate", model.get("jrx_assessdate"));
					archives.set("jrx_org", model.get("org"));
					archives.set("jrx_resultlevel", model.get("jrx_resultlevel"));
					DynamicObjectCollection chivesassessentry = archives.getDynamicObjectCollection("jrx_assessentry");
					DynamicObject addNew = chivesassessentry.addNew();
					addNew.set("jrx_number", model.get("billno"));
					addNew.set("jrx_entryassessdate", model.get("jrx_assessdate"));
					addNew.set("jrx_resultscore", model.get("jrx_resultscore"));
					addNew.set("jrx_assesser", model.get("jrx_assesser"));
					addNew.set("jrx_entryresultlevel", model.get("jrx_resultlevel"));
					// The save operation is used so the new archive gets its id, and that id is
					// needed to attach files to it.
					OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "jrx_customerarchives", new DynamicObject[] { archives });
					List<Object> id = saveOperate.getSuccessPkIds();
					if(id.size() > 0) {
						List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_customerassess", model.get("id"),
								"jrx_inforeport");
						for (Map<String, Object> map1 : attachments) {
							// Each attachment's lastModified is turned from a Timestamp into epoch
							// milliseconds before the attachments are passed to the upload.
							Timestamp lastModified = (Timestamp) map1.get("lastModified");
							map1.put("lastModified", lastModified.getTime());
						}
						if (attachments.size() > 0) {
							AttachmentUntil.uploadTargetAttachments("jrx_customerarchives", id.get(0),
									"jrx_inforeport", attachments);
						}
					}
				}
				// Whichever branch ran, the customer record gets the bill's capital text and, when
				// one is set, the id of its capital currency.
				DynamicObject customername = assess.getDynamicObject("jrx_customername");
				DynamicObject customer = BusinessDataServiceHelper.loadSingle(customername.getPkValue(),
						"bd_customer");
				customer.set("regcapital", assess.get("jrx_regcapitals"));
				DynamicObject curegcapital = assess.getDynamicObject("jrx_curegcapital");
				if(curegcapital != null) {
					customer.set("curegcapital", curegcapital.get("id"));
				}
				SaveServiceHelper.save(new DynamicObject[] { customer });
			}
		} else if ("history".equals(key)) {
			// The history operation recalculates cooperation history with the same rules as on
			// save and then saves the whole batch once.
			for (DynamicObject da : data) {
				DynamicObject customername = da.getDynamicObject("jrx_customername");
				Date firstdate = customername.getDate("jrx_firstdate");
				Date assessdate = da.getDate("jrx_assessdate");
				// 根据首次合作日期和评估日期计算合作历史
				if (firstdate != null && assessdate != null && CBDUtils.dateCompareTo(firstdate, assessdate)) {
					int monthsBetween = monthsBetween(firstdate, assessdate);
					if (monthsBetween > 12) {
						int month = monthsBetween % 12;
						int year = (int) Math.floor(monthsBetween / 12);
						if (year > 0 && month > 0) {
							da.set("jrx_cooperationhistory", year + "年" + month + "个月");
						} else if (month == 0) {
							da.set("jrx_cooperationhistory", year + "年");
						}
					} else if (monthsBetween != 0) {
						da.set("jrx_cooperationhistory", monthsBetween + "个月");
					} else {
						da.set("jrx_cooperationhistory", null);
					}
				} 
			}
			SaveServiceHelper.save(data);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] entities = e.getDataEntities();
		// Agreement rescores each bill and saves it before updataRecord runs, so the batch query
		// there reads this bill's new scores.
		if ("agreement".equals(key)) {
			for (DynamicObject ent : entities) {
				DynamicObject agreement = this.getAgreement(ent);
				SaveServiceHelper.save(new DynamicObject[] { agreement });
				this.updataRecord(ent);
			}
		} else if ("corporate".equals(key)) {
			// Corporate only copies each bill's report attachments to the customer's archive.
			for (DynamicObject ent : entities) {
				this.updataAtt(ent);
			}
		}
	}

	/**
	 * When an archive exists for the customer's credit code, all of its jrx_inforeport attachments
	 * are removed and replaced by those of this bill, so a bill with no attachments leaves the
	 * archive with none; with no archive, nothing happens.
	 */
	private void updataAtt(DynamicObject ent) {
		DynamicObject value = (DynamicObject) ent.get("jrx_customername");
		QFilter filter = new QFilter("jrx_customer.societycreditcode", "=", value.get("societycreditcode"));
		DynamicObject archivesarray = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "id",
				new QFilter[] { filter });
		if (archivesarray != null) {

			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_customerassess",
					ent.get("id"), "jrx_inforeport");
			List<Map<String, Object>> attcustomerarchives = AttachmentServiceHelper
					.getAttachments("jrx_customerarchives", archivesarray.get("id"), "jrx_inforeport");
			for (Map<String, Object> map1 : attcustomerarchives) {
				AttachmentServiceHelper.remove("jrx_customerarchives", archivesarray.get("id"), map1.get("uid"));
			}
			if (attachments.size() > 0) {
				AttachmentUntil.uploadTargetAttachments("jrx_customerarchives", archivesarray.get("id"),
						"jrx_inforeport", attachments);
			}
		}
	}

	/**
	 * The default file service extension from the factory is returned.
	 */
	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getDefaultFileServiceExt();
	}

	private String getValidFileName(String string) {
		return null;
	}

	/**
	 * A cached temporary file is read by its url and uploaded as an attachment, and the value
	 * returned by the upload is passed back.
	 */
	private String uploadTempfile(String url, String name) {
		// 根据缓存的附件url获取临时文件
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream in = cache.getInputStream(url);
		// 采用UUID保证附件路径的唯一性
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileServiceFactory.getAttachmentFileService();
		RequestContext requestContext = RequestContext.get();
		// The UUID loses its dashes and, with the tenant and account ids and the file name, forms
		// the stored file path.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
				requestContext.getAccountId(), uuid, name);
		// 需要上传的文件,fileItem参数：文件原名称，文件路径,文件流
		FileItem fileItem = new FileItem(name, pathParam, in);
		// 上传
		return service.upload(fileItem);
	}

	/**
	 * The archive's level is regraded from the batch average, like after audit, but the bills are
	 * matched by jrx_creditcode rather than by customer id, and the archive is saved instead of
	 * updated.
	 */
	private void updataRecord(DynamicObject assess) {
		DynamicObject customername = (DynamicObject) assess.get("jrx_customername");
		QFilter filter = new QFilter("jrx_customer.societycreditcode", "=", customername.get("societycreditcode"));
		DynamicObject archivesarray = BusinessDataServiceHelper.loadSingle("jrx_customerarchives",
				"id,jrx_assessdate,jrx_resultlevel,jrx_inforeport,jrx_markettype,jrx_org,status,enable,creator,createtime,jrx_auditor,jrx_auditortime",
				new QFilter[] { filter });
		if (archivesarray != null) {// 有就获取同批次的评估单算评估结果
			assess.getDate("jrx_assessdate");
			Date bgyear = assess.getDate("jrx_bgyear");
			Object integerfield = assess.get("jrx_integerfield");
			QFilter filters = new QFilter("jrx_creditcode", "in", assess.get("jrx_creditcode"));
			filters.and("jrx_bgyear", "=", bgyear);
			filters.and("jrx_integerfield", "=", integerfield);
			filters.and("billstatus", "in", "C");
			DynamicObject[] load = BusinessDataServiceHelper.load("jrx_customerassess",
					"billno,jrx_assessentry.jrx_getscore", filters.toArray());
			BigDecimal count = new BigDecimal(BigInteger.ZERO);
			for (DynamicObject dynamicObject : load) {
				DynamicObjectCollection assessentry = dynamicObject.getDynamicObjectCollection("jrx_assessentry");
				for (DynamicObject ass : assessentry) {
					count = count.add(ass.getBigDecimal("jrx_getscore"));
				}
			}
			// 计算评估单总分除批次总和平均分为评估结果
			if (count.compareTo(new BigDecimal(BigInteger.ZERO)) > 0) {
				// The average is two decimals rounded down, so three bills summing to 250 give
				// 83.33 and level B.
				count = count.divide(new BigDecimal(load.length), 2, BigDecimal.ROUND_FLOOR);
				if ((count.compareTo(new BigDecimal(90)) != -1)) {
					archivesarray.set("jrx_resultlevel", "A");
				} else if ((count.compareTo(new BigDecimal(90)) == -1) && (count.compareTo(new BigDecimal(80)) != -1)) {
					archivesarray.set("jrx_resultlevel", "B");
				} else if ((count.compareTo(new BigDecimal(80)) == -1)) {
					archivesarray.set("jrx_resultlevel", "C");
				}

			} else {
				archivesarray.set("jrx_resultlevel", "C");
			}
			SaveServiceHelper.save(new DynamicObject[] { archivesarray });
		}
	}

	/**
	 * The bill passed in is rescored in place and the same object is returned: the
	 * performance-history score is set from the receivable ratio, then the total and level are
	 * recalculated.
	 */
	private DynamicObject getAgreement(DynamicObject data) {
		Object creditcode = data.get("jrx_customername.societycreditcode");
		SimpleDateFormat sddate = CBDUtils.sdDate;
		Date date = data.getDate("jrx_assessdate");
		String olddate = sddate.format(date);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) - 1));
		date = calendar.getTime();
		String format = sddate.format(date);

		QFilter filter = new QFilter("jrx_entry.jrx_customer.societycreditcode", "in", creditcode);
		// Unlike the save path, the date bounds are passed as the formatted strings with "-01"
		// appended rather than as parsed dates.
		filter.and("jrx_entry.jrx_assess", ">=", format + "-01");
		filter.and("jrx_entry.jrx_assess", "<=", olddate + "-01");
		filter.and("billstatus", "in", "C");
		String filed = "billno," + "jrx_entry.jrx_receiveamount," + "jrx_entry.jrx_customer,"
				+ "jrx_entry.jrx_credit," + "jrx_entry.jrx_june," + "jrx_entry.jrx_september,"
				+ "jrx_entry.jrx_december," + "jrx_entry.jrx_oneyear," + "jrx_entry.jrx_twoyear,"
				+ "jrx_entry.jrx_threeyear," + "jrx_entry.jrx_fouryear," + "jrx_entry.jrx_fiveyear";
		QueryServiceHelper.query("jrx_receivables", filed, null);
		DynamicObject[] loadSingle = BusinessDataServiceHelper.load("jrx_receivables", filed, filter.toArray());
		if (loadSingle.length > 0) {
			BigDecimal receivable = new BigDecimal(BigInteger.ZERO);
			BigDecimal overdue = new BigDecimal((BigInteger.ZERO));
			for (DynamicObject load : loadSingle) {
				DynamicObjectCollection contractentry = load.getDynamicObjectCollection("jrx_entry");
				for (DynamicObject con : contractentry) {
					// Only entries of this customer's credit code add to the receivable and the
					// eight overdue ageing columns.
					if (creditcode.equals(con.get("jrx_customer.societycreditcode"))) {
						receivable = receivable.add(con.getBigDecimal("jrx_receiveamount"));
						overdue = overdue.add(con.getBigDecimal("jrx_june")).add(con.getBigDecimal("jrx_september"))
								.add(con.getBigDecimal("jrx_december")).add(con.getBigDecimal("jrx_oneyear"))
								.add(con.getBigDecimal("jrx_twoyear")).add(con.getBigDecimal("jrx_threeyear"))
								.add(con.getBigDecimal("jrx_fouryear")).add(con.getBigDecimal("jrx_fiveyear"));
					}
				}
			}
			// 无逾期或无应收
			if ((overdue.compareTo(new BigDecimal((BigInteger.ZERO)))) == 0
					|| (receivable.compareTo(new BigDecimal((BigInteger.ZERO)))) == 0) {
				DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
				for (DynamicObject ass : assessentry) {
					if ("履约历史".equals(ass.get("jrx_name"))) {
						ass.set("jrx_getscore", 25);
					}
				}
			}
			// 有逾期
			else {
				// 逾期应收与应收之比小于1/2
				if ((overdue.divide(receivable, 2, BigDecimal.ROUND_FLOOR).compareTo(new BigDecimal(0.5)) == -1)) {
					DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
					for (DynamicObject ass : assessentry) {
						if ("履约历史".equals(ass.get("jrx_name"))) {
							ass.set("jrx_getscore", 15);
						}
					}
				}
				// 不小于1/2
				else {
					DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
					for (DynamicObject ass : assessentry) {
						if ("履约历史".equals(ass.get("jrx_name"))) {
							ass.set("jrx_getscore", 0);
						}
					}
				}
			}
		} else {

			// With no receivable bills in the window, the full 25 is given, as on save.
			DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
			for (DynamicObject ass : assessentry) {
				if ("履约历史".equals(ass.get("jrx_name"))) {
					ass.set("jrx_getscore", 25);
				}
			}
		}
		// 求评估总分评估结果
		BigDecimal grade = new BigDecimal(BigInteger.ZERO);

		DynamicObjectCollection assessentry = data.getDynamicObjectCollection("jrx_assessentry");
		// The total includes the performance score just set, and the A, B and C levels use the
		// same 90 and 80 limits as on save.
		for (DynamicObject ass : assessentry) {
			grade = grade.add(ass.getBigDecimal("jrx_getscore"));
		}
		data.set("jrx_resultscore", grade);

		if ((grade.compareTo(new BigDecimal(90)) != -1)) {
			data.set("jrx_resultlevel", "A");
		} else if ((grade.compareTo(new BigDecimal(90)) == -1) && (grade.compareTo(new BigDecimal(80)) != -1)) {
			data.set("jrx_resultlevel", "B");
		} else if ((grade.compareTo(new BigDecimal(80)) == -1)) {
			data.set("jrx_resultlevel", "C");
		}
		return data;
	}

}
