/*
 * Wraps one private SharedPreferences file with typed save and read helpers and named accessors
 * for display and clipboard settings. initSp must run before any other call, because every method
 * uses the static sp field and would throw a NullPointerException while it is null. Writes use
 * commit, so each save finishes before it returns.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static SharedPreferences sp;

    private static final String AlwaysShowBottomBar = "ShowBottomBar";

    private static final String VideoLevel = "VideoLevel";

    private static final String Professional = "Professional";

    private static final String ExitNotTips = "ExitNotTips";

    private static final String ClipText = "ClipText";

    private static final String ClipItemNum = "ClipItemNum";

    /**
     * Dispatches on the runtime type; a value that is not a String, Boolean, Long or Integer is
     * not saved and no error is raised. Each save opens its own editor and commits it.
     */
    public static <T> void saveSP(String key,T data){
        if(data instanceof String){
            sp.edit().putString(key,(String) data).commit();
        }else if(data instanceof Boolean){
            sp.edit().putBoolean(key,(Boolean) data).commit();
        }else if(data instanceof Long){
            sp.edit().putLong(key,(Long) data).commit();
        }else if(data instanceof Integer){
            sp.edit().putInt(key,(Integer) data).commit();
        }
    }


    /**
     * The overload is chosen by the default's type; reading a key that was saved under another
     * type throws ClassCastException.
     */
    public static String readSP(String key,String defValue){
        return sp.getString(key,defValue);
    }

    public static boolean readSP(String key,boolean defValue){
        return sp.getBoolean(key,defValue);
    }

    public static long readSP(String key,long defValue){
        return sp.getLong(key,defValue);
    }

    public static int  readSP(String key,int defValue){
        return sp.getInt(key,defValue);
    }

    public static void initSp(Context context){
        // Only the first context is used; later calls keep the existing instance.
        if(sp == null){
            sp = context.getApplicationContext().getSharedPreferences("sdk_sp",Context.MODE_PRIVATE);
        }
    }


    public static void saveProfessional(boolean save){
        saveSP(Professional,save);
    }

    public static boolean isProfessional(){
        // Defaults to true when nothing has been saved.
        return readSP(Professional,true);
    }


    public static void savePorShowBottomBar(boolean show){
        saveSP(AlwaysShowBottomBar,show);
    }

    public static boolean isAlwaysShowBottomBar(){
        return readSP(AlwaysShowBottomBar,false);
    }

    public static void saveVideoLevel(int level){
        saveSP(VideoLevel,level);
    }

    public static int getVideoLevel(){
        // Defaults to level 3 when nothing has been saved; getClipItemNum uses the same default.
        return readSP(VideoLevel,3);
    }

    public static void saveExitNotTips(boolean notTips){
        saveSP(ExitNotTips,notTips);
    }

    public static boolean isExitNotTips(){
        return readSP(ExitNotTips,false);
    }

    public static void saveClipText(String clipText){
        saveSP(ClipText,clipText);
    }

    public static String getClipText(){
        return readSP(ClipText,"");
    }

    public static void saveClipItemNum(int clipItemNum){
        saveSP(ClipItemNum,clipItemNum);
    }

    public static int getClipItemNum(){
        return readSP(ClipItemNum,3);
    }

}
