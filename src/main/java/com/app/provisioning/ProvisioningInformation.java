/*
 * Builds two provisioning payloads and shares them through static getters, then reports device
 * identity to SettingsTunnel.exchangeDialerInfo. The constructor asks Information for a plain and
 * a proxy variant, fills in an imei from SharedPreferences or a new random one, and replaces
 * missing values with "NOT FOUND".
 */
package com.app.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.rflSmart.MainActivity;

import opt.utils.Utils;

import org.pjsip.pjsua2.SettingsTunnel;

public class ProvisioningInformation {
	
	/**
	 * Static, so the getters return the arrays from the latest construction, and null before the
	 * first one.
	 */
	private static byte[] provInfo;
    private static byte[] provProxyInfo;

    private Information information;

	public ProvisioningInformation(
			Context mContext,
			String deviceMainParameter,
			StringBuffer device,
			String phoneIMEI,
			String macAddress){

        information = new Information(mContext);
        provInfo = information.createInformation(false, deviceMainParameter,device.toString(), phoneIMEI,macAddress, true);
        provProxyInfo = information.createInformation(true, deviceMainParameter,device.toString(), phoneIMEI,macAddress, false);
        
        // Runs after both arrays are built. A generated "Android" plus 16 random characters is
        // saved with commit(), and later constructions read that saved value back.
        if(information.imei == null){

            if(MainActivity.sharedpreferences.getString(MainActivity.imei,"").equalsIgnoreCase("")){
                information.imei = "Android"+Utils.getRandomString(16);
                SharedPreferences.Editor editor = MainActivity.sharedpreferences.edit();
                editor.putString(MainActivity.imei, information.imei);
                editor.commit();
            }
            else{
                information.imei = MainActivity.sharedpreferences.getString(MainActivity.imei,"");
            }
        }
        
        // A null device parameter is reported as "android NOT FOUND".
        if(deviceMainParameter==null)
        	deviceMainParameter = "NOT FOUND";
        if (information.builder.toString() == null)
        	information.builder.append("NOT FOUND");
        if(information.network==null)
        	information.network = "NOT FOUND";
        
        SettingsTunnel.exchangeDialerInfo(information.imei, "android " + deviceMainParameter, information.builder.toString()
	   		, information.network, 0, 0);

    }

    public static byte[] getProvInfo() {
        return provInfo;
    }

  public static byte[] getProvProxyInfo() {
        return provProxyInfo;
    }
}
