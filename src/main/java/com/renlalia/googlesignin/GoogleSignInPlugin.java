/*
 * Bridges a Unity game to Google Sign-In, the People API and the Google+ share dialog, replying to
 * Unity with JSON strings of the form {"result":1|0,...} sent through
 * UnityPlayer.UnitySendMessage. InitGoogle stores the receiving object's name, and each later call
 * stores the name of the function that gets its reply. Login opens GoogleSignInActivity, and
 * OnLoginFinished keeps the client and account that Logout, GetFriendList and FriendsSharePost
 * then use. GetFriendList fetches contacts on a background task and fills mPersons, which
 * FriendsSharePost reads to turn friend ids into share recipients. The share dialog's outcome
 * returns through the activity-result callback registered in the constructor.
 */
package com.renlalia.googlesignin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.People;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Photo;
import com.renlalia.main.CallbackEvent;
import com.renlalia.main.CallbackEventManager;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInPlugin {
    public static final String TAG = "Google+";
    /**
     * Values of the "result" field in every JSON reply sent to Unity.
     */
    private static final int SUCCESS = 1;
    private static final int FAIL = 0;

    /**
     * Request code for the share dialog; handleActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_CODE_RECIPIENTS_POST = 2000;

    /**
     * Created eagerly, so the constructor, and with it the callback registration, runs once when
     * the class is first used.
     */
    private static GoogleSignInPlugin mInstance = new GoogleSignInPlugin();
    public Scope CONTANCTS_READONLY = new Scope("https://www.googleapis.com/auth/contacts.readonly");

    private String mClientName;
    private GoogleApiClient mGoogleClient = null;
    private GoogleSignInAccount mSignInAccount = null;
    /**
     * True from Login until OnLoginFinished, so repeated Login calls during one sign-in are
     * ignored.
     */
    private boolean mSignInClicked = false;

    private People mPeopleService = null;
    private Person mCurrentPerson = null;
    /**
     * Share recipients keyed by the profile source id sent to Unity in the friend list; rebuilt by
     * PeoplesAsync.onPostExecute and read by FriendsSharePost.
     */
    private HashMap<String, Person> mPersons = new HashMap<String, Person>();

    /**
     * Name of the Unity object that receives every reply; the fields below hold the function each
     * kind of reply is sent to.
     */
    String mSendObject;
    String mLoginResultFunction;
    String mLogoutResultFunction;
    String mFriendsResultFunction;
    String mShareResultFunction;

    /**
     * Static so that GetFriendList can tell whether a fetch is already pending or running.
     */
    public static PeoplesAsync peoplesAsync;
    private boolean mDebug = false;

    public static GoogleSignInPlugin Instance() {
        return mInstance;
    }

    /**
     * Registers lifecycle hooks with the shared CallbackEventManager; only the activity-result
     * hook does anything.
     */
    GoogleSignInPlugin() {
        CallbackEventManager.Instance().register(new CallbackEvent() {
            @Override
            public void onResume() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Routes through Instance(), which is this same singleton.
                GoogleSignInPlugin.Instance().handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            }
        });
    }

    /**
     * Returns true when the result belonged to the share dialog and was answered, false for any
     * other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "-> GoogleSignInPlugin::handleActivityResult()");

        if (requestCode == REQUEST_CODE_RECIPIENTS_POST) {

            try {
                JSONObject json = new JSONObject();
                // RESULT_OK maps to 1; cancel or any other code maps to 0.
                if (resultCode == Activity.RESULT_OK) {
                    json.put("result", SUCCESS);
                } else {
                    json.put("result", FAIL);
                }

                UnityPlayer.UnitySendMessage(mSendObject, mShareResultFunction, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * The replies of every other method are addressed to the object stored here, and mClientName
     * becomes the People API application name.
     */
    public void InitGoogle(String clientName, boolean debug, String sendObject) {
        mDebug = debug;
        if(mDebug)
            Log.i(TAG, "-> GoogleSignInPlugin::InitGoogle()");
        mSendObject = sendObject;
        mClientName = clientName;
    }

    public void Login(String functionName) {
        Log.i(TAG, "-> GoogleSignInPlugin::Login()");
        // While a sign-in is in flight, the new function name is also dropped, so the reply goes
        // to the first caller's function.
        if (!mSignInClicked) {
            mLoginResultFunction = functionName;
            mSignInClicked = true;

            final Activity activity = UnityPlayer.currentActivity;
            // Starting the sign-in activity is posted to the UI thread of Unity's current
            // activity.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity, GoogleSignInActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Called with the sign-in outcome. It clears mSignInClicked first so Login works again. A null
     * or unsuccessful result leaves the stored client and account unchanged, and the reply is
     * built from mSignInAccount rather than from signInResult.
     */
    public void OnLoginFinished(GoogleApiClient googleClient,
                                GoogleSignInResult signInResult) {
        mSignInClicked = false;
        try {
            if (signInResult != null && signInResult.isSuccess()) {
                mGoogleClient = googleClient;
                mSignInAccount = signInResult.getSignInAccount();
                // mCurrentPerson is later passed as the sender to setRecipients in
                // FriendsSharePost.
                mCurrentPerson = PlusShare.createPerson(mSignInAccount.getId(), mSignInAccount.getDisplayName());
            }

            JSONObject json = new JSONObject();
            if (mSignInAccount == null) {
                json.put("result", FAIL);
                json.put("code", 0);
                json.put("msg", "Signin Error!");
            } else {
                json.put("result", SUCCESS);
                json.put("id", mSignInAccount.getId());
                json.put("displayName", mSignInAccount.getDisplayName());
                // org.json's put removes the key when the value is null, so a missing photo URL or
                // email leaves "url" or "email" out of the reply.
                json.put("url", mSignInAccount.getPhotoUrl());
                json.put("email", mSignInAccount.getEmail());
            }

            UnityPlayer.UnitySendMessage(mSendObject, mLoginResultFunction, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void Logout(String functionName) {
        if(mDebug)
            Log.i(TAG, "-> GoogleSignInPlugin::Logout()");
        mLogoutResultFunction = functionName;

        // mGoogleClient is set only by a successful login; without one there is nothing to sign
        // out. Sign-out runs once the client is connected, and Unity always gets result 1
        // whatever the sign-out status.
        if (mGoogleClient == null) {
            OnLogoutFinished();
            return;
        }
        // GoogleApiClient calls onConnected right away for a callback registered on an already
        // connected client, so this order still works on a second Logout.
        mGoogleClient.connect();
        mGoogleClient.registerConnectionCallbacks(
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Each Logout registers its own callback, which is done after one sign-out.
                        mGoogleClient.unregisterConnectionCallbacks(this);
                        // Sign out once the client is connected
                        if (mGoogleClient.isConnected()) {
                            Auth.GoogleSignInApi.signOut(mGoogleClient).setResultCallback(
                                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                                        @Override
                                        public void onResult(com.google.android.gms.common.api.Status status) {
                                            OnLogoutFinished();
                                        }
                                    });
                        }
                    }

                    // No reply is sent when the connection is suspended.
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                });
    }

    /**
     * Keeps mGoogleClient and mPersons, so a later Logout reconnects the same client and
     * FriendsSharePost can still resolve ids fetched before the logout.
     */
    public void OnLogoutFinished() {
        mSignInAccount = null;
        mPeopleService = null;
        mCurrentPerson = null;

        try {
            JSONObject json = new JSONObject();
            json.put("result", SUCCESS);
            UnityPlayer.UnitySendMessage(mSendObject, mLogoutResultFunction, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the client's connection state, not whether mSignInAccount is set; false before any
     * successful login.
     */
    public boolean IsAuthenticated() {
        if (mGoogleClient == null)
            return false;

        return mGoogleClient.isConnected();
    }

    /**
     * Expects message as JSON such as {"friends":["id1","id2"],"text":"...","url":"..."}; the
     * dialog's outcome is sent to functionName by handleActivityResult.
     */
    public void FriendsSharePost(String functionName, String message) {
        if(mDebug)
            Log.i(TAG, "-> GoogleSignInPlugin::FriendsSharePost()");
        mShareResultFunction = functionName;

        ArrayList<Person> personList = new ArrayList<>();
        String text = "";
        String url = "";

        try {
            JSONObject json = new JSONObject(message);
            if (!json.isNull("friends")) {
                JSONArray array = json.getJSONArray("friends");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Ids not fetched by GetFriendList are skipped: with friends ["a","b"] and
                        // only "a" in mPersons, the post has one recipient.
                        Person person = mPersons.get(array.getString(i));
                        if (person != null) {
                            personList.add(person);
                        }
                    }
                }
            }

            // If "text" or "url" is missing, getString throws, the exception is caught, and both
            // keep "" while recipients already gathered are still used.
            text = json.getString("text");
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Intent intent = new PlusShare.Builder(UnityPlayer.currentActivity)
                .setType("text/plain")
                .setText(text)
                .setRecipients(mCurrentPerson, personList)
                .setContentUrl(Uri.parse(url))
                .getIntent();

        // Started for result with the share request code so the outcome comes back through the
        // registered callback.
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CODE_RECIPIENTS_POST);
    }

    /**
     * Requires mSignInAccount, whose email selects the credential account. Called from the
     * background task before the first People request.
     */
    public void SetupPeople() {
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The credential requests a token covering all of these scopes for the signed-in email.
        List<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/plus.login");
        scopes.add("https://www.googleapis.com/auth/contacts.readonly");
        scopes.add("https://www.googleapis.com/auth/user.emails.read");
        scopes.add("https://www.googleapis.com/auth/user.phonenumbers.read");
        scopes.add("https://www.googleapis.com/auth/userinfo.profile");

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(UnityPlayer.currentActivity, scopes);
        credential.setSelectedAccountName(mSignInAccount.getEmail());

        mPeopleService = new People.Builder(transport, jsonFactory, credential)
                .setApplicationName(mClientName)
                .build();
    }

    public void GetFriendList(String functionName) {
        if(mDebug)
            Log.i(TAG, "-> GoogleSignInPlugin::GetFriendList()");
        mFriendsResultFunction = functionName;

        // An AsyncTask runs only once, so a new task replaces one that has finished.
        if (peoplesAsync == null || peoplesAsync.getStatus() == AsyncTask.Status.FINISHED)
            peoplesAsync = new PeoplesAsync();

        // A task that is still running is left alone, but mFriendsResultFunction was already
        // updated, so its reply goes to the newest function name.
        if (peoplesAsync != null) {
            if (peoplesAsync.getStatus() == AsyncTask.Status.PENDING)
                peoplesAsync.execute();
        }
    }

    /**
     * Fetches contacts on a worker thread and hands them to onPostExecute on the UI thread, which
     * builds the Unity reply.
     */
    class PeoplesAsync extends AsyncTask<Void, Void, List<com.google.api.services.people.v1.model.Person>> {
        PeoplesAsync() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<com.google.api.services.people.v1.model.Person> doInBackground(Void... params) {
            List<com.google.api.services.people.v1.model.Person> connections = new ArrayList<>();

            try {
                // Not signed in, before a login or after Logout: the empty list replies failure.
                if (mSignInAccount == null)
                    return connections;
                if (mPeopleService == null)
                    SetupPeople();
                // Logout drops mPeopleService on the UI thread, so the pages are fetched through
                // this reference.
                People service = mPeopleService;

                // An empty token asks for the first page; the loop ends when the next-page token
                // is null or empty.
                String token = "";
                do {
                    ListConnectionsResponse response = service.people().connections().list("people/me")
                            .setRequestMaskIncludeField("person.names,person.emailAddresses,person.phoneNumbers,person.photos")
                            .setPageToken(token)
                            .execute();

                    token = response.getNextPageToken();

                    List<com.google.api.services.people.v1.model.Person> list = response.getConnections();
                    if (list != null) {
                        for (com.google.api.services.people.v1.model.Person person : list) {
                            // A contact is kept only if one of its names has source type PROFILE;
                            // the break adds it once even with several such names.
                            if (!person.isEmpty()) {
                                List<Name> nameList = person.getNames();
                                if (nameList != null && !nameList.isEmpty()) {
                                    for (Name name : nameList) {
                                        if (name != null) {
                                            if (mDebug)
                                                Log.i(TAG, String.format("%s : %s", name.getDisplayName(), name.getMetadata().getSource().getType()));
                                            if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                                if (mDebug)
                                                    Log.i(TAG, String.format("Add : %s", name.getDisplayName()));
                                                connections.add(person);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (token != null && !token.isEmpty());
            } catch (IOException e) {
                // An IOException ends paging; contacts collected from earlier pages are still
                // returned and reported.
                e.printStackTrace();
            }

            return connections;
        }

        @Override
        protected void onPostExecute(List<com.google.api.services.people.v1.model.Person> list) {
            super.onPostExecute(list);

            // An empty list covers no sign-in, an I/O failure before any page was read, and no
            // contacts with a PROFILE name; all get the "persons data null!" failure reply.
            if (list != null && !list.isEmpty()) {
                try {
                    // mPersons is cleared only when there is something to replace it with, so a
                    // failed fetch keeps the previous recipients.
                    mPersons.clear();

                    JSONObject main = new JSONObject();
                    main.put("result", SUCCESS);

                    JSONArray array = new JSONArray();
                    for (com.google.api.services.people.v1.model.Person person : list) {
                        String id = "";
                        String displayName = "";

                        List<Name> nameList = person.getNames();
                        if (nameList != null && !nameList.isEmpty()) {
                            for (Name name : nameList) {
                                // Takes the display name and source id of the first PROFILE name,
                                // the same test used to keep the contact.
                                if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                    displayName = name.getDisplayName();
                                    id = name.getMetadata().getSource().getId();
                                    break;
                                }
                            }
                        }

                        // Contacts whose id has fewer than two characters are left out of both the
                        // reply and mPersons.
                        if (!id.isEmpty() && id.length() > 1) {
                            JSONObject json = new JSONObject();
                            json.put("id", id);
                            json.put("displayName", displayName);
                            String url = "";
                            List<Photo> photoList = person.getPhotos();
                            if (photoList != null && !photoList.isEmpty()) {
                                for (Photo photo : photoList) {
                                    // The first PROFILE-sourced photo supplies the URL; with none,
                                    // "url" is sent as "".
                                    if (photo.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
                                        url = photo.getUrl();
                                        break;
                                    }
                                }
                            }
                            json.put("url", url);

                            array.put(json);

                            // Keyed by the same id placed in the reply, which is what Unity sends
                            // back in "friends" for FriendsSharePost.
                            mPersons.put(id, PlusShare.createPerson(id, displayName));
                        }
                    }

                    main.put("friends", array);

                    UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, main.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failure while building the list is reported to Unity with the same failure
                    // reply as an empty list.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("result", FAIL);
                        json.put("code", 0);
                        json.put("msg", "persons data null!");
                        UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
                    } catch (JSONException e1) {
                    }
                }
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("result", FAIL);
                    json.put("code", 0);
                    json.put("msg", "persons data null!");
                    UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
