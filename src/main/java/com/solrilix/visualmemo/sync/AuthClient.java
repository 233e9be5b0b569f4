package com.solrilix.visualmemo.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.api.services.drive.DriveScopes;
import com.solrilix.visualmemo.util.Constants;

/**
 * A class to encapsulate method for authorization using device Google account
 */
public class AuthClient {

    /**
     * Request code that comes back with the sign-in result in the activity's onActivityResult.
     */
    private static int RESULT_SIGN_IN = 101;
    private static AuthClient authClient;
    private GoogleSignInClient googleSignInClient = null;

    private AuthClient(Context context) {
        if (googleSignInClient == null) {
            googleSignInClient = getSignInClient(context);
        }
    }

    /** Factory method for {@code AuthClient} class.
     *
     * @param context context of app
     * @return instance of class
     */
    public static AuthClient getInstance(Context context) {
        // Only the first call's context builds the client. Later calls return the same instance
        // whatever context they pass.
        if (authClient == null) {
            authClient = new AuthClient(context);
        }
        return authClient;
    }

    /**
     * Method for getting Google account
     *
     * @param context context of app
     * @return the user's current signed-in account.
     */
    public GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    /**
     * Asks for the Drive file and app data scopes at sign-in. DriveClient builds its credential on
     * DRIVE_FILE, and DriveService lists the appDataFolder space.
     */
    private GoogleSignInClient getSignInClient(Context context) {
        return GoogleSignIn.getClient(
                context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA),
                        new Scope(DriveScopes.DRIVE_FILE))
                    .build());
    }

    /** Method for Google authorization, starts special activity
     *
     * @param context context of app
     */
    public void signIn(Context context) {
        Log.i(Constants.LOG_TAG, "Try to sign in...");
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // startActivityForResult needs an Activity. With any other context nothing is shown and
        // only an error is logged.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(signInIntent, RESULT_SIGN_IN);
        } else {
            Log.e(Constants.LOG_TAG, "Context should be an instanceof Activity");
        }
    }

    /**
     * Sign out user
     *
     * @param context activity context
     * @param onCompleteListener listener called when sign out completes
     */
    public void logOut(Context context, OnCompleteListener<Void> onCompleteListener) {
        // Without an Activity context or a client, no sign-out happens and neither listener is
        // ever called. The logging listener is tied to the activity. The caller's listener is not.
        if (context instanceof Activity && googleSignInClient != null) {
            googleSignInClient.signOut()
                    .addOnCompleteListener((Activity) context,
                            task -> Log.i(Constants.LOG_TAG, "Signed out"))
                    .addOnCompleteListener(onCompleteListener);
        }
    }

}
