/*
 * Turns a known host and one of its apps into the intent for the stream screen, choosing the
 * address the same way the computer manager does.
 */
package com.limelight.utils;

import android.app.Activity;
import android.content.Intent;

import com.limelight.Game;
import com.limelight.c1.C1Stream;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;

import java.security.cert.CertificateEncodingException;

public class ServerHelper {

    /**
     * Returns the active address first and the manual one second. Returns null when neither is
     * set, which the NvHTTP constructor rejects.
     */
    public static ComputerDetails.AddressTuple getCurrentAddressFromComputer(ComputerDetails computer) {
        return computer.activeAddress != null ? computer.activeAddress : computer.manualAddress;
    }

    /** The stream screen's intent for this app on this computer. */
    public static Intent createStartIntent(Activity parent, NvApp app, ComputerDetails computer,
                                           ComputerManagerService.ComputerManagerBinder managerBinder) {
        // The computer must have an address, since a null here fails at address.address.
        ComputerDetails.AddressTuple address = getCurrentAddressFromComputer(computer);
        Intent intent = new Intent(parent, Game.class);
        intent.putExtra(C1Stream.EXTRA_ADDRESS, address.address);
        intent.putExtra(Game.EXTRA_PORT, address.port);
        intent.putExtra(Game.EXTRA_HTTPS_PORT, computer.httpsPort);
        intent.putExtra(C1Stream.EXTRA_APP_NAME, app.getAppName());
        intent.putExtra(Game.EXTRA_APP_ID, app.getAppId());
        // Reads the persistent client id through the binder, which creates it on first use.
        intent.putExtra(Game.EXTRA_UNIQUEID, managerBinder.getUniqueId());
        try {
            // The pinned certificate travels as DER bytes and is left out for a host that is not
            // yet paired.
            if (computer.serverCert != null) intent.putExtra(Game.EXTRA_SERVER_CERT, computer.serverCert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
        return intent;
    }
}
