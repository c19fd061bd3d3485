/*
 * Sends the refreshed Firebase instance ID token, together with the signed-in user's id read from
 * preferences, to the web service.
 */
package com.garlaren.efs_market;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService  extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken, this);
    }


    /**
     * Stores the token with the signed-in user's id (nothing before sign-in).
     */
    static void sendRegistrationToServer(String token, Context ctx) {
        String id = Globals.GetPref("id", ctx);
        // For example, id 17 and token abc send id:17;token:abc to updatetoken. Failures are
        // swallowed, so nothing retries here.
        if (token == null || id.equals(""))
            return;
        try {
            Globals.WRITEDATAW("updatetoken", "insertdata", "id:" + id + ";token:" + token, ctx);
        } catch (Exception ex) {
        }
    }
    }
