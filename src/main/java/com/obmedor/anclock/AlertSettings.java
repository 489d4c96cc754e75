/*
 * Keeps alert preferences in one shared in-memory object bound to a SharedPreferences store and
 * loaded when the object is made. setAgainTime and setUseAgain commit a changed value at once.
 * Fields changed directly reach the store only through save(), after bChange is set.
 * readByShareReference, given another store, imports from it and copies the values into the bound
 * one.
 */
package com.obmedor.anclock;

import android.content.SharedPreferences;

public class AlertSettings {
    
    /**
     * save() writes only while this is true and clears it after committing.
     */
    public boolean bChange = false;//是否有设置改变
    public boolean autoSaveHis = true;
    public boolean bUseAgain = true;//是否允许设置再响次数
    
    public int againTime = 0;// index into againValue
    /**
     * In milliseconds, here one minute; neither save() nor readByShareReference touches it.
     */
    public int ringTime = 1*60*1000;
    
    public boolean firstRun = true;
    
    //再响间隔
    private int[] againValue = new int[]{5*60*1000,15*60*1000,30*60*1000,1*60*60*1000,2*60*60*1000,4*60*60*1000,8*60*60*1000};
    
    private SharedPreferences sharePref;
    private static AlertSettings self = null;
    
    /**
     * A new object is made only for a non-null store that differs from the bound one. A null store
     * returns the current object, which is null before the first call with a store.
     */
    public static synchronized AlertSettings getInstance(SharedPreferences share){
      if(share!=null){
        if(null==self||!share.equals(self.sharePref)){
          self = new AlertSettings();
          if(null!=self){
          self.sharePref = share;
          self.readByShareReference(null);
        }
      }
     }
      return self;
    }
    
    public int getAgainTime(){
      // Maps the stored index to milliseconds: againTime 2 gives 30*60*1000 = 1800000. The index
      // must be 0 to 6.
      return againValue[againTime];
    }
    
    public void setAgainTime(int item){
      if(item!=againTime){
        SharedPreferences.Editor editor = sharePref.edit();
        againTime = item;
        editor.putInt("again_time", againTime);
        editor.commit();
      }
    }
    
    public void setUseAgain(boolean use){
      if(use!=bUseAgain){
        SharedPreferences.Editor editor = sharePref.edit();
        bUseAgain = use;
        editor.putBoolean("use_again", bUseAgain);
        editor.commit();
      }
    }
    
    public void save(){
        if(bChange){
          SharedPreferences.Editor editor = sharePref.edit();
          editor.putBoolean("use_again", bUseAgain);
          editor.putBoolean("save_his", autoSaveHis);
          editor.putBoolean("first_run", firstRun);
          editor.putInt("again_time", againTime);
          editor.commit();
          bChange = false;
        }
    }
    
    public void readByShareReference(SharedPreferences share){
      if(share==null){
        autoSaveHis = sharePref.getBoolean("save_his", true);
        bUseAgain = sharePref.getBoolean("use_again", true);
        firstRun = sharePref.getBoolean("first_run", true);
        againTime = sharePref.getInt("again_time", 0);
      }else{
        autoSaveHis = share.getBoolean("save_his", true);
        bUseAgain = share.getBoolean("use_again", true);
        // That store holds again_time as a string, which is parsed here; firstRun is not imported
        // from it.
        againTime = Integer.valueOf(share.getString("again_time", "0"));
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean("save_his", autoSaveHis);
        editor.putBoolean("use_again", bUseAgain);
        editor.putInt("again_time", againTime);
        editor.commit();  
      }
    }
}
