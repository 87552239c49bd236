package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control: the phone's vibrator is a device, so a call
 * only prints what it would do.
 */
public class DeviceControl
{
    /**
     * freq is ignored in this stub.
     */
    public static void startVibra(int freq, long duration)
    {
        System.out.println("vibra " + duration + " ms");
    }
}
