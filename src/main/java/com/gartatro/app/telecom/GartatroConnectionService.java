/*
 * Bridges Android Telecom's connection callbacks to the app's CallCoordinator, which each callback
 * gets by calling CallCoordinator.Companion.install(this). An incoming request is matched to a
 * known call by a call id read from the request extras. An outgoing request is matched to a
 * pending request by a token, and the coordinator decides whether the new connection is kept. The
 * two failure callbacks pass the id or token back to the coordinator so it hears of refusals as
 * well as successes.
 */
package com.gartatro.app.telecom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.gartatro.app.call.CallCoordinator;
import com.gartatro.app.sip.CallDetails;
import com.gartatro.app.sip.CallDirection;

/**
 * Connection service that hands Telecom's connection callbacks to
 * {@link CallCoordinator}.
 */
public final class GartatroConnectionService extends ConnectionService {

    @Deprecated
    public static final String TAG = "BrightwaveCall";

    @Override
    public Connection onCreateIncomingConnection(
        PhoneAccountHandle connectionManagerAccount,
        ConnectionRequest request
    ) {
        CallCoordinator coordinator = CallCoordinator.Companion.install(this);
        String callId = incomingCallId(request);
        // A request with no call id skips the lookup and takes the same missed path as a call the
        // coordinator no longer knows.
        CallDetails call = callId != null ? coordinator.details(callId) : null;
        // The call can end before this callback runs; there is nothing left
        // to answer, so report it as missed.
        if (call == null) {
            Log.i(TAG, "incoming connection for ended call");
            return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.MISSED)
            );
        }

        Context appContext = getApplicationContext();
        GartatroConnection connection = new GartatroConnection(appContext, call);
        // Ringing is set before the coordinator receives the connection, so it is handed a
        // connection already in the ringing state.
        connection.setRinging();
        coordinator.attachConnection(call.getCallId(), connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(
        PhoneAccountHandle connectionManagerAccount,
        ConnectionRequest request
    ) {
        String callId = incomingCallId(request);
        Log.i(TAG, "incoming connection refused by Telecom");
        // Without an id there is no call to report the refusal for, so only the log line is
        // written.
        if (callId != null) {
            CallCoordinator.Companion.install(this).telecomRefused(callId);
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(
        PhoneAccountHandle connectionManagerAccount,
        ConnectionRequest request
    ) {
        CallCoordinator coordinator = CallCoordinator.Companion.install(this);
        // The token is null when neither extras location holds it; it is still passed to
        // onOutgoingConnection, which does the matching.
        String token = outgoingToken(request);

        Uri address = request.getAddress();
        // The number is the scheme-specific part of the address, so for sip:1001 it is "1001"; a
        // null address leads to an empty string below.
        String number = address != null ? address.getSchemeSpecificPart() : null;

        Context appContext = getApplicationContext();
        // The outgoing CallDetails has an empty call id, the dialed number, OUTGOING direction and
        // every other field null.
        GartatroConnection connection = new GartatroConnection(
            appContext,
            new CallDetails("", number != null ? number : "", CallDirection.OUTGOING, null, null, null, null, null)
        );
        connection.setDialing();

        boolean accepted = coordinator.onOutgoingConnection(token, connection);
        // On refusal the connection built above is dropped and Telecom gets a failed connection
        // with cause CANCELED instead.
        if (!accepted) {
            Log.i(TAG, "outgoing connection without pending request");
            // No pending outgoing request matches this connection, so refuse it.
            return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.CANCELED)
            );
        }
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(
        PhoneAccountHandle connectionManagerAccount,
        ConnectionRequest request
    ) {
        Log.i(TAG, "outgoing connection refused by Telecom");
        // The token may be null here too; it goes to the coordinator as found.
        CallCoordinator.Companion.install(this).onOutgoingRefused(outgoingToken(request));
    }

    /**
     * Checks the top-level extras first, then the nested EXTRA_OUTGOING_CALL_EXTRAS bundle; the
     * first non-null value wins, and null extras give null.
     */
    private String outgoingToken(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (extras != null) {
            String direct = extras.getString(PhoneAccountRegistrar.EXTRA_OUTGOING_TOKEN);
            if (direct != null) return direct;
        }
        Bundle callExtras = extras != null
            ? extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
            : null;
        return callExtras != null
            ? callExtras.getString(PhoneAccountRegistrar.EXTRA_OUTGOING_TOKEN)
            : null;
    }

    /**
     * Looks in the reverse order from outgoingToken: the nested EXTRA_INCOMING_CALL_EXTRAS bundle
     * first, then the top-level extras, returning null if neither has the id.
     */
    private String incomingCallId(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (extras != null) {
            Bundle incoming = extras.getBundle(
                TelecomManager.EXTRA_INCOMING_CALL_EXTRAS
            );
            if (incoming != null) {
                String value = incoming.getString(PhoneAccountRegistrar.EXTRA_CALL_ID);
                if (value != null) return value;
            }
        }
        return extras != null
            ? extras.getString(PhoneAccountRegistrar.EXTRA_CALL_ID)
            : null;
    }
}
