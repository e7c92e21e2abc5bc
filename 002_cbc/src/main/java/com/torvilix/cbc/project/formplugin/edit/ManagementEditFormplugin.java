/*
 * Fills in and checks a project management bill's form as the user works with it. When a new bill
 * is created, it stamps today's date, the current user as principal and that user's main
 * organization. When a bill is copied, it looks up the source bill number in a shared cache,
 * reloads that bill, carries its dates and author fields over, empties the approval entry and
 * raises the version's last digit. Date edits in the header or in an implementation-plan row are
 * checked pairwise. Before save or submit, a bill that was not made by copying gets a serial
 * number that no stored bill already uses.
 */
package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 项目管理界面表单编辑插件
 */
public class ManagementEditFormplugin extends AbstractFormPlugin {

	/**
	 * 插件注册事件实现
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * 创建单据事件实现
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 为申请日期 填入当前的日期
		this.getModel().setValue("jrx_applydate", new Date());
		// 为负责人填入当前操作此表单的用户
		final String userID = RequestContext.get().getUserId();
		this.getModel().setValue("jrx_principal", userID);
		// 为部门 填入当前用户的主组织
		final long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
		this.getModel().setValue("org", Long.valueOf(detpID));
	}

	/**
	 * 复制单据事件实现
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 从缓存中取出被复制单据的编号
		final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("customRegion");
		// The key joins "billno" with the parent page id, so each copy form only finds the entry
		// for the page that opened it.
		final String no = (String) cache.get("billno" + this.getView().getFormShowParameter().getParentPageId());
		// Without a cached entry, nothing from a source bill is applied and the copy keeps
		// whatever the framework already filled in.
		if (no == null) {
			return;
		}
		this.getModel().setValue("jrx_numberno", no);
		final QFilter qFilter = new QFilter("billno", "=", no);
		// The first load fetches only the id by bill number, and the second loads the full bill by
		// id so its entry collection can be read.
		final DynamicObject man = BusinessDataServiceHelper.loadSingle("jrx_management", "id", qFilter.toArray());
		DynamicObject query = BusinessDataServiceHelper.loadSingle(man.get("id"), "jrx_management");
		// 设置项目管理表头信息
		this.getModel().setValue("jrx_projectbegin", query.get("jrx_projectbegin"));
		this.getModel().setValue("jrx_projectend", query.get("jrx_projectend"));
		// 设置项目实施信息
		final DynamicObjectCollection collection = query.getDynamicObjectCollection("jrx_implementplan");
		// Row i of the source's implementation plan is written to row i of this form's entry, so
		// both sides are matched by position.
		for (int i = 0; i < collection.size(); i++) {
			this.getModel().setValue("jrx_begindate", collection.get(i).get("jrx_begindate"), i);
			this.getModel().setValue("jrx_enddate", collection.get(i).get("jrx_enddate"), i);
		}
		this.getModel().setValue("creator", query.get("creator"));
		this.getModel().setValue("createtime", query.get("createtime"));
		this.getModel().setValue("jrx_applydate", query.get("jrx_applydate"));
		this.getModel().setValue("jrx_principal", query.get("jrx_principal"));

		// The copy starts with no approval rows of its own.
		this.getModel().deleteEntryData("jrx_approvalentry");
		// The key is removed once it has been used, so a later copy opened from the same parent
		// page does not pick up this bill number again.
		cache.remove("billno" + this.getView().getFormShowParameter().getParentPageId());
		// 版本号末位加一
		final String versions = query.get("jrx_versions").toString();
		Object front = versions.substring(0, versions.length() - 1);
		final Object behind = versions.substring(versions.length() - 1, versions.length());
		int sub = Integer.parseInt((String) behind);
		sub++;
		this.getModel().setValue("jrx_versions", new StringBuilder(String.valueOf(front.toString())).append(sub).toString());
	}

	/**
	 * 事件属性改变实现
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The row index comes from the first change in the set and is used only for the
		// implementation-plan fields.
		final int index = e.getChangeSet()[0].getRowIndex();
		final String name = e.getProperty().getName();
		if (name.equals("jrx_begindate")) {
			final String begin = "jrx_begindate";
			final String end = "jrx_enddate";
			this.beginDateAndEndDateCompare(index, begin, end);
		} else if (name.equals("jrx_enddate")) {
			final String begin = "jrx_begindate";
			final String end = "jrx_enddate";
			this.beginDateAndEndDateCompare(index, begin, end);
		} else if (name.equals("jrx_projectbegin")) {
			final String begin = "jrx_projectbegin";
			final String end = "jrx_projectend";
			this.haedbeginDateAndEndDateCompare(begin, end);
		} else if (name.equals("jrx_projectend")) {
			final String begin = "jrx_projectbegin";
			final String end = "jrx_projectend";
			this.haedbeginDateAndEndDateCompare(begin, end);
		}
	}

	/**
	 *  实现头部分 开始时间 与结束时间的比较
	 * @param begin 开始时间名称
	 * @param end	结束时间名称
	 */
	public void haedbeginDateAndEndDateCompare(String begin, String end) {
		// Header dates are single values, so no row index is needed. When both dates are set and
		// CBDUtils.dateCompareTo returns false, both are cleared and a tip is shown.
		final Date beginDate = (Date) this.getModel().getValue(begin);
		final Date endDate = (Date) this.getModel().getValue(end);
		if (beginDate != null && endDate != null && !CBDUtils.dateCompareTo(beginDate, endDate)) {
			this.getModel().setValue(begin, null);
			this.getModel().setValue(end, null);
			this.getView().showTipNotification("\u6924\u572d\u6d30\u5bee\ufffd\u6fee\u5b2b\u6902\u95c2\u78cb\ue6e6\u93c3\u2540\u7c2c\u7f01\u64b4\u6f6b\u93c3\u5815\u68ff!");
		}
	}

