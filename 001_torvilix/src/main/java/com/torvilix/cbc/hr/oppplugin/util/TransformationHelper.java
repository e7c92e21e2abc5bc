/*
 * Copies field values from a source bill into a target bill, creating the target from targetBillPK
 * when none is given. The mapping lives in converMaps, whose keys are dot-separated target paths
 * and whose values are dot-separated source paths. filedConfig holds rule objects that each pick a
 * slice of that mapping. converBill1by1 first copies the undotted keys as header fields, then
 * applies the rules in list order. For each rule, getFiledMap selects keys by one path segment,
 * getFiledValue turns them into last-segment field names paired with "prefix.field" sources, and
 * the prefix is looked up in a map holding the source header under "main" and the current source
 * row under its entry id. converMaps must be set before any conversion.
 */
package com.torvilix.cbc.hr.oppplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *功能：单据转换辅助类，辅助完成单到单的转换； <br>
 *思路：从源单到目标单的转换规则需要配置好，程序自动对照规则完成转换。 <br>
 *规则包括：1，指定要转换的字段； <br>
 *  2，字段属于单据第几层，如，单据头为第一层，表体为第二层，以此类推更深的层级； <br>
 *  3，处理源单第几层。 <br>
 *  4，当是字段值的子值时特殊处理，可以多一个KEY，指定是处理第几层中的值。 <br>
 */
public class TransformationHelper {
    /**
     *将字段规则配置，用JSON格式放在该集合中 <br>
     *存放的数据对象为JSONObject <br>
     *存放格式：{"filedkey":"basedata","filedLevl":0,"length":2,"entryKey":"entry","sourseentryid":"",targetentryid:""}  <br>
     *key参数说明 <br>
     *filedkey：字段关键字，用于在入参的map集合中选取处理，不填值时默认处理：filedLevl=1的字段，填值时处理：map中第filedLevl个字段为值的选项，字段初始顺序就是配置map的顺序。 <br>
     *filedLevl：字段层级，filedkey为空时不用填写，或则填0，1为单据头层级，2为分录1的层级，3为分录2的层级。 <br>
     *length：字段层级，从左向右数，第几个为单据层级。 <br>
     *entryKey：处理字段的单据分录的KEY，当字段为分录数据时，指定此字段，转换时默认主单。 <br>
     *sourseentryid：源单需要设置的单据分录ID主单为main <br>
     *targetentryid：目标单需要设置的单据分录ID，主单为空，sourseentryid，targetentryid为空时默认处理主单 <br>
     */
    public JSONArray filedConfig = new JSONArray();
    //源单的PK字段
    public String sourseBillPK;
    //目标单的实体标识，目标单为空时用于新建目标单
    public String targetBillPK;
    
    /**
     * Target path to source path, both split on "."; for example "entry.qty" -> "srcentry.qty"
     * feeds qty of each target row from the srcentry row, and "name" -> "name" feeds a header
     * field.
     */
    public Map<String, String> converMaps;
    
    /** 
     * 功能：添加一条字段转换信息 
     * @param obj 字段转换信息
     */
    public void addFiledConfig(JSONObject obj) {
        filedConfig.add(obj);
    }
    /** 
     * 功能：添加一条字段转换信息 
     * @param filedkey 字段关键字，用于在入参的map集合中选取处理，不填值时默认处理：filedLevl=1的字段，填值时处理：map中第filedLevl个字段为值的选项，字段初始顺序就是配置map的顺序。
     * @param filedLevl 字段层级，filedkey为空时不用填写，或则填0，1为单据头层级，2为分录1的层级，3为分录2的层级。
     * @param length 字段层级，从左向右数，第几个为单据层级。
     * @param entryKey 处理字段的单据分录的KEY，当字段为分录数据时，指定此字段，转换时默认主单
     * @param sourseentryid 源单需要设置的单据分录ID主单为main
     * @param targetentryid 目标单需要设置的单据分录ID，主单为空，sourseentryid，targetentryid为空时默认处理主单
     */
    public void addFiledConfig1(String filedkey,int filedLevl,int length,String entryKey,String sourseentryid,String targetentryid) {
        // Stores the values under the same keys converBill1by1 reads back; filedLevl and length
        // are unboxed to int there, so any rule object added through addFiledConfig must also
        // carry both as numbers.
        JSONObject obj = new JSONObject();
        obj.put("filedkey", filedkey);
        obj.put("filedLevl", filedLevl);
        obj.put("length", length);
        obj.put("entryKey", entryKey);
        obj.put("sourseentryid", sourseentryid);
        obj.put("targetentryid", targetentryid);
        addFiledConfig(obj);
    }
    
