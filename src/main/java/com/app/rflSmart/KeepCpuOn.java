package com.app.rflSmart;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

class KeepCpuOn implements Runnable {
   static PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    KeyguardManager myKM;
    Context con;
    public KeepCpuOn(Context context)
    {
        con=context;
        myKM =  (KeyguardManager) con.getSystemService(con.KEYGUARD_SERVICE);
        powerManager= (PowerManager) con.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
    }


    @Override
    public void run() {
        while(true)
        {
            if (myKM.inKeyguardRestrictedInputMode()) {
                // acquire once: the lock counts acquires, and one release below must free it
                if(!wakeLock.isHeld())
                    wakeLock.acquire();
            }
            else
            {
                if(wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }
}
