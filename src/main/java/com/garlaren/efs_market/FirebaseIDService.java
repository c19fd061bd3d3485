package com.garlaren.efs_market;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService  extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    /**
     * Called by Firebase when the instance ID token is created or refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }


    /**
     * Stores the token with the signed-in user's id (nothing before sign-in).
     */
    private void sendRegistrationToServer(String token) {
        String id = Globals.GetPref("id", this);
        if (token == null || id.equals(""))
            return;
        try {
            Globals.WRITEDATAW("updatetoken", "insertdata", "id:" + id + ";token:" + token, this);
        } catch (Exception ex) {
        }
    }
    }