    /** 
     * 功能：单到单转换 
     * @param sourseBill 源单
     * @param targetBill 目标单
     */
    public DynamicObject converBill1by1(DynamicObject sourseBill,DynamicObject targetBill) {
        // A null target is replaced by a new, empty object of entity targetBillPK, so targetBillPK
        // must be set whenever no target is passed.
        if(targetBill == null) {
            targetBill = BusinessDataServiceHelper.newDynamicObject(targetBillPK);
        }
        // Resolves the first segment of a source path; entry ids are added per row further down
        // and stay in the map, so a later rule can still read the last row an earlier entry rule
        // visited.
        Map<String, DynamicObject> infoMap = new HashMap<String,DynamicObject>();
        infoMap.put("main", sourseBill);
        //匹配默认的转换方式
        Map<String, String> filedMap = TransformationHelper.getFiledMap("",0,this.converMaps);
        // Level 0 keeps only keys without a dot and length 1 keeps those same keys, so this pass
        // covers header fields; a one-segment source such as "name" becomes "main.name" and is
        // read from the source header.
        Map<String, String> filedValue = TransformationHelper.getFiledValue(filedMap,1,null);
        Set<String> filedMapkeySet = filedValue.keySet();
        //主单转换，必然包含主单
        for(String str:filedMapkeySet) {
            String string = filedValue.get(str);
            String[] split = string.split("\\.");
            // str is already the last segment of the target path, and split[1] is the field read
            // from the object that infoMap holds under split[0].
            targetBill.set(str, infoMap.get(split[0]).get(split[1]));
        }
        for(int i=0;i< filedConfig.size();i++) {
            // Each rule is applied independently, in the order it was added.
            JSONObject obj = filedConfig.getJSONObject(i);
            String filedkey = obj.getString("filedkey");
            int filedLevl = obj.getInteger("filedLevl");
            int length = obj.getInteger("length");
            String entryKey = obj.getString("entryKey");
            String sourseentryid = obj.getString("sourseentryid");
            String targetentryid = obj.getString("targetentryid");
            
            //匹配指定的转换方式
            filedMap.clear();
            // Empties the previous rule's maps before new ones are built for this rule.
            filedMap.clear();
            filedValue.clear();
            filedMap = TransformationHelper.getFiledMap(filedkey,filedLevl,this.getConverMaps());
            filedValue = TransformationHelper.getFiledValue(filedMap,length,entryKey);
            filedMapkeySet = filedValue.keySet();
            //sourseentryid，targetentryid为空时处理主单
            if((sourseentryid == null || sourseentryid.isEmpty()) && (targetentryid == null || targetentryid.isEmpty())) {
                // With no entry ids the rule writes onto the target header, reading from "main" or
                // from an entry row left in infoMap by an earlier rule.
                for(String str:filedMapkeySet) {
                    String string = filedValue.get(str);
                    String[] split = string.split("\\.");
                    targetBill.set(str, infoMap.get(split[0]).get(split[1]));
                }
                continue;
            }
            //处理分录数据
            DynamicObjectCollection sourceentry = sourseBill.getDynamicObjectCollection(sourseentryid);
            DynamicObjectCollection targetentry = targetBill.getDynamicObjectCollection(targetentryid);
            //清空目标单分录数据，根据源单分录数据重新生成数据
            targetentry.clear();
            // One target row is added per source row, in source order; the row is stored in
            // infoMap first, so "sourseentryid.field" reads the current row while "main.field"
            // still reads the header, and an empty source entry leaves the target entry empty.
            for(DynamicObject dynamicObject:sourceentry) {
                infoMap.put(sourseentryid, dynamicObject);
                DynamicObject addNew = targetentry.addNew();
                for(String str:filedMapkeySet) {
                    String string = filedValue.get(str);
                    String[] split = string.split("\\.");
                    addNew.set(str, infoMap.get(split[0]).get(split[1]));
                }
            }
        }
        
        return targetBill;
    }
    
