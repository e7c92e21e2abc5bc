/*
 * Adjusts a project statistics report. Only the jrx_orgfield column is made filterable, and each
 * row's jrx_practical codes are replaced by stage labels before display.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ProjectStatisticsEditFormPlugin extends AbstractReportFormPlugin {

    private static DynamicObjectCollection rowdata = null;

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Only jrx_orgfield is switched to filterable; every other column keeps the base class
        // setting.
        for(SortAndFilterEvent event: allColumns){
            String columnName = event.getColumnName();
            if("jrx_orgfield".equals(columnName)){
                event.setFilter(true);
            }
        }

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if( rowData != null){
            // Letters A to H are checked with contains, and labels are appended in that fixed
            // order whatever order the text uses; for example, "C,A" becomes 第一阶段，第三阶段，. A value
            // containing none of these letters is left as it was.
            for (DynamicObject data : rowData) {
                String practical = data.getString("jrx_practical");
                String pra ="";
                if(practical.contains("A")){
                    pra = "第一阶段，";
                }
                if(practical.contains("B")){
                    pra = pra + "第二阶段，";
                }
                if(practical.contains("C")){
                    pra = pra + "第三阶段，";
                }
                if(practical.contains("D")){
                    pra = pra + "第四阶段，";
                }
                if(practical.contains("E")){
                    pra = pra + "第五阶段，";
                }
                if(practical.contains("F")){
                    pra = pra + "第六阶段，";
                }
                if(practical.contains("G")){
                    pra = pra + "第七阶段，";
                }
                if(practical.contains("H")){
                    pra = pra + "第八阶段，";
                }
                if(pra.length() > 0){
                    data.set("jrx_practical",pra);
                }
            }
        }
        // The collection is kept in a static field, shared by every instance of this plugin.
        rowdata = rowData;
    }
}
