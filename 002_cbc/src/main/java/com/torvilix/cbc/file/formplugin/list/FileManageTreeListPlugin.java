/*
 * Drives a tree list of file categories limited to those the current user is authorized for.
 * Expanding the root fills it lazily from loadAppNodes, which builds a forest from enabled
 * jrx_filelist records whose ids come from getpersonFilelist's approved, current authorizations.
 * Selecting a node swaps the list filter for one on that node and all its descendant ids, found by
 * walking the built tree. Clicking a bill number compares the user's highest pass level with the
 * file's required level, then either saves a view log record or cancels the click.
 */
package com.torvilix.cbc.file.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FileManageTreeListPlugin extends AbstractTreeListPlugin {
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
	}
	@Override
	public void initialize() {
		super.initialize();
		this.getView().setVisible(false,new String[] {"isshowdisabled","btnnew","btnedit","btndel","searchap"});
	}

	// 重载refreshNode方法，刷新树节点
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		TreeNode root = getTreeModel().getRoot();
		String currNodeId = (String)e.getNodeId();
		TreeNode currNode = root.getTreeNode(currNodeId, 10);
		// Children attached by loadAppNodes are reused as they are; only the root, when it has no
		// children yet, triggers the query, so any other childless node stays a leaf.
		if(currNode.getChildren() != null && !currNode.getChildren().isEmpty()){
			e.setChildNodes(currNode.getChildren());
		} else {
			if(StringUtils.equals(currNodeId,root.getId())) {
				e.setChildNodes(loadAppNodes());
			}
		}
	}
	
	/**
	 * Collects the base data ids on the current user's authorization bills in status c whose
	 * period is 1, or is 2 with today between the start and end time. Rows keep query order and
	 * duplicates are not removed. The database route is taken from the jrx_deptplan entity type.
	 */
	private List<Object> getpersonFilelist() {
    	StringBuffer sb=new StringBuffer();
    	sb.append(" select b.fbasedataid from tk_jrx_fileauthorize a left join ");
    	sb.append(" tk_jrx_fileauthorizelist b on a.fid =b.fid where a.fbillstatus='c'");
    	sb.append(" and fk_jrx_applierld = '").append(RequestContext.get().getUserId()).append("' and");
    	sb.append(" (a.fk_jrx_period='1' or(a.fk_jrx_period='2' and curdate()");
    	sb.append(" between fk_jrx_starttime and fk_jrx_endtime))");
    	MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_deptplan");
		DBRoute dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		DataSet ds = DB.queryDataSet(this.getClass().getName(),dbRoute, sb.toString());
		List<Object> list=new ArrayList();
		try {
	    	for(Row r:ds) {
	    		Object o = r.get(0);
	    		list.add(o);
	    	}
		} finally {
			ds.close();
		}
    	return list;
	}
	
	/**
	 * Each record becomes a node whose text is number, a dash and name, for example 01-Contracts.
	 * Records with parent id 0 become roots at once; the second pass hangs each other node under
	 * its parent. A node whose parent is not among the loaded records is turned into a root, so a
	 * category still shows when its parent is not authorized for the user.
	 */
	private List<TreeNode> loadAppNodes() {
		Map<String,TreeNode> allNodes = new TreeMap<String,TreeNode>();
		QFilter filter1=new QFilter("enable","=","1");
		QFilter filter2=new QFilter("id","in",getpersonFilelist());
		List<TreeNode> nodeList = new ArrayList();
		DynamicObjectCollection logicdevicelist = QueryServiceHelper.query("jrx_filelist", "id,name,number,parent.id",new QFilter[] {filter1,filter2});
		Iterator iterator = logicdevicelist.iterator();
			while(iterator.hasNext()) {
				DynamicObject logicdevice = (DynamicObject)iterator.next();
				TreeNode node=new TreeNode();
				node.setId(logicdevice.getString("id"));
				node.setText(new StringBuilder(String.valueOf(logicdevice.getString("number"))).append("-").append(logicdevice.getString("name")).toString());
				node.setType("jrx_filelist");
				
				if("0".equals(logicdevice.getString("parent.id"))) {
					node.setParentid("0");
					nodeList.add(node);
				} else {
					node.setParentid(logicdevice.getString("parent.id"));
				}
				allNodes.put(node.getId(), node);
			}
			// Iterating the TreeMap visits nodes in string order of their ids, which fixes the
			// order in which children are attached to each parent.
			for (TreeNode node : allNodes.values()) {
				if (!"0".equals(node.getParentid())) {
					TreeNode parentNode = allNodes.get(node.getParentid());
					if (parentNode != null) {
						parentNode.addChild(node);
					} else {
						node.setParentid("0");
						nodeList.add(node);
					}
				}
			}
		return nodeList;
	}

	/*
	 * 根据当前节点及其下级节点构造过滤条件
	 */
	private QFilter changefilter(List<String> nextNodeId,String currNodeId) {
		// The caller's list is changed here, since the current id is appended to it. The
		// always-true 1 = 1 filter is the base that the in condition is and-ed onto.
		nextNodeId.add(currNodeId);
		TreeNode root = getTreeModel().getRoot();
		QFilter qfilterequ=new QFilter("1","=",1);
		TreeNode currNode = root.getTreeNode(currNodeId, 10);
		// The node whose text is 全部 ignores the descendant ids and filters on every category the
		// user is authorized for, running the authorization query again.
		if ("全部".equals(currNode.getText())) {
			qfilterequ.and(new QFilter("jrx_filelist.id", "in", getpersonFilelist()));
			return qfilterequ;
		}
		List<String> list =new ArrayList();
		list.addAll(nextNodeId);
		list.add(currNodeId);
		qfilterequ.and(new QFilter("jrx_filelist.id", "in", list));
		return qfilterequ;
	}

	/*
	 * 查找树节点下所有的下级节点id
	 */
	private List<String> selectNextNodeId(String nodeId) {
		// Depth first: each child's id is followed by all of its descendants' ids, so for A with
		// children B (which has child C) and D the result is B, C, D. A node whose children are
		// null gives an empty list.
		TreeNode root = getTreeModel().getRoot();
		TreeNode currNode = root.getTreeNode(nodeId, 10);
		List<String> ids=new ArrayList<String>();
		ArrayList<TreeNode> treenode=new ArrayList<TreeNode>();
		treenode =(ArrayList<TreeNode>) currNode.getChildren();
		if (treenode==null) {
			return ids;
		} else {
			for (TreeNode treeNode2 : treenode) {
				ids.add(treeNode2.getId());
				ids.addAll(selectNextNodeId(treeNode2.getId()));
			}
		}
		return ids;
	}

	/*
	 * 界面的list过滤
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// For node A above, the filter becomes jrx_filelist.id in B, C, D, A with A added once
		// more to the copy.
		e.addQFilter(changefilter(selectNextNodeId(e.getNodeId().toString()), e.getNodeId().toString()));
		e.setCancel(true);
	}
	
	/*
	 * 传递树的当前节点id和类型
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Passes the focused node's id and type only when that node is neither the root nor a
		// direct child of the root; otherwise the bill opens without these parameters.
		TreeView treeView = getTreeListView().getTreeView();
		TreeView.TreeState treeState = treeView.getTreeState();
		Map<String, Object> selectNodeIds = treeState.getFocusNode();
		TreeNode top = getTreeModel().getRoot();
		if( top != null && selectNodeIds != null && selectNodeIds.get("parentid") != null){
			if(!top .getId().equals(selectNodeIds.get("parentid").toString())&&!top.getId().equals(selectNodeIds.get("id").toString())){
				//点击过节点
				TreeNode node = top.getTreeNode(selectNodeIds.get("id").toString(), 10);
				e.getParameter().setCustomParam("currentId", node.getId());
				e.getParameter().setCustomParam("currentType", node.getType());
			}
		}
	}

	/*
	 * 点击单据编号时校验密级权限，并记录查看日志
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Only clicks on the billno column are checked and logged; other hyperlinks pass straight
		// through.
		if(StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
			boolean isok=true;
			BillList li=(BillList)this.getControl("billlistap");
			DynamicObject file = BusinessDataServiceHelper.loadSingle(li.getCurrentSelectedRowInfo().getPrimaryKeyValue(), "jrx_filemanage");
			if(file!=null&&file.getDynamicObject("jrx_filelevel")!=null) {
				DynamicObject filelevel=BusinessDataServiceHelper.loadSingle(file.getDynamicObject("jrx_filelevel").getPkValue(), "jrx_filelevel");
				// A required pass level of 0 skips the lookup, so the view is allowed and logged.
				if("0".equals(filelevel.getString("jrx_passlevel"))) {}
				else {
					String dbRouteKey = filelevel.getDataEntityType().getDBRouteKey();
					DBRoute dbRoute = new DBRoute(dbRouteKey);
			    	StringBuffer sb=new StringBuffer();
			    	// Takes the highest pass level across every file level the current user is
			    	// listed on.
			    	sb.append(" select max(a.fk_jrx_passlevel) from tk_jrx_filelevel a left join");
			    	sb.append(" tk_jrx_filelevelperson b on a.fid=b.fid where b.fk_jrx_personld= '").append(RequestContext.get().getUserId()).append("' "); 
					DataSet ds=DB.queryDataSet(this.getClass().getName(),dbRoute, sb.toString());
					try {
					if(ds.hasNext()) {
						Row row = ds.next();
						BigDecimal level = row.getBigDecimal(0);
						// A null maximum means the user is on no file level, so access is denied.
						// Otherwise the user's level must be at least the file's: a maximum of 2
						// against a required 3 is denied, while 3 against 3 is allowed.
						if(level==null)isok=false;
						else {
							BigDecimal curlevel = new BigDecimal(filelevel.getString("jrx_passlevel"));
							if(level.compareTo(curlevel)<0) {
								isok=false;
							}
						}
					}
					} finally {
						ds.close();
					}
				}
			}
			if(isok) {
				// A log record is saved for each allowed click, so opening the same file twice
				// writes two records.
				DynamicObject fileapplogbill=BusinessDataServiceHelper.newDynamicObject("jrx_fileapplogbill");
				DynamicObject user=BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
				fileapplogbill.set("jrx_person", user);
				fileapplogbill.set("jrx_operationtime", new Date());
				fileapplogbill.set("jrx_context", "4");
				fileapplogbill.set("jrx_filename",file.getString("jrx_name"));
				fileapplogbill.set("jrx_filenumber", file.getString("billno"));
				SaveServiceHelper.save(new DynamicObject[] {fileapplogbill});
			}else {
				getView().showErrorNotification("当前人员对应密级权限不足");
				// Cancelling the click keeps the bill from opening after the error is shown.
				args.setCancel(true);
				return ;
			}
		}
	}
	
}
