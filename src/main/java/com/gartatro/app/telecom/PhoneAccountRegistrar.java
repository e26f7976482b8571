package com.gartatro.app.telecom;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.gartatro.app.sip.CallDetails;

import java.util.Arrays;

/**
 * Registers the app's self-managed phone account with the system
 * {@link TelecomManager} and hands incoming and outgoing calls to it.
 */
public final class PhoneAccountRegistrar {

    /** Id of the app's single phone account. */
    private static final String ACCOUNT_ID = "gartatro";

    /** Extra carrying the pending outgoing call's token on an outgoing call request. */
    public static final String EXTRA_OUTGOING_TOKEN = "com.gartatro.app.OUTGOING_TOKEN";

    /** Call id on an incoming call request; it rides inside the incoming call extras bundle. */
    public static final String EXTRA_CALL_ID = "com.gartatro.app.CALL_ID";

    private static final String TAG = "BrightwaveCall";

    /**
     * Only instance; the constructor is private, so every caller shares this object.
     */
    public static final PhoneAccountRegistrar INSTANCE = new PhoneAccountRegistrar();

    private PhoneAccountRegistrar() {
    }

    private TelecomManager telecom(Context context) {
        return context.getSystemService(TelecomManager.class);
    }

    /** The handle the app's connection service answers calls for. */
    public PhoneAccountHandle handle(Context context) {
        // A new handle is built on each call, but handles with the same component and id compare
        // equal, so Telecom treats them as one account.
        return new PhoneAccountHandle(
            new ComponentName(context, GartatroConnectionService.class),
            ACCOUNT_ID
        );
    }

    /**
     * Register the account with Telecom as a self-managed account.
     * Returns false when the registration fails.
     */
    public boolean register(Context context) {
        try {
            // Self-managed means the app draws its own call UI; the account accepts both sip and
            // tel addresses.
            PhoneAccount account = PhoneAccount.builder(handle(context), "Brightwave")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setSupportedUriSchemes(Arrays.asList("sip", "tel"))
                .build();
            // Registering an existing handle again updates it, so calling this before every call
            // does not create duplicate accounts.
            telecom(context).registerPhoneAccount(account);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "registerPhoneAccount failed", e);
            return false;
        }
    }

    /** Whether Telecom currently permits an outgoing call on this account; true if the check fails. */
    public boolean outgoingPermitted(Context context) {
        try {
            return telecom(context).isOutgoingCallPermitted(handle(context));
        } catch (Exception e) {
            // A failed check lets the call go ahead rather than block it.
            return true;
        }
    }

    /** Whether Telecom currently permits an incoming call on this account; true if the check fails. */
    public boolean incomingPermitted(Context context) {
        try {
            return telecom(context).isIncomingCallPermitted(handle(context));
        } catch (Exception e) {
            // A failed check lets the call go ahead rather than block it.
            return true;
        }
    }

    /**
     * Ask Telecom to place an outbound call. The token rides along so the
     * service getting the request knows which pending call it is for. Returns
     * false when the request could not be made.
     */
    @SuppressLint("MissingPermission")
    public boolean placeOutgoing(Context context, String number, String token) {
        try {
            // The result is ignored; the call is still placed if registration fails.
            register(context);
            Bundle extras = new Bundle();
            extras.putParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                INSTANCE.handle(context)
            );
            // The token sits in the nested outgoing-call bundle, where the service looks after the
            // top level.
            Bundle callExtras = new Bundle();
            callExtras.putString(EXTRA_OUTGOING_TOKEN, token);
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);

            // Every number is sent as a sip URI, even one meant for tel; the service reads back
            // only the scheme-specific part.
            telecom(context).placeCall(Uri.fromParts("sip", number, null), extras);
            return true;
        } catch (Exception e) {
            // Only the exception class name is logged, not its message or stack.
            Log.w(TAG, "placeCall failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Report an incoming call to Telecom. Returns false when Telecom does not
     * accept it.
     */
    public boolean addIncoming(Context context, CallDetails call) {
        // These two lookups sit outside the try, so an exception here propagates instead of
        // returning false.
        TelecomManager telecom = telecom(context);
        PhoneAccountHandle account = handle(context);
        try {
            register(context);

            Bundle extras = new Bundle();
            extras.putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts("sip", call.getRemoteNumber(), null)
            );
            Bundle callExtras = new Bundle();
            // The call id goes in the nested incoming bundle; the service checks there before the
            // top level.
            callExtras.putString(EXTRA_CALL_ID, call.getCallId());
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);

            telecom.addNewIncomingCall(account, extras);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "addNewIncomingCall failed", e);
            return false;
        }
    }
}
