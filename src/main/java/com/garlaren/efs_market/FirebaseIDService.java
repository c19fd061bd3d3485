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


    private void sendRegistrationToServer(String token) {
    }
    }
