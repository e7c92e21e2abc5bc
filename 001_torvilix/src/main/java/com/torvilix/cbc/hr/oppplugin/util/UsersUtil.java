/*
 * Fills a user object in two ways. setDataDefaultVal writes default account, password,
 * responsible-person and status values into fields that are null or empty, deriving each account
 * name from jrx_crrcnumber. setBaseFiledVal copies fields from a labor contract object using the
 * mapping built by getBaseConverFiled. The first only fills gaps, while the second overwrites
 * every mapped field.
 */
package com.torvilix.cbc.hr.oppplugin.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 *功能：自动将缺少赋值的数据补充默认值，用于同步创建或修改用户的赋值 <br>
 *原理：需要维护一个数据对照表，将赋值的字段放在同一个MAP里面进行逻辑运算，后期需要用到那个字段时再在MAP里面进行添加 <br>
 *
 */
public class UsersUtil {
    public static void setDataDefaultVal(DynamicObject user) {
        Map<String, String> filedMap = new HashMap<String,String>();
        String crrcnumber = user.getString("jrx_crrcnumber");
        // Nothing is filled when jrx_crrcnumber is null; an empty string is not skipped and yields
        // account names equal to the bare prefix.
        if(crrcnumber == null) {
            
        }else {
            // Each account name is a fixed prefix plus the number, e.g. number "1001" gives
            // "crrcgc1001" here.
            filedMap.put("jrx_crrcgcaccount", "crrcgc"+crrcnumber);
            filedMap.put("jrx_crrcgcpassword", "<DEFAULT_PASSWORD_1>");
            filedMap.put("jrx_crrcgcliable", "李四");
            
            filedMap.put("jrx_crrcemailaccount", "crrcemail"+crrcnumber);
            filedMap.put("jrx_crrcemailpassword", "<DEFAULT_PASSWORD_1>");
            filedMap.put("jrx_crrcemailliable", "李四");

            filedMap.put("jrx_crrcaccount", "crrc"+crrcnumber);
            filedMap.put("jrx_crrcpassword", "<DEFAULT_PASSWORD_2>");
            filedMap.put("jrx_crrcliable", "王五");
            
            filedMap.put("jrx_crrccooraccount", "crrccoor"+crrcnumber);
            filedMap.put("jrx_crrccoorpassword", "<DEFAULT_PASSWORD_3>");
            filedMap.put("jrx_crrccoorliable", "王五");

            filedMap.put("jrx_jobstatus", "A");
            filedMap.put("jrx_leavestatus", "A");
            filedMap.put("jrx_remainingday", "0");
            
            //只给为空的字段补充默认值
            Set<String> keySet = filedMap.keySet();
            // A field already holding a non-empty string keeps its value, so repeated calls change
            // nothing once the fields are filled.
            for(String item:keySet) {
                String filedVal = user.getString(item);
                if(filedVal==null || "".equals(filedVal)) {
                    user.set(item, filedMap.get(item));
                }
            }
        }
    }
    //基础数据
    public static void setBaseFiledVal(DynamicObject laborcontract,DynamicObject user) {
        //转换规则
        Map<String, String> converUserInfoMap = getBaseConverFiled();
        //赋值
        Set<String> keySet = converUserInfoMap.keySet();
        // Every mapped user field is overwritten with the contract value, unlike the gap-only
        // filling above; each key is set once, so the map's iteration order does not affect the
        // result.
        for(String item:keySet) {
            user.set(item, laborcontract.get(converUserInfoMap.get(item)));
        }
        
        
    }
    
    /**
     * Returns a new map on each call, keyed by user field with the contract field as value; one
     * contract field can feed several user fields, as jrx_employeecode feeds number,
     * jrx_employeecode and jrx_cardnumber.
     */
    public static Map<String, String> getBaseConverFiled(){
      //需要添加的字段（Key）以及所以对应的取值的字段(vaule)
        Map<String, String> converUserInfoMap = new HashMap<String,String>();
        converUserInfoMap.put("name", "jrx_signname");
        converUserInfoMap.put("number", "jrx_employeecode");
        converUserInfoMap.put("jrx_employeecode", "jrx_employeecode");
        converUserInfoMap.put("phone", "jrx_phone");
        converUserInfoMap.put("jrx_phone", "jrx_phone");
        converUserInfoMap.put("username", "jrx_signname");
        converUserInfoMap.put("jrx_cardnumber", "jrx_employeecode");
        converUserInfoMap.put("jrx_department", "jrx_inductiondept");
        converUserInfoMap.put("jrx_position", "jrx_position");
        converUserInfoMap.put("jrx_inductiondate", "jrx_inductiondate");
        converUserInfoMap.put("jrx_promonth", "jrx_promonth");
        
        return converUserInfoMap;
    }
    
    
    

}
