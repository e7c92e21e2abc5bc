/*
 * Connects report queries to the embedded Qing analysis. Before each query, the filter items are
 * flattened into a map from property name to value and stored as JSON in the page cache under
 * qFilter. After the query, a reExtractData message is posted to the kdec_qinganalysisap iframe,
 * so the analysis fetches data again using the new filter.
 */
package com.torvilix.cbc.lightanalysis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.IFrame;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * *.*实现科学看板 *.*class *.
 * *.
 * *.
 */
public class Scientificplugin extends AbstractReportFormPlugin {

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

    }

    @Override
    public void beforeQuery(ReportQueryParam param) {

        // With a null param the cache keeps the previous qFilter entry unchanged.
        if (param != null)
        {
            // 进行入参转化
            Map<String, Object> paramMap = transQueryParam(param);
            // 将Map转化为json，放到Cache中，以供其他取数接口使用。
            this.getPageCache().put("qFilter", SerializationUtils.toJsonString(paramMap));
        }
        super.beforeQuery(param);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The message type asks the iframe content to extract its data again. The control key must
        // match the iframe on this form.
        IFrameMessage iFrameMessage = new IFrameMessage();
        iFrameMessage.setType("reExtractData");
        IFrame iFrame = this.getView().getControl("kdec_qinganalysisap");
        iFrame.postMessage(iFrameMessage);
    }

    /**
     * 查询条件转化为固定格式
     *
     * @param param
     * @return
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param)
    {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // When two filter items share a property name, the later value overwrites the earlier one
        // in the map.
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems())
        {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }


}
