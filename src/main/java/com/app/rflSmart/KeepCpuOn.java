/*
 * Polls the keyguard in an endless busy loop, holding a partial wake lock while the device is
 * locked and releasing it once unlocked. wakeLock is static, so each new instance replaces the
 * lock shared by the class.
 */
package com.app.rflSmart;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

class KeepCpuOn implements Runnable {
   static PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    KeyguardManager keyguardManager;
    Context con;
    public KeepCpuOn(Context context)
    {
        con=context;
        keyguardManager =  (KeyguardManager) con.getSystemService(Context.KEYGUARD_SERVICE);
        powerManager= (PowerManager) con.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
    }


    @Override
    public void run() {
        // There is no exit or sleep: the thread spins for the life of the process.
        while(true)
        {
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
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
