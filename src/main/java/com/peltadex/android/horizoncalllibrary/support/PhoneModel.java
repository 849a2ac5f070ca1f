/*
 * Identifies specific handsets by matching substrings of Build.MODEL, and combines those checks
 * with audio preferences to choose call audio behaviour. The Is* checks all delegate to
 * CheckModel. ChangeVoIPProfile and ShouldSetModeInCommunication use the AudioProfile preference
 * as an override before falling back to model matches. UsesKitKat tests the SDK level instead of
 * the model.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

public class PhoneModel {
    public static final String Samsung_Galaxy_II       = "GT-I9100";
    public static final String Samsung_Galaxy_S5       = "SM-G900";
    public static final String Samsung_Galaxy_S4_Mini  = "GT-I919";
    public static final String T_Mobile_Galaxy_S4       = "SGH-M919";
    public static final String Samsung_Galaxy_Note_3   = "SM-N900";
    public static final String Samsung_Galaxy_Ace      = "GT-S58301i";
    public static final String Samsung_Galaxy_Young    = "GT-S5360";
    public static final String ZTE_T_U880              = "ZTE-T U880";
    public static final String ZTE_BLADE               = "ZTE-BLADE";
    public static final String ZTE_BLADE_PRDOUCT       = "CSE_P729V";
    public static final String LG_Nexus_5              = "Nexus 5";
    /**
     * Several model strings; IsLGLTEWarp is true if Build.MODEL contains any one of them.
     */
    public static final String [] LG_G2                 = {"LG-F320", "D803", "DS1203"};
    public static final String Phicomm650D             = "N915";
    public static final String MI1                     = "MI 1";
    public static final String MI2                     = "MI 2";

    public static String GetModel(){
        return Build.MODEL;
    }
    
    public static boolean IsZTE(){
        return (CheckModel(ZTE_BLADE) ||
                CheckModel(ZTE_BLADE_PRDOUCT));
    }

    public static boolean IsZTEU880(){
        return (CheckModel(ZTE_T_U880));
    }

    protected static boolean IsGalaxyS5(){
        return (CheckModel(Samsung_Galaxy_S5));
    }
    
    protected static boolean IsGalaxyS4_Mini(){
        return (CheckModel(Samsung_Galaxy_S4_Mini));
    }
    
    protected static boolean IsGalaxyNote3() {
        return (CheckModel(Samsung_Galaxy_Note_3));
    }

    public static boolean IsNexus5(){
        return (CheckModel(LG_Nexus_5));
    }

    /**
     * Stops at the first matching entry; an empty array would give false.
     */
    public static boolean IsLGLTEWarp(){
        boolean ret = false;
        for(String TestModel:LG_G2){
            if(CheckModel(TestModel)){
                ret = true;
                break;
            }
        }
        return ret;
    }

    protected static boolean IsGalaxyAce(){
        return (CheckModel(Samsung_Galaxy_Ace));
    }
    
    protected static boolean IsTMobileGalaxyS4(){
        return (CheckModel(T_Mobile_Galaxy_S4));
    }

    protected static boolean IsPhicomm650D() {
        return (CheckModel(Phicomm650D));
    }

    public static boolean IsMI1() {
        return (CheckModel(MI1));
    }

    public static boolean IsMI2() {
        return (CheckModel(MI2));
    }

    /**
     * Case-sensitive substring match, so one constant covers regional variants: "SM-G900" matches
     * a Build.MODEL of "SM-G900F".
     */
    protected static boolean CheckModel(String modelName){
        return (Build.MODEL.contains(modelName));
    }

    /**
     * True when AudioProfile is 2, whatever the other settings. Otherwise true only if
     * ForceUnmutedMic is set or the model contains "N915". For example, profile 1 with the flag
     * off on a model "N915x" gives true.
     */
    public static boolean ChangeVoIPProfile(){
        
        if (Preferences.getInt(Preference.AudioProfile) != 2){
            boolean forceUnmutedMic = Preferences.getBoolean(Preference.ForceUnmutedMic);
            if (!forceUnmutedMic && !IsPhicomm650D()){
                return false;
            }
        }
        
        
        return true;
        
    }
    
    /**
     * AudioProfile 3 forces true; otherwise the answer depends only on the three model checks
     * below.
     */
    public static boolean ShouldSetModeInCommunication(){
        if (Preferences.getInt(Preference.AudioProfile) == 3){
            return true;
        }
        
        // Devices that need MODE_IN_COMMUNICATION
        if (IsGalaxyS5() || IsGalaxyS4_Mini() || IsGalaxyNote3()){
            return true;
        }   
        
        return false;
    }
    
    /**
     * True for API level 19 (KITKAT) and above.
     */
    public static boolean UsesKitKat(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        else{
            return false;
        }
        
        
    }

    /**
     * Currently follows only the T-Mobile model check; the sensor itself is not read here.
     */
    public static boolean IgnoreSensor(){
        return IsTMobileGalaxyS4();
    }
}
