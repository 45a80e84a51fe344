// Stand-in for the TUTK (Kalay) AV SDK's EventInfo: one SD-card recording event of a camera.
package com.tutk.IOTC;

import java.util.Calendar;

public class EventInfo {
    /** Start of the event, in the camera's clock. */
    public Calendar sTimeDay;
    /** Length in seconds. */
    public int length;
}
