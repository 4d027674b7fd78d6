/*
 * Intent extra keys, all prefixed with "c1.", shared by the code that launches a stream and the
 * code that reads its details.
 */
package com.limelight.c1;

/** ชื่อ extra ใน Intent สำหรับรายละเอียดเครื่องที่จะเล่น */
public class C1Stream {

    public static final String EXTRA_ADDRESS    = "c1.address";
    public static final String EXTRA_APP_NAME   = "c1.app_name";
    public static final String EXTRA_MACHINE_ID = "c1.machine_id";
    public static final String EXTRA_MAX_HEIGHT = "c1.max_height";
    public static final String EXTRA_MIC        = "c1.mic";
}
