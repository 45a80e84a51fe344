/*
 * Router backup settings kept under the router_backup key of a JSON object. readFrom loads them
 * into the fields, and writeTo stores the fields back into the same kind of object.
 */
package com.dorvania.yicamera.bean;

import org.json.JSONObject;

public class RouterBackup {

    public int enable = 0;
    public int resolution = 0;// 录像分辨率
    public int period = 1;//备份周期
    public int userPath = 0;

    /**
     * Leaves every field unchanged when router_backup is absent. Missing keys fall back to the
     * same defaults the fields start with, and period is read from backup_period.
     */
    public void readFrom(JSONObject object){
        JSONObject backupObject = object.optJSONObject("router_backup");
        if(backupObject != null){
            enable = backupObject.optInt("enable", 0);
            resolution = backupObject.optInt("resolution", 0);
            period = backupObject.optInt("backup_period", 1);
            userPath = backupObject.optInt("user_path", 0);
        }
    }
    public void writeTo(JSONObject object){
        try {
            // Reuses an existing router_backup object, so any other keys inside it survive the
            // write.
            JSONObject backupObject = object.optJSONObject("router_backup");
            if(backupObject == null){
                backupObject = new JSONObject();
            }
            backupObject.put("enable", enable);
            backupObject.put("resolution", resolution);
            backupObject.put("backup_period", period);
            backupObject.put("user_path", userPath);

            object.put("router_backup", backupObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
