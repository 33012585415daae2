/*
 * Runs GoogleSignInPlugin inside a Robolectric MainActivity and reads its replies from standard
 * output, where each reply prints as "UnitySendMessage Google." followed by the function name and
 * its JSON. The test fakes the result that Login's GoogleSignInActivity receives. Friend lists
 * come from the People API on a background task, while sharing and logout go through activity
 * results and a test GoogleApiClient.
 */
package com.renlalia.googlesignin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.*;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.plus.PlusShare;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.*;
import com.google.api.services.people.v1.People;
import com.google.api.services.people.v1.model.*;
import com.renlalia.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
    private static final String LOGIN_FAIL = "OnLogin: {\"result\":0,\"code\":0,\"msg\":\"Signin Error!\"}";

    private final GoogleSignInPlugin plugin = GoogleSignInPlugin.Instance();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The account that every faked sign-in returns: id 42, display name Player One and photo
     * p.png, which the login reply echoes.
     */
    private final GoogleSignInAccount account = GoogleSignInAccount.zaa("42", null, "p@example.com",
            "Player One", "Player", "One", Uri.parse("p.png"), 0L, "42", new HashSet<Scope>());
    private PrintStream stdout;
    private MainActivity game;

    @Before
    public void setUp() {
        stdout = System.out;
        // Replies are captured by swapping System.out; tearDown puts the original stream back.
        System.setOut(new PrintStream(out, true));
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin is a singleton shared by all tests, so each test starts with InitGoogle, then
        // OnLogoutFinished to drop any signed-in state, then sent() to discard the output those
        // produced.
        plugin.InitGoogle("hon_un", false, "Google");
        plugin.OnLogoutFinished();
        sent();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /** What reached the game's "Google" object since the last call. */
    private String sent() {
        String text = out.toString().trim().replace("UnitySendMessage Google.", "");
        out.reset();
        return text;
    }

    /** Answers Google's sign-in screen in the GoogleSignInActivity that Login opened. */
    private void answerSignIn(int resultCode, Intent data) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GoogleSignInActivity.class.getName(), intent.getComponent().getClassName());
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class, intent).setup().get();
        // During setup the activity started the sign-in intent; feeding the chosen result back to
        // it must make it finish.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRepliesWithTheSignedInAccount() {
        plugin.Login("OnLogin");
        // A RESULT_OK intent carrying the account under googleSignInAccount yields result 1 with
        // the id, name, photo url and email.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals("OnLogin: {\"result\":1,\"id\":\"42\",\"displayName\":\"Player One\","
                + "\"url\":\"p.png\",\"email\":\"p@example.com\"}", sent());
    }

    @Test
    public void canceledOrFailedSignInFails_repeatedLoginOpensOneScreen() {
        plugin.Login("OnLogin");
        // A second Login while one is pending starts no second screen; after the first is
        // answered, no further start is queued.
        plugin.Login("OnLogin");
        answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(LOGIN_FAIL, sent());

        plugin.Login("OnLogin");
        // A cancel with no data gives the same failure reply as a cancel that carries a status.
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertEquals(LOGIN_FAIL, sent());
    }

    @Test
    public void friendsFailSignedOutOrWithoutTokenService_shareResultsReachGame() throws Exception {
        shadowOf(AccountManager.get(game)).addAccount(new Account("p@example.com", "com.google"));
        for (boolean signedIn : new boolean[] {false, true}) {
            // The friend list fails with persons data null! both signed out and signed in with
            // only a shadow device account. peoplesAsync is the static task that GetFriendList
            // starts, so get() waits for it, and idling the main looper then delivers the reply.
            if (signedIn) plugin.OnLoginFinished(null, new GoogleSignInResult(account, Status.RESULT_SUCCESS));
            sent();
            plugin.GetFriendList("OnFriends");
            GoogleSignInPlugin.peoplesAsync.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("OnFriends: {\"result\":0,\"code\":0,\"msg\":\"persons data null!\"}", sent());
        }

        // FriendsSharePost starts a share activity; RESULT_OK replies result 1 and any other code
        // replies result 0.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            plugin.FriendsSharePost("OnShare", "{\"friends\":[],\"text\":\"t\",\"url\":\"u\"}");
            Intent share = shadowOf(game).getNextStartedActivity();
            shadowOf(game).receiveResult(share, resultCode, null);
            assertEquals("OnShare: {\"result\":" + (resultCode == Activity.RESULT_OK ? 1 : 0) + "}", sent());
        }
        // An unknown request code is not the plugin's, so it returns false and sends nothing.
        assertFalse(plugin.handleActivityResult(1999, Activity.RESULT_OK, null));
        assertEquals("", sent());
    }

    /**
     * Builds the metadata that names where a name or photo came from: a source type such as
     * PROFILE or CONTACT, and an id.
     */
    private static FieldMetadata source(String type, String id) {
        return new FieldMetadata().setSource(new Source().setType(type).setId(id));
    }

    private static Person person(Name... names) {
        return new Person().setNames(Arrays.asList(names));
    }

    private static Name name(String type, String id, String name) {
        return new Name().setDisplayName(name).setMetadata(source(type, id));
    }

    @Test
    public void friendsReplyKeepsProfileNamesWithLongIds_recipientsFollowIt() {
        // Ann has both a contact name and a profile name; only the PROFILE entry counts, and her
        // photo is the one whose source matches it, a.png rather than c.png.
        Person ann = person(name("CONTACT", "c5", "Ann C"), name("PROFILE", "101", "Ann"))
                .setPhotos(Arrays.asList(new Photo().setUrl("c.png").setMetadata(source("CONTACT", "c5")),
                        new Photo().setUrl("a.png").setMetadata(source("PROFILE", "101"))));
        // Calls onPostExecute directly on the main thread with prepared people; it replies to the
        // function set here.
        plugin.mFriendsResultFunction = "OnFriends";
        // Short is dropped for its short profile id 7, Contact is dropped because it has only a
        // CONTACT name, and Bo has no photo, so Bo's url is empty.
        plugin.new PeoplesAsync().onPostExecute(Arrays.asList(ann, person(name("PROFILE", "7", "Short")),
                person(name("CONTACT", "303", "Contact")), person(name("PROFILE", "404", "Bo"))));
        assertEquals("OnFriends: {\"result\":1,\"friends\":[{\"id\":\"101\",\"displayName\":\"Ann\",\"url\":\"a.png\"},"
                + "{\"id\":\"404\",\"displayName\":\"Bo\",\"url\":\"\"}]}", sent());

        // Share recipients keep only ids from the last friends reply, so of 101, 7 and 303 only
        // 101 remains.
        plugin.FriendsSharePost("OnShare", "{\"friends\":[\"101\",\"7\",\"303\"],\"text\":\"t\",\"url\":\"u\"}");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Arrays.asList("101"), share.getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
    }

    @Test
    public void logoutWhileFriendPagesAreFetchedKeepsTheFetchGoing() throws Exception {
        plugin.OnLoginFinished(null, new GoogleSignInResult(account, Status.RESULT_SUCCESS));
        plugin.mLogoutResultFunction = "OnLogout";
        String[] pages = {"{\"nextPageToken\":\"2\"}", "{\"connections\":[{\"names\":[{\"displayName\":\"Ann\","
                + "\"metadata\":{\"source\":{\"type\":\"PROFILE\",\"id\":\"101\"}}}]}]}"};
        int[] page = {0};
        // mPeopleService is private, so reflection swaps in a People client built on a mock
        // transport that serves the pages in order.
        Field service = GoogleSignInPlugin.class.getDeclaredField("mPeopleService");
        service.setAccessible(true);
        service.set(plugin, new People.Builder(new MockHttpTransport() {
            @Override public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest() {
                    @Override public LowLevelHttpResponse execute() {
                        // Every request logs out mid-fetch, yet the task still follows
                        // nextPageToken from the first page, which has no connections, to the page
                        // that holds Ann.
                        plugin.OnLogoutFinished();
                        return new MockLowLevelHttpResponse().setContentType("application/json").setContent(pages[page[0]++]);
                    }
                };
            }
        }, JacksonFactory.getDefaultInstance(), null).build());
        plugin.GetFriendList("OnFriends");
        GoogleSignInPlugin.peoplesAsync.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Uses endsWith because the logouts send their own OnLogout replies before the friend
        // list.
        assertTrue(sent().endsWith("OnFriends: {\"result\":1,\"friends\":[{\"id\":\"101\",\"displayName\":\"Ann\",\"url\":\"\"}]}"));
    }

    @Test
    public void logoutRepliesOnceItsClientConnects() {
        // With a client that is not yet connected, Logout waits for connect; nothing is sent until
        // the posted connect runs on the main looper.
        plugin.OnLoginFinished(new ConnectingClient(), new GoogleSignInResult(account, Status.RESULT_SUCCESS));
        sent();
        plugin.Logout("OnLogout");
        assertEquals("", sent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnLogout: {\"result\":1}", sent());
        assertTrue(plugin.IsAuthenticated());

        plugin.OnLoginFinished(null, new GoogleSignInResult(account, Status.RESULT_SUCCESS));
        plugin.Logout("OnLogout");
        // With a null client, Logout replies at once; endsWith allows for earlier output in front
        // of the reply.
        assertTrue(sent().endsWith("OnLogout: {\"result\":1}"));
    }

    /** The test's own client in place of Play services: connects when asked and signs out. */
    class ConnectingClient extends GoogleApiClient {
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        boolean connected;

        @Override public void connect() {
            // connect only posts its work, so the connection and the onConnected callbacks happen
            // when the test idles the main looper, after Logout has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            });
        }

        @Override
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            ((BasePendingResult) call).setResult(Status.RESULT_SUCCESS);
            return call;
        }

        @Override public void registerConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); }
        @Override public boolean isConnected() { return connected; }
        @Override public Context getContext() { return game; }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        /**
         * The remaining overrides return null or false, or do nothing; the tests rely only on the
         * members above.
         */
        public ConnectionResult blockingConnect() { return null; }
        public ConnectionResult blockingConnect(long t, TimeUnit u) { return null; }
        public ConnectionResult getConnectionResult(Api<?> a) { return null; }
        public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        public void dump(String p, FileDescriptor f, PrintWriter w, String[] a) {}
        public void disconnect() {}
        public void reconnect() {}
        public void registerConnectionFailedListener(OnConnectionFailedListener l) {}
        public void stopAutoManage(FragmentActivity a) {}
        public void unregisterConnectionCallbacks(ConnectionCallbacks c) {}
        public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {}
        public boolean hasConnectedApi(Api<?> a) { return false; }
        public boolean isConnecting() { return false; }
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return false; }
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
    }
}
