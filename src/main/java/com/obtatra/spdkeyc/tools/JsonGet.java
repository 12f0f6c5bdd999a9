/*
 * Reads single fields from an org.json JSONObject with fallbacks: a missing key or a JSON null
 * gives 0 or an empty string. A JSONException, such as a value that cannot be coerced to the
 * requested type, is printed and the default is returned instead of being thrown.
 */
package com.obtatra.spdkeyc.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {
    /**
     * isNull is true both for an absent key and for JSONObject.NULL. A string such as "abc" makes
     * getInt throw, so Result keeps its initial 0.
     */
    public static int getInt(JSONObject data,String ItemName ){
        int Result=0;
        try{
            if (!data.isNull(ItemName)){
                Result=data.getInt(ItemName);
            }else{
                Result=0;
            }
        }catch(JSONException e){
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return  Result;
    }

    public static String getStr(JSONObject data,String ItemName ){
        String Result="";
        try{
            if (!data.isNull(ItemName)){
                Result=data.getString(ItemName);
            }else{
                Result="";
            }
        }catch(JSONException e){
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return  Result;
    }
//取出Unicode码转换为字符串
    public static String getUStr(JSONObject data,String ItemName ){
        String Result="";
        try{
            if (!data.isNull(ItemName)){
                String Src=data.getString(ItemName);
                // The stored string is passed through ComUtils.unicodeToString. If the key is null
                // or absent, Result stays the empty string.
                Result=ComUtils.unicodeToString(Src);
            }
        }catch(JSONException e){
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return  Result;
    }
}
