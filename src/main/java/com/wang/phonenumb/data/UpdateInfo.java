/*
 * Fills an update record from a JSON object: url goes to apk, description to describe and size to
 * length, while vname and vcode keep their names. Keys that are missing or JSON null leave the
 * field unchanged, a null object changes nothing, and parse returns this for chaining.
 */
package com.wang.phonenumb.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    public String apk;
    public String describe;
    public String vname;
    public int vcode;
    public String length;
    public UpdateInfo parse(JSONObject jsonObject)throws JSONException{
        if(jsonObject!=null){
            if(!jsonObject.isNull("url")){
                apk=jsonObject.getString("url");
            }
            if(!jsonObject.isNull("description")){
                describe=jsonObject.getString("description");
            }
            if(!jsonObject.isNull("vname")){
                vname=jsonObject.getString("vname");
            }
            if(!jsonObject.isNull("vcode")){
                vcode=jsonObject.getInt("vcode");
            }
            if(!jsonObject.isNull("size")){
                length=jsonObject.getString("size");
            }
        }

        return this;
    }
}
