/*
 * Supplies a Qing analysis view with a fixed person schema and rows generated in code rather than
 * read from stored records. getMeta declares one entity keyed by id, with name, birthday and
 * gender columns. getData fills rows whose value positions follow the dataindex map. getData reads
 * qFilter from the page cache, the same key under which Scientificplugin stores the report filter
 * as JSON. With no qFilter it returns twenty rows of mixed gender; with a filter it returns ten
 * rows of a single gender.
 */
package com.torvilix.cbc.lightanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.math.RandomUtils;

/**
 * *.*实现科学看板 *.*class *.
 * *.
 * *.
 */
public class ScientificBoard extends AbstractFormPlugin implements IQingDataProvider{

    /**
     * The entity key set here must match the entity of every column. The id primary key field is
     * not added as a column, yet it is the first value in each data row.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        String entityKey = "testEntity";
        QingMeta meta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString("人员"));
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);

        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey("name");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString("名称"));
        meta.addColumn(column);


        column = new Field();
        column.setEntity(entityKey);
        column.setKey("birthday");
        column.setFieldType(QingFieldType.Date.toNumber());
        column.setName(new LocaleString("生日"));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("gender");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString("性别"));
        meta.addColumn(column);

        return meta;
    }

    /**
     * Rows come back only while start is below the batch size, which is 20 without a filter and 10
     * with one. Any later call returns an empty QingData, which ends paging. Without a filter,
     * start 0 gives ids 0 to 19 and start 20 gives no rows.
     */
    @Override
    public QingData getData(String pageId, int start, int limit) {
        String fliter = this.getPageCache().get("qFilter");
        QingData data = new QingData();
        if (fliter == null) {
            if (start < 20) {
                // The dataindex positions must match the order in which row values are written
                // below: id at 0, name at 1, birthday at 2 and gender at 3.
                Map<String, Integer> dataindex = new HashMap<>();
                dataindex.put("id", 0);
                dataindex.put("name", 1);
                dataindex.put("birthday", 2);
                dataindex.put("gender", 3);
                data.setDataindex(dataindex);
                List<Object[]> rows = new ArrayList<Object[]>();
                for (int i = 0; i < 20; i++) {
                    Object[] row = new Object[4];
                    row[0] = start + i;
                    row[1] = "张三" + i;
                    // Birthday is a millisecond timestamp found by subtracting a random offset,
                    // below the bound passed to nextInt, from the current time, so it differs on
                    // every call.
                    row[2] = (System.currentTimeMillis()) - RandomUtils.nextInt(1827387392);
                    // Even random draws give 男 and odd draws give 女, so genders are mixed and
                    // change from call to call.
                    row[3] = RandomUtils.nextInt(100) % 2 == 0 ? "男" : "女";
                    rows.add(row);
                }
                data.setRows(rows);
                return data;
            }
        } else {
            // The JSON maps filter property names to their values. kdec_sale must be present as a
            // string, because equals is called on it directly.
            JSONObject json = JSONObject.parseObject(fliter);
            String name = (String)json.get("kdec_sale");
            // A kdec_sale of 1 selects ten rows that are all 男; any other value selects ten rows
            // that are all 女.
            if (name.equals("1")){
                if (start < 10) {
                    Map<String, Integer> dataindex = new HashMap<>();
                    dataindex.put("id", 0);
                    dataindex.put("name", 1);
                    dataindex.put("birthday", 2);
                    dataindex.put("gender", 3);
                    data.setDataindex(dataindex);
                    List<Object[]> rows = new ArrayList<Object[]>();
                    for (int i = 0; i < 10; i++) {
                        Object[] row = new Object[4];
                        row[0] = start + i;
                        row[1] = "张三" + i;
                        row[2] = (System.currentTimeMillis()) - RandomUtils.nextInt(1827387392);
                        row[3] = "男";
                        rows.add(row);
                    }
                    data.setRows(rows);
                    return data;
                }

            }else {
                if (start < 10) {
                    Map<String, Integer> dataindex = new HashMap<>();
                    dataindex.put("id", 0);
                    dataindex.put("name", 1);
                    dataindex.put("birthday", 2);
                    dataindex.put("gender", 3);
                    data.setDataindex(dataindex);
                    List<Object[]> rows = new ArrayList<Object[]>();
                    for (int i = 0; i < 10; i++) {
                        Object[] row = new Object[4];
                        row[0] = start + i;
                        row[1] = "张三" + i;
                        row[2] = (System.currentTimeMillis()) - RandomUtils.nextInt(1827387392);
                        row[3] = "女";
                        rows.add(row);
                    }
                    data.setRows(rows);
                    return data;
                }

            }
        }
        // Reached when start is past the first batch, and returns data with no rows or dataindex.
        return data;
    }

    @Override
    public void setFilterParameter(String filterPrameter) {
        this.getPageCache();
        }


        /**
         * 当前插件这里不需要处理filter参数，返回null
         */
    @Override
    public String getFilterParameter() {
        return null;
    }



}
