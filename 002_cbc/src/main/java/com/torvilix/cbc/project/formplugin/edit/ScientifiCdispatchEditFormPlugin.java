/*
 * Fills the "jrx_entryentity" grid of a newly created form with one row per task-progress record,
 * then colours each row's project name by its project level. afterCreateNewData first calls
 * getData, which runs one SQL query joining task-progress records with monthly plan entries
 * pivoted into month columns, and copies each result row into a new entry row. Only after that
 * does it read the entries back and build the cell styles. The rows are written into the form's
 * model only; nothing here saves them.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Form plugin whose entry rows are built in memory when new data is created, from a database query
 * rather than from a saved bill.
 */
public class ScientifiCdispatchEditFormPlugin extends AbstractFormPlugin{
	
	/**
	 * Static, so every instance of this plugin shares it; getData overwrites it on each call with
	 * the route of the "jrx_taskprogress" entity.
	 */
	private static DBRoute dbRoute = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		
		// Must run before the entry collection is read, because it appends the rows the loop below
		// styles. If the query returns no rows, the loop does nothing and an empty style list is
		// set on the grid.
		getData();
		
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("jrx_entryentity");
		
		// One style is added per entry, so the collection index i doubles as the grid row index
		// passed to setRow.
		ArrayList csList = new ArrayList();
		for(int i=0;i<entryEntity.size();i++)
		{
			DynamicObject data = entryEntity.get(i);
			// The level is compared as a string. Values "1" to "4" each pick a fore colour; any
			// other value, including null, leaves the CellStyle without a colour, but it is still
			// added for that row.
			Object level = data.get("jrx_projectlevel");
			CellStyle cs = new CellStyle();
			if("1".equals(level)) {
				cs.setForeColor("#ff0000");
			}else if("2".equals(level)){
				cs.setForeColor("#77c404");
			}else if("3".equals(level)){
				cs.setForeColor("#45cdff");
			}else if("4".equals(level)){
				cs.setForeColor("#ffb44a");
			}
			
			// Only the project name column is styled, not the whole row.
			cs.setFieldKey("jrx_projectname");
			cs.setRow(i);
			csList.add(cs);
			
		}
		// All styles are applied in a single call after the loop.
		grid.setCellStyle(csList);
	}
	
	private void getData() {
		// The route key comes from the task-progress entity's metadata, so the query runs against
		// the database that holds that entity's tables.
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_taskprogress");
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		StringBuilder sql = new StringBuilder(" /*dialect*/ SELECT ");    
		// Subquery a3 takes the columns of each task-progress record whose fid appears in a
		// grouping by project and fid. Subquery b1 groups monthly-plan entries by fid and uses
		// GROUP_CONCAT over CASE expressions to turn month-named rows into columns: practical
		// values for the first three months, and plan values from the third month through the
		// twelfth. For the eighth month it also takes the coordination field and the four report
		// fields. The LEFT JOIN keeps a task record that has no monthly entries, leaving those
		// columns null.
		sql.append("a3.fk_jrx_projectinfo AS jrx_projectname,")          
		.append("a3.fk_jrx_periodbegin AS jrx_periodbegin,")    
		.append("a3.fk_jrx_periodben AS jrx_periodben,")        
		.append("a3.fk_jrx_participation AS jrx_takethelead,")  
		.append("a3.fk_jrx_userfield AS jrx_user,")             
		.append("a3.fk_jrx_synopsis AS jrx_synopsis,")			 
		.append("a3.fk_jrx_projectlevel AS jrx_projectlevel,")	    
		.append("b1.* ")             
		.append("FROM ")         
		.append("(SELECT ")     
		.append("a1.fid, ")     
		.append("a1.fk_jrx_projectinfo, ")   
		.append("a1.fk_jrx_periodbegin, ")        
		.append("a1.fk_jrx_periodben, ") 
		.append("a1.fk_jrx_userfield, ") 
		.append("a1.fk_jrx_projectlevel, ") 
		.append("a1.fk_jrx_synopsis, ")      
		.append("a1.fk_jrx_participation  ") 
		.append("FROM ")          
		.append("tk_jrx_taskprogress AS a1, ")    
		.append("( SELECT fid, MAX(fk_jrx_reqdate) FROM tk_jrx_taskprogress GROUP BY fk_jrx_projectinfo, fid ) AS b1 ") 
		.append("WHERE ")            
		.append("a1.fid = b1.fid) as a3 ")         
		.append("LEFT JOIN ")        
		.append("(SELECT ")     
		.append("fid, ")               
		.append("GROUP_CONCAT(  case when fk_jrx_month='一月' then fk_jrx_practical end ) as jrx_1month, ")               
		.append("GROUP_CONCAT(  case when fk_jrx_month='二月' then fk_jrx_practical end ) as jrx_2month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='三月' then fk_jrx_plan end ) as jrx_3month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='三月' then fk_jrx_practical end ) as jrx_3monthreality, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='四月' then fk_jrx_plan end ) as jrx_4month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='五月' then fk_jrx_plan end ) as jrx_5month, ")               
		.append("GROUP_CONCAT(  case when fk_jrx_month='六月' then fk_jrx_plan end ) as jrx_6month, ")               
		.append("GROUP_CONCAT(  case when fk_jrx_month='七月' then fk_jrx_plan end ) as jrx_7month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_plan end ) as jrx_8month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_leadershipcoordina end ) as jrx_leadershipcoordina, ")   
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_report1 end ) as jrx_report1, ")   
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_report2 end ) as jrx_report2, ")   
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_report3 end ) as jrx_report3, ")   
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_report4 end ) as jrx_report4, ")   
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='九月' then fk_jrx_plan end ) as jrx_9month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='十月' then fk_jrx_plan end ) as jrx_10month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='十一月' then fk_jrx_plan end ) as jrx_11month, ")               
		.append("GROUP_CONCAT(\tcase when fk_jrx_month='十二月' then fk_jrx_plan end ) as jrx_12month ")               
		.append("FROM ")             
		.append("tk_jrx_monthlyplanent ")         
		.append("GROUP BY ")         
		.append("fid) as b1 ")               
		.append("on ")         
		.append("a3.fid = b1.fid ");
		
		// The query is tagged with this class's name, and the route is the one just set on the
		// static field.
		DataSet result = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
		// The finally block closes the DataSet even if copying a row throws.
		try {
		
		for(Row row : result) {
			// createNewEntryRow appends a row and returns its index. Every setValue below uses
			// that index, so each result row fills exactly one entry row.
			int r = this.getModel().createNewEntryRow("jrx_entryentity");
			
			this.getModel().setValue("jrx_projectname", row.get("jrx_projectname"), r);
			this.getModel().setValue("jrx_projectlevel", row.get("jrx_projectlevel"), r);
			this.getModel().setValue("jrx_takethelead", row.get("jrx_takethelead"), r);
			this.getModel().setValue("jrx_user", row.get("jrx_user"), r);
			this.getModel().setValue("jrx_synopsis", row.get("jrx_synopsis"), r);
			this.getModel().setValue("jrx_periodbegin", row.get("jrx_periodbegin"), r);
			this.getModel().setValue("jrx_periodben", row.get("jrx_periodben"), r);
			
			this.getModel().setValue("jrx_1month", row.get("jrx_1month"), r);
			this.getModel().setValue("jrx_2month", row.get("jrx_2month"), r);
			this.getModel().setValue("jrx_3month", row.get("jrx_3month"), r);
			this.getModel().setValue("jrx_3monthreality", row.get("jrx_3monthreality"), r);
			this.getModel().setValue("jrx_4month", row.get("jrx_4month"), r);
			// Read by the SQL alias "jrx_leadershipcoordina" and written to the field key
			// "jrx_leadershipcoordinate"; the two names differ, so both sides must change
			// together.
			this.getModel().setValue("jrx_leadershipcoordinate", row.get("jrx_leadershipcoordina"), r);
			this.getModel().setValue("jrx_report1", row.get("jrx_report1"), r);
			this.getModel().setValue("jrx_report2", row.get("jrx_report2"), r);
			this.getModel().setValue("jrx_report3", row.get("jrx_report3"), r);
			this.getModel().setValue("jrx_report4", row.get("jrx_report4"), r);
			this.getModel().setValue("jrx_5month", row.get("jrx_5month"), r);
			this.getModel().setValue("jrx_6month", row.get("jrx_6month"), r);
			this.getModel().setValue("jrx_7month", row.get("jrx_7month"), r);
			this.getModel().setValue("jrx_8month", row.get("jrx_8month"), r);
			this.getModel().setValue("jrx_9month", row.get("jrx_9month"), r);
			this.getModel().setValue("jrx_10month", row.get("jrx_10month"), r);
			this.getModel().setValue("jrx_11month", row.get("jrx_11month"), r);
			this.getModel().setValue("jrx_12month", row.get("jrx_12month"), r);
			
		}
		} finally {
			// Releases the DataSet whether the loop ended normally or by an exception.
			result.close();
		}
	}

}
