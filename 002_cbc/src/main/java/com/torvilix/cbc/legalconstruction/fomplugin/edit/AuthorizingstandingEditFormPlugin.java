/*
 * Fills in display values for each row of the authorization ledger report before it is shown. The
 * jrx_userf column is set to the current user's name. The comma-separated user ids in
 * jrx_authorizedpersons are replaced by the matching user names, using one bos_user lookup per id.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 授权台账处理类
 */
public class AuthorizingstandingEditFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        for (DynamicObject data : rowData) {

            //跟单人
            data.set("jrx_userf", RequestContext.get().getUserName());

            //被授权人
            String jrx_authorizedpersons = data.getString("jrx_authorizedpersons");

            //数据切割,生成ID
            String[] split = jrx_authorizedpersons.split(",");

            // Names are appended with a trailing comma. For ids "12,34" where both users exist,
            // the result is "name12,name34,". An id with no matching user is dropped, and an empty
            // column stays an empty string.
            String username = "";
            for (String string : split) {

                // Splitting an empty value yields one empty element, and doubled commas leave
                // blanks between them; this check skips both. Any other entry must be numeric,
                // because Long.parseLong throws on anything else.
                if (StringUtils.isNotEmpty(string)) {

                    //条件
                    QFilter filter = new QFilter("id", "=", Long.parseLong(string));

                    //查询数据
                    DynamicObject bos_user = QueryServiceHelper.queryOne("bos_user", "name", filter.toArray());

                    if (bos_user != null) {
                        //数据拼接
                        username = username + bos_user.getString("name") + ",";
                    }
                }
            }
            //赋值
            data.set("jrx_authorizedpersons", username);
        }
    }
}