    /** 
     * 功能：获取需要处理的字段MAP 
     * @param filedkey 字段关键字，用于在入参的map集合中选取处理，不填值时默认处理：filedLevl=1的字段，填值时处理：map中第filedLevl个字段为值的选项，字段初始顺序就是配置map的顺序。
     * @param filedLevl 字段层级，filedkey为空时不用填写，或则填0，1为单据头层级，2为分录1的层级，3为分录2的层级。
     * @return 默认的字段转换对应
     */
    public static Map<String, String> getFiledMap(String filedkey,int filedLevl,Map<String, String> converMaps) {
        // Builds a new map from a subset of converMaps and leaves converMaps unchanged. Example
        // with filedkey "entry" and filedLevl 1: "entry.qty" is kept because its first segment is
        // "entry", while "name" and "other.qty" are dropped. filedkey must be non-null when
        // filedLevl is nonzero.
        Map<String, String> converFiled = converMaps;
        //map存储需要用到的字段
        Map<String, String> map = new HashMap<String,String>();
        Set<String> keySet = converFiled.keySet();
        for(String str:keySet) {
            String[] split = str.split("\\.");
            //层级为0时只取不含“.”的字段，否则取第filedLevl段等于filedkey的字段
            if(filedLevl==0 && split.length == 1) {
                map.put(str, converFiled.get(str));
            }else if(split.length>=filedLevl && filedLevl!=0) {
                // filedLevl counts segments from 1, so segment filedLevl-1 is the one compared.
                if(filedkey.equals(split[filedLevl-1])) {
                    map.put(str, converFiled.get(str));
                }
            }
        }
        return map;
    }
    
    /** 
     * 功能：将字段转换，用于切分赋值规则 
     * @param map 字段转换数据
     * @param length 字段层级，从左向右数，第几个为单据层级。
     * @param entryKey 处理字段的单据分录的KEY，当字段为分录数据时，指定此字段，转换时默认主单
     * @return 用于“.”分隔赋值的数据
     */
    public static Map<String, String> getFiledValue(Map<String, String> map,int length,String entryKey) {
        // Keeps only keys with exactly length segments and renames each to its last segment, so
        // keys that share a last segment collapse into one entry.
        Set<String> keySet = map.keySet();
        Map<String, String> map2 = new HashMap<String,String>();
        for(String str:keySet) {
            String mapVal = map.get(str);
            String[] split = mapVal.split("\\.");
            String[] split2 = str.split("\\.");
            if(split2.length==length) {
                //源字段只有一层时取主单的值
                if(split.length==1) {
                    // A single-segment source is read from the header: "qty" becomes "main.qty".
                    map2.put(split2[split2.length-1], "main."+split[0]);
                }else {
                    // With entryKey set, the key's second-to-last segment must equal it; the
                    // source keeps only its last two segments, so "a.srcentry.qty" becomes
                    // "srcentry.qty", whose first part is then looked up in infoMap.
                    if(entryKey==null || split2[split2.length-2].equals(entryKey)) {
                        map2.put(split2[split2.length-1], split[split.length-2]+"."+split[split.length-1]);
                    }
                }
            }
        }
        return map2;
    }

    public String getSourseBillPK() {
        return sourseBillPK;
    }

    public void setSourseBillPK(String sourseBillPK) {
        this.sourseBillPK = sourseBillPK;
    }

    public String getTargetBillPK() {
        return targetBillPK;
    }

    public void setTargetBillPK(String targetBillPK) {
        this.targetBillPK = targetBillPK;
    }
    public Map<String, String> getConverMaps() {
        return converMaps;
    }
    public void setConverMaps(Map<String, String> converMaps) {
        this.converMaps = converMaps;
    }
    
    
    
}
