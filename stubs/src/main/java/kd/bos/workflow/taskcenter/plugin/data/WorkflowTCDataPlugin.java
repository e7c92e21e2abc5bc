// Stand-in of the host platform: base form plug-in of the workflow task-center list pages.
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowTCDataPlugin extends AbstractFormPlugin {

    protected TaskService getTaskService() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A list column from {caption, key}, on the given entity. */
    protected IListColumn createListColumn(String[] captionAndKey, String entity, Map<String, String> entityMap,
            String entityNumber) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(captionAndKey[0]));
        col.setKey(captionAndKey[1]);
        col.setListFieldKey(captionAndKey[1]);
        col.setFieldName(captionAndKey[1]);
        col.setEntityName(entity);
        return col;
    }

    /** The filters as the SQL query takes them (a copy of the list). */
    protected List<QFilter> dealQfiltersBeforeReplace(List<QFilter> filters) {
        return new ArrayList<>(filters);
    }

    /**
     * SQL condition text for the filters, with the list fields replaced by their SQL columns, and its
     * parameters: a map with one entry (text -> parameter values). Filters on unmapped fields are left out;
     * a filter's and/or links follow it in parentheses.
     */
    protected Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> fieldToColumn) {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (QFilter f : filters) {
            String term = term(f, fieldToColumn, params);
            if (term != null) {
                sql.append(sql.length() > 0 ? " and " : "").append(term);
            }
        }
        if (sql.length() == 0) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(sql.toString(), params);
    }

    private static String term(QFilter f, Map<String, String> fieldToColumn, List<Object> params) {
        String col = fieldToColumn.get(f.getProperty());
        if (col == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        String cp = f.getCP().trim();
        Object v = f.getValue();
        if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
            Collection<?> values = v instanceof Collection ? (Collection<?>) v
                    : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : Collections.singletonList(v);
            sql.append(col).append(' ').append(cp).append(" (");
            int i = 0;
            for (Object o : values) {
                sql.append(i++ == 0 ? "?" : ",?");
                params.add(o);
            }
            sql.append(')');
        } else if (cp.toLowerCase().startsWith("is")) {
            sql.append(col).append(' ').append(cp);
        } else {
            sql.append(col).append(' ').append(cp).append(" ?");
            params.add(v);
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            String next = term(n.getFilter(), fieldToColumn, params);
            if (next != null) {
                sql.append(' ').append(n.getOp()).append(' ').append(next);
            }
        }
        return f.getNests(false).isEmpty() ? sql.toString() : "(" + sql + ")";
    }
}
