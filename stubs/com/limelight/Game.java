package com.limelight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.limelight.c1.C1Mic;
import com.limelight.c1.C1Stream;
import com.limelight.preferences.StreamSettings;

/**
 * STAND-IN for the stream screen: the video renderer is not rebuilt here. It reads the stream
 * intent, shows the host, the app and the resolution it would stream at, and stops the mic
 * when it closes.
 */
public class Game extends Activity {

    public static final String EXTRA_PORT = "c1.port";
    public static final String EXTRA_HTTPS_PORT = "c1.https_port";
    public static final String EXTRA_APP_ID = "c1.app_id";
    public static final String EXTRA_UNIQUEID = "c1.uniqueid";
    public static final String EXTRA_SERVER_CERT = "c1.server_cert";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] res = StreamSettings.getResolution(this);
        int maxHeight = getIntent().getIntExtra(C1Stream.EXTRA_MAX_HEIGHT, 0);
        if (maxHeight > 0 && res[1] > maxHeight) {
            res = new int[]{res[0] * maxHeight / res[1], maxHeight};
        }
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra(C1Stream.EXTRA_ADDRESS) + "\n"
                + getIntent().getStringExtra(C1Stream.EXTRA_APP_NAME) + "\n"
                + res[0] + "x" + res[1]);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        C1Mic.stop();
        super.onDestroy();
    }
}
