/*
 * Holds the ad configuration parsed into the @JSONEntity fields and turns it into yes/no decisions
 * for three ad providers. Each isXxxEnable method reads its status string once, caches the result
 * in a Boolean field and returns that cached value from then on. The isCreate methods first check
 * that cached flag and then roll a random number against the provider's weight. isCloseAD reports
 * when none of the three is enabled.
 */
package com.talretra.wifishare.entity;

import com.dalvoro.serializer.json.JSONEntity;
import com.dalvoro.serializer.json.JSONField;

@JSONEntity
public class ADStatus
{
    public static final String STATUS_ENABLE="1";
    /**
     * Default configuration with all three providers set to "1", whose weights 5, 85 and 10 add up
     * to 100.
     */
    public static ADStatus NORMAL=new ADStatus();
    static {
        NORMAL.admobStatus=STATUS_ENABLE;
        NORMAL.admobWeight="5";
        
        NORMAL.gdtStatus=STATUS_ENABLE;
        NORMAL.gdtweight="85";
        
        NORMAL.ttStatus=STATUS_ENABLE;
        NORMAL.ttWeight="10";
    }
    
    @JSONField("appChannel")
    public String appChannel;
    @JSONField("appName")
    public String appName;
    @JSONField("appPackage")
    public String appPackage;
    @JSONField("appVersionName")
    public String appVersionName;
    
    @JSONField(type=5)
    public Integer id;
    
    @JSONField("admobStatus")
    public String admobStatus;
    @JSONField("admobWeight")
    public String admobWeight;
    
    @JSONField("recommendApp")
    public String recommendApp;
    
    @JSONField("recommendUrl")
    public String recommendUrl;
    
    @JSONField("gdtStatus")
    public String gdtStatus;
    @JSONField("gdtweight")
    public String gdtweight;
    
    
    @JSONField("ttStatus")
    public String ttStatus;
    @JSONField("ttWeight")
    public String ttWeight;
    
    
    // Cached results of the status checks below
    public Boolean isAdMobEnable;
    public Boolean isGDTEnable;
    public Boolean isTTEnable;
    /**
     * A null status gives false; otherwise the result is true only when the status equals "1". The
     * result is stored, so changing admobStatus after the first call has no effect on later calls.
     */
    public boolean isAdMobEnable()
    {
        if(isAdMobEnable!=null)
        {
            return isAdMobEnable.booleanValue();
        }
        if(admobStatus==null)
        {
            isAdMobEnable=false;
        }
        else
        {
            isAdMobEnable=STATUS_ENABLE.equals(admobStatus);
        }
        
        return isAdMobEnable;
    }
    /**
     * Same caching rule as isAdMobEnable, applied to gdtStatus.
     */
    public boolean isGDTEnable()
    {
        if(isGDTEnable!=null)
        {
            return isGDTEnable.booleanValue();
        }
        if(gdtStatus==null)
        {
            isGDTEnable=false;
        }
        else
        {
            isGDTEnable=STATUS_ENABLE.equals(gdtStatus);
        }
        
        return isGDTEnable;
    }
    
    public boolean isTTEnable()
    {
        if(isTTEnable!=null)
        {
            return isTTEnable.booleanValue();
        }
        if(ttStatus==null)
        {
            isTTEnable=false;
        }
        else
        {
            isTTEnable=STATUS_ENABLE.equals(ttStatus);
        }
        
        return isTTEnable;
    }
    
    public boolean isCreateTXAD()
    {
        if(!isGDTEnable())
        {
            return false;
        }
        try
        {
            // d falls in [0,100). For example, Math.random() of 0.123456 gives 1234.56 % 100 =
            // 34.56, so with gdtweight "85" this call returns true; over many calls about 85% of
            // them do.
            double d=Math.random()*10000.0%100;
            // A null or non-numeric weight makes parseDouble throw, and the catch turns that into
            // false.
            return d<Double.parseDouble(gdtweight);
        }
        catch(Exception e)
        {
            return false;
        } 
    }
    
    /**
     * Same roll as isCreateTXAD, made against admobWeight after the AdMob check.
     */
    public boolean isCreateGoogleAD()
    {
        if(!isAdMobEnable())
        {
            return false;
        }
        try
        {
            double d=Math.random()*10000.0%100;
            return d<Double.parseDouble(admobWeight);
        }
        catch(Exception e)
        {
            return false;
        } 
    }
    
    /**
     * Same roll, made against ttWeight after the TT check.
     */
    public boolean isCreateTTAD()
    {
        if(!isTTEnable())
        {
            return false;
        }
        try
        {
            double d=Math.random()*10000.0%100;
            return d<Double.parseDouble(ttWeight);
        }
        catch(Exception e)
        {
            return false;
        } 
    }

    /**
     * True only when all three cached checks are false, for example when every status is null or
     * is something other than "1".
     */
    public boolean isCloseAD()
    {
        return !isGDTEnable() && !isAdMobEnable() && !isTTEnable();
    }
}