	/**
	 * 实现实施部分 开始时间 与结束时间的比较
	 * @param index	行号
	 * @param begin	开始时间
	 * @param end	结束时间
	 */
	public void beginDateAndEndDateCompare(int index, String begin, String end) {
		// This does the same check as the header version, but reads and clears only the row that
		// changed.
		final Date beginDate = (Date) this.getModel().getValue(begin, index);
		final Date endDate = (Date) this.getModel().getValue(end, index);
		if (beginDate != null && endDate != null && !CBDUtils.dateCompareTo(beginDate, endDate)) {
			this.getModel().setValue(begin, null, index);
			this.getModel().setValue(end, null, index);
			this.getView().showTipNotification("\u6924\u572d\u6d30\u7039\u70b4\u67e6\u7481\u2033\u579d\u5bee\ufffd\u6fee\u5b2b\u6902\u95c2\u78cb\ue6e6\u93c3\u2540\u7c2c\u7f01\u64b4\u6f6b\u93c3\u5815\u68ff!");
		}
	}

	/**
	 * 针对页面某些操作的处理实现
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		final FormOperate source = (FormOperate) e.getSource();
		final String name = source.getOperateKey();
		// Other operation keys pass through untouched.
		if (name.equals("save") || name.equals("submit")) {
			final Object number = this.getModel().getValue("jrx_numberno");
			// 非复制生成的单据才生成流水号
			if (number.equals("") || number.equals(null)) {
				final String serialnumber = this.getModel().getValue("jrx_serialnumber").toString();
				// A serial number that is already set is never replaced.
				if ((serialnumber == null) || (serialnumber.length() == 0)) {
					final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					if (org != null) {
						// This is a temporary code-rule object that carries only the applying
						// organization, so the number can depend on the organization.
						final DynamicObject managementcode = BusinessDataServiceHelper.newDynamicObject("jrx_managementcode");
						managementcode.set("jrx_applyorg", org);
						String newNum = null;
						// Each pass draws a new number and queries for a stored bill already using
						// it. The loop stops at the first number that no bill has, and gives up
						// after 100 tries.
						for (int i = 0; i < 100; ++i) {
							newNum = CodeRuleServiceHelper.getNumber("jrx_managementcode", managementcode, org.getPkValue().toString());
							final QFilter filter = new QFilter("jrx_serialnumber", "=", newNum);
							final DynamicObject management = QueryServiceHelper.queryOne("jrx_management", "id", filter.toArray());
							if (management == null) {
								break;
							}
						}
						this.getModel().setValue("jrx_serialnumber", newNum);
					}
				}
			}
		}
	}

	/**
	 * 针对页面某些操作后后续操作的处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		e.getOperateKey();
	}
}
