/*
 * Connects the Facebook SDK's shared active Session to native game code. It logs in, loads the
 * current player and then the friend list, posts scores, achievements and stories, opens request
 * and feed dialogs, and deletes pending app requests. Login and data results go back to native
 * code through the three native callbacks. The expected order is: open a session, fetch the player
 * with startGettingMe, report through onLogin, then page through friends. Most network work is
 * posted to the UI thread, and a network reconnect restores the cached session and refreshes the
 * player data.
 */
package com.beldetix.hero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.welratra.NetworkObserver;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for activity results and network changes as soon as it is constructed;
 * destroy() undoes both registrations. State shared between callbacks lives in me, myfriends,
 * delayedRequests and the static active Session.
 */
public class FacebookAdapter extends ActivityListener implements NetworkObserver.NetworkListener
{
    private static final String			LOG_TAG = "FACEBOOK";
    private              SocialUser     me;
    /**
     * Sent as one batch only when the login callback sees OPENED_TOKEN_UPDATED; the list is
     * cleared on every status callback, so queued requests do not survive any other state change.
     */
    private              List<Request>  delayedRequests = new ArrayList<Request>();
    /**
     * Collects friends across all result pages until the last page is reported. It is emptied when
     * a fetch starts and on logout.
     */
    private 		     List<SocialUser> myfriends = new ArrayList<SocialUser>();
    private boolean inChangePermission=false;
    /**
     * Requested at login. The session is opened with openForPublish, so the publish permission is
     * asked for together with the read permissions.
     */
    private static String[] GLOBAL_PERMISSION = new String[] {
            "public_profile",
            "user_friends",
            "email",
            "publish_actions"
    };
    /**
     * Result codes passed to the native callbacks. Elsewhere 0 means success, and LOGIN_ERROR has
     * the same value as the literal -1 used in many places.
     */
    private static final int LOGIN_ERROR = -1;
    private static final int LOGIN_CANCEL = 1;

    /**
     * The field initializers, including askedForPublishPermission = false, run before this body,
     * so the stored preference read here overrides that default. If a cached session opens, the
     * player is fetched right away, which leads to onLogin and the friend fetch. Otherwise any
     * non-open active session is closed and unset, so later null checks treat the user as logged
     * out.
     */
    public FacebookAdapter ()
    {
        BaseMainActivity.addActivityListener(this);
        BaseMainActivity.getInstance().getNetworkObserver().addNetworkListener(this);
        askedForPublishPermission = BaseMainActivity.m_Activity.getPreferences(Context.MODE_PRIVATE).getBoolean(ASKED_FOR_PUBLISH_PERMISSION, false);

        Session session = Session.openActiveSessionFromCache(BaseMainActivity.getInstance());
        if (session != null && session.isOpened()) {
            Log.d(LOG_TAG,  "session is opened ");
            startGettingMe(session, false);
        } else {
            Log.d(LOG_TAG,  "session is not opened "+session);
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().close();
                Session.setActiveSession(null);
            }
        }
    }

    /**
     * Must pair with the constructor's registrations, or the activity and network observer keep
     * references to this adapter.
     */
    public void destroy() {
        BaseMainActivity.removeActivityListener(this);
        BaseMainActivity.getInstance().getNetworkObserver().removeListener(this);
    }

    /**
     * Forwards login activity results to the active session so that the SSO or web login started
     * by openForPublish can finish and fire the status callback. Results are dropped when no
     * session is active.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(LOG_TAG,  "Facebook adapter onResult "+requestCode+" "+resultCode);
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(BaseMainActivity.m_Activity, requestCode, resultCode, data);
    }

    public boolean isLoggedIn()
    {
        boolean isOpened = Session.getActiveSession()!=null && Session.getActiveSession().isOpened();
        Log.d(LOG_TAG,  "Facebook is loggedin: "+isOpened);
        return isOpened;
    }

    public void close()
    {
        if (Session.getActiveSession() != null)
                {
            Session.getActiveSession().close();
        }

    }

    /**
     * Differs from isLoggedIn: a session that is created or still opening, but not closed, counts
     * here as logged in.
     */
    public boolean wasLoggedIn()
    {
        return Session.getActiveSession() != null && !Session.getActiveSession().isClosed();
    }

    /**
     * Builds a fresh session and opens it for publishing only when a token was loaded from cache
     * or login UI is allowed. Otherwise it returns null and leaves the active session unchanged.
     * initLogin always passes true, so that path always opens.
     */
    private static Session openActiveSession(Context context, boolean allowLoginUI, Session.OpenRequest openRequest) {
        Session session = new Session.Builder(context).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);
            return session;
        }
        return null;
    }


    /**
     * Defers to the UI thread, because the SDK login flow starts activities and dialogs.
     */
    public void login() {
        BaseMainActivity.m_Activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initLogin();
            }
        });

    }

    /**
     * Reports login to native code first. On failure it also reports a failed friend fetch, so
     * native code receives a friends result on both branches.
     */
    private void onLogin(int result, SocialUser me) {
        onFacebookLogin(result, me);
        if (result == 0)
            startGettingFriends();
        else
            onFacebookFriends(-1, null);
    }

    /**
     * Does nothing when a session exists and is not closed. A login already opening or open
     * produces no new callback here.
     */
    public void initLogin() {
        Log.d(LOG_TAG,  "initLogin "+Session.getActiveSession()+" "+
                (Session.getActiveSession()==null ? "" : Session.getActiveSession().getState()));
        if ((Session.getActiveSession() == null) || Session.getActiveSession().isClosed()) {
            if (Session.getActiveSession() != null) {
                // Clears the cached token as well as closing the session, so the new session
                // starts from the login UI instead of reloading stale credentials.
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }

            Session.OpenRequest openRequest = new Session.OpenRequest(BaseMainActivity.m_Activity);

            openRequest.setIsLegacy(true);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            // May be called on several state changes. Removing itself after open, cancel or error
            // stops later transitions from reporting login to native code a second time.
            openRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    Log.d(LOG_TAG,  "session state "+state);
                    if (session.isOpened())
                    {
                        session.removeCallback(this);
                        startGettingMe(session, false);
                    }
                    else if (exception != null)
                    {
                        // A cancelled login reports LOGIN_CANCEL (1), and any other exception
                        // reports LOGIN_ERROR (-1). States without an exception that are not open
                        // report nothing.
                        if (exception instanceof FacebookOperationCanceledException)
                        {
                            Log.d(LOG_TAG,  "User canceled login request");
                            session.removeCallback(this);
                            onLogin(LOGIN_CANCEL, null);
                        }
                        else
                        {
                            Log.e(LOG_TAG,  "Error on login", exception);
                            session.removeCallback(this);
                            onLogin(LOGIN_ERROR, null);
                        }
                     }
                    if (state == SessionState.OPENED_TOKEN_UPDATED && delayedRequests.size() > 0)
                    {
                        Log.i(LOG_TAG, "start delayed requests");
                        Request.executeBatchAsync(delayedRequests);
                    }
                    // Runs after every status callback, whether or not the batch above was
                    // executed.
                    delayedRequests.clear();
                    inChangePermission = false;
                }
            });
            openRequest.setPermissions(Arrays.asList(GLOBAL_PERMISSION));

            openActiveSession(BaseMainActivity.m_Activity, true, openRequest);
        }
    }

    /**
     * Requires an active session object: the first check reads its state directly. The list is
     * cleared here and cleared again in the runnable, because the runnable runs later on the UI
     * thread.
     */
    private void startGettingFriends()
    {
        myfriends.clear();
		if (!Session.getActiveSession().isOpened())
        {
            Log.e(LOG_TAG, "fetch friends session is not opend");
            onFacebookFriends(-1, null);
            return;
        }
        
        BaseMainActivity.m_Activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                myfriends.clear();

		        Bundle params = new Bundle();
		        params.putString("fields", "id,first_name,last_name,installed");
		        // Each friend is requested with id, name and install flag. Errors and missing data
		        // report -1. If the session has closed by the time a page arrives, nothing is
		        // reported for that page.
		        Request request = new Request(Session.getActiveSession(), "me/friends", params, null, new Request.Callback()
		        {
		            public void onCompleted(Response response) 
		            {
		            	if (response.getError() == null) 
		            	{
		        			if (response.getRequest().getSession().isOpened())
		        			{
					            GraphMultiResult friendsGraphObject = response.getGraphObjectAs(GraphMultiResult.class);
	                            if (friendsGraphObject == null)
                                {
                                    onFacebookFriends(-1, null);
                                }
                                else
                                {
                                    GraphObjectList<GraphObject> dataFromResponse = friendsGraphObject.getData();
                                    if (dataFromResponse == null) {
                                        onFacebookFriends(-1, null);
                                    }
                                    else {
                                        JSONArray friendsJSON = dataFromResponse.getInnerJSONArray();

                                        try {
                                            for (int i = 0; i < friendsJSON.length(); i++) {
                                                JSONObject friend = friendsJSON.getJSONObject(i);
                                                SocialUser usr = new SocialUser();
                                                // The installed flag is optional, but first_name,
                                                // last_name and id are read with getString. A
                                                // missing one throws JSONException, and the whole
                                                // fetch then reports -1 and returns without the
                                                // friends already collected.
                                                if (friend.has("installed"))
                                                    usr.appUser = friend.getBoolean("installed");

                                                usr.firstName = friend.getString("first_name");
                                                usr.lastName = friend.getString("last_name");
                                                usr.id = friend.getString("id");
                                                // Gender is not among the requested fields, so it is
                                                // set only if the response carries it anyway: 2 for
                                                // male, 1 for female, otherwise left at its default.
                                                if (friend.has("gender")) {
                                                    String gender = friend.getString("gender");
                                                    if (gender != null) {
                                                        if (gender.equals("male"))
                                                            usr.gender = 2;
                                                        else if (gender.equals("female"))
                                                            usr.gender = 1;
                                                    }
                                                }
                                                myfriends.add(usr);
                                            }
                                        } catch (JSONException ex) {
                                            Log.e(LOG_TAG, "decode error", ex);
                                            onFacebookFriends(-1, null);
                                            return;
                                        }
                                        // Keep collecting friends page by page until there is no next page
                                        Request nextFriendsRequest = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                                        if (nextFriendsRequest != null) {
                                            // The next page reuses this same callback, so each
                                            // page appends to myfriends. For example, pages of 25,
                                            // 25 and 10 friends end in one onFacebookFriends(0,
                                            // array of 60).
                                            nextFriendsRequest.setCallback(response.getRequest().getCallback());
                                            nextFriendsRequest.executeAsync();
                                            return;
                                        } else {
                                            SocialUser[] socialUsersFriends = new SocialUser[myfriends.size()];
                                            myfriends.toArray(socialUsersFriends);
                                            Log.i(LOG_TAG, "facebook friends " + socialUsersFriends.length);
                                            onFacebookFriends(0, socialUsersFriends);
                                        }
                                    }
                                }
		        			}
		            	} 
		            	else 
		            	{
		                    onFacebookFriends(-1, null);
		            	}
		            }
		        });

		        request.executeAsync();
            }
        });
        
    }

    /**
     * Null until a player request succeeds, and reset to null by logout.
     */
    public SocialUser getMe()
    {
        return me;
    }

    /**
     * Posts the achievement URL for the current user. The outcome is only logged; native code gets
     * no result.
     */
    public void postAchivement(String achievementURL) {
        final Bundle params = new Bundle();
        params.putString("achievement", achievementURL);
        BaseMainActivity.m_Activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Request request = new Request(Session.getActiveSession(), "me/achievements",
                        params, HttpMethod.POST, new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(LOG_TAG, "Posting Achievement failed: " + error.getErrorMessage());
                        } else {
                            Log.i(LOG_TAG, "Achievement posted successfully");
                        }
                    }
                });
                request.executeAsync();
            }
        });

    }

    /**
     * The score is sent as its decimal string, so 1500 becomes "1500". Success or failure is only
     * logged.
     */
    public void postScore(final int score) {
        final Bundle params = new Bundle();
        params.putString("score", ""+score);
        BaseMainActivity.m_Activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Request request = new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST,
                        new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(LOG_TAG, "Posting Score to Facebook failed: " + error.getErrorMessage());
                        } else {
                            Log.i(LOG_TAG, "Score posted successfully to Facebook");
                        }
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Preference key under which askedForPublishPermission is stored; it is read in the
     * constructor and written by setAskedForPublish.
     */
    private static final String ASKED_FOR_PUBLISH_PERMISSION = "askedForPublishPermission";
    private boolean askedForPublishPermission = false;
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    private boolean hasPublishPermission()
    {
        Session session = Session.getActiveSession();
        // Checks the permissions granted to the current session, not the ones requested at login.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Clearing the token information means the next constructor's openActiveSessionFromCache will
     * not reopen this session. With no active session, me and the friend list are left as they
     * are.
     */
    public void logout()
    {
        if (Session.getActiveSession() != null)
        {
            Log.v(LOG_TAG, "Facebook log out");
            Session.getActiveSession().closeAndClearTokenInformation();
            me = null;
            myfriends.clear();
        }
    }

    /**
     * Implemented on the native side. Results use 0 for success, -1 for error and 1 for cancel.
     */
    public native void onFacebookFriends(int result, SocialUser[] myfriends);
    public native void onFacebookLogin(int result, SocialUser me);
    public native void onRequestsResult(int resuilt);


    /**
     * Request types that startRequest maps to an action_type and object_id; any other type sends a
     * plain request.
     */
    private static final String REQUEST_HELP="help";
    private static final String REQUEST_GIFT="gift";
    private static final String HELP_ID = "YOUR_HELP_OBJECT_ID";
    private static final String GIFT_ID = "YOUR_GIFT_OBJECT_ID";

    /**
     * Message types that sendRequests sends as a feed post to a single friend instead of a request
     * dialog.
     */
    private static final String MESSAGE_PROGRESS_DOWN = "progress_down";
    private static final String MESSAGE_SCORE_DOWN = "score_down";

    /**
     * Holds the link used in a feed post, both as the post link and inside a single "Play now"
     * action. The link is inserted into the JSON text exactly as given.
     */
    private static class OvercomeBundle {
        public final String link;
        public OvercomeBundle(final String link) {
            this.link = link;
        }
        public String getActionString() {
            return "[{\"name\": \"Play now\", \"link\": \""+link+"\"}]";
        }
    }
    /**
     * Used for MESSAGE_PROGRESS_DOWN, while OVERCOME below is used for MESSAGE_SCORE_DOWN.
     */
    private static final OvercomeBundle OVERMOVE = new OvercomeBundle("http://release.gamestudio.example/hero/facebook/wallposts/progress_down");
    private static final OvercomeBundle OVERCOME = new OvercomeBundle("http://release.gamestudio.example/hero/facebook/wallposts/score_down");

    /**
     * Compared against FacebookRequestError.getErrorCode() in handleRequestError; they are not the
     * native result codes.
     */
    private static final int REQUEST_CANCELED = 4201;
    private static final int REQUEST_OAUTH_ERROR = 190;

    /**
     * A minimal GET of "me" with only the id field, used to test whether the current token still
     * works.
     */
    private static void makePingRequest(final Request.Callback onPing) {
        Bundle requestParams = new Bundle();
        requestParams.putString("fields", "id");
        Request pingRequest = new Request(Session.getActiveSession(), "me", requestParams, HttpMethod.GET, onPing);
        pingRequest.executeAsync();
    }

    /**
     * Turns a dialog outcome into one onRequestsResult call. No error gives 0. An error code of
     * 4201 gives cancel. An error code of 190 clears the token and gives -1. Any other error gives
     * -1. A cancel exception is checked with a ping first.
     */
    private void handleRequestError(Bundle values, FacebookException error) {
        Log.d(LOG_TAG, "handleRequestError", error);
        if (values != null) {
            Log.d(LOG_TAG, " WebDialog.OnCompleteListener "+values.keySet().size());
            for (String k : values.keySet()) {
                Log.d(LOG_TAG, k + ": " + values.get(k));
            }
        }
        else {
            Log.d(LOG_TAG, " WebDialog.OnCompleteListener null");
        }
        if (error != null) {
            if (error instanceof FacebookOperationCanceledException) {
                Log.i(LOG_TAG, "User canceled request:");
                // A dialog cancel can also come from an expired token. The ping separates the two
                // cases: an OAuth error 190 clears the token and reports LOGIN_ERROR, and anything
                // else reports LOGIN_CANCEL.
                makePingRequest(new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d(LOG_TAG, "Ping response: " + response);
                        if (response.getError() != null) {
                            Log.i(LOG_TAG, "Ping error " + response.getError().getErrorCode() + " " + response.getError().getSubErrorCode()+" "+response.getError().getErrorType()+"\n"
                                    + Session.getActiveSession());
                            if (response.getError().getErrorCode() == REQUEST_OAUTH_ERROR) {
                                Log.e(LOG_TAG, "Error sending request to friends");
                                Session.getActiveSession().closeAndClearTokenInformation();
                                onRequestsResult(LOGIN_ERROR);
                            }
                            else {
                                onRequestsResult(LOGIN_CANCEL);
                            }
                        }
                        else {
                            onRequestsResult(LOGIN_CANCEL);
                        }
                    }
                });

            } else if (error instanceof FacebookServiceException) {
                FacebookServiceException serviceException = ((FacebookServiceException) error);
                Log.i(LOG_TAG, "FacebookServiceException " + serviceException.getRequestError().getErrorCode() + " " + serviceException.getRequestError().getSubErrorCode());
                if (serviceException.getRequestError().getErrorCode() == REQUEST_CANCELED) // 4201
                {
                    Log.i(LOG_TAG, "User canceled request");
                    onRequestsResult(LOGIN_CANCEL);
                } else if (serviceException.getRequestError().getErrorCode() == REQUEST_OAUTH_ERROR) // 190
                {
                    Log.e(LOG_TAG, "Error sending request to friends", error);
                    // After the token is cleared, isLoggedIn and sendRequests treat the user as
                    // logged out until the next login.
                    Session.getActiveSession().closeAndClearTokenInformation();
                    onRequestsResult(-1);

                } else {
                    Log.e(LOG_TAG, "Error sending request to friends", error);
                    onRequestsResult(-1);
                }
            }
            else {
                Log.e(LOG_TAG, "Error sending request to friends", error);
                onRequestsResult(-1);
            }
        } else {
            Log.i(LOG_TAG, "Request sent successfully");
            onRequestsResult(0);
        }
    }

    /**
     * Opens a feed dialog that posts to one friend's wall, with the message as caption and the
     * bundle's link and action.
     */
    private void postToFriend(final String to, final String message, final OvercomeBundle type) {
        Bundle params = new Bundle();
        params.putString("actions", type.getActionString());

        final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(BaseMainActivity.getInstance(),
                Session.getActiveSession(), params).
                setTo(to).
                setCaption(message).
                setLink(type.link).
                setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A completion with an empty bundle and no error is treated as a cancel.
                        // Non-empty values without an error fall through to handleRequestError and
                        // count as success.
                        if (values != null && error == null && values.keySet().isEmpty()) {
                            Log.d(LOG_TAG, "Request canceled by values.keySet().isEmpty()");
                            onRequestsResult(LOGIN_CANCEL);
                        } else {
                            handleRequestError(values, error);
                        }
                    }
                });
        // The dialog is built and shown on the UI thread. Any throwable there is reported as -1,
        // so native code still receives a result.
        BaseMainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    builder.build().show();
                } catch (Throwable ex) {
                    Log.e(LOG_TAG, "Error sending post to a friend", ex);
                    onRequestsResult(-1);
                }

            }
        });


    }

    /**
     * Recipient ids are joined with commas, so ["11","22","33"] becomes "11,22,33".
     */
    private void startRequest(final String message, final String[] to, final String type) {
        StringBuilder requestTo = new StringBuilder();
        for (String id : to) {
            if (requestTo.length() > 0) {
                requestTo.append(',');
            }
            requestTo.append(id);

        }
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("to", requestTo.toString());
        params.putString("frictionless", "1");
        // "gift" adds action_type send and "help" adds askfor, each with its object id. A null or
        // other type sends a plain request.
        if (type!= null) {
            if (type.equals(REQUEST_GIFT)) {
                params.putString("action_type", "send");
                params.putString("object_id", GIFT_ID);
            }
            else if (type.equals(REQUEST_HELP)) {
                params.putString("action_type", "askfor");
                params.putString("object_id", HELP_ID);
            }
        }
        // This outer catch covers building the dialog on the calling thread, and the inner catch
        // covers showing it on the UI thread. Both report -1.
        try {
            final Session activeSession = Session.getActiveSession();
            Log.d(LOG_TAG,  "Request session: "+activeSession);
            final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(BaseMainActivity.getInstance(),
                    activeSession, params).
                    setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            handleRequestError(values, error);
                        }
                    });
            BaseMainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.build().show();
                    } catch (Throwable ex) {
                        Log.e(LOG_TAG, "Error sending request to friends", ex);
                        onRequestsResult(LOGIN_ERROR);
                    }

                }
            });
        } catch (Throwable ex) {

            Log.e(LOG_TAG, "Error sending request to friends", ex);
            onRequestsResult(-1);
        }
    }

    /**
     * Needs a session that is not closed and at least one recipient, or it reports LOGIN_ERROR at
     * once. Only score_down or progress_down sent to exactly one recipient becomes a feed post.
     * The same types sent to several recipients go through the request dialog.
     */
    public void sendRequests(final String message, final String[] to, final String type) {

        if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed() && to.length != 0) {
            if (type != null && to.length == 1 && (type.equals(MESSAGE_SCORE_DOWN) || type.equals(MESSAGE_PROGRESS_DOWN))) {
                if (type.equals(MESSAGE_SCORE_DOWN)) {
                    Log.d(LOG_TAG, "Post about "+OVERCOME.link);
                    postToFriend(to[0], message, OVERCOME);
                }
                else if (type.equals(MESSAGE_PROGRESS_DOWN)) {
                    Log.d(LOG_TAG, "Post about "+OVERMOVE.link);
                    postToFriend(to[0], message, OVERMOVE);
                }
                else {
                    onRequestsResult(-1);
                }
            }
            else {
                startRequest(message, to, type);
            }
        }
        else {
            onRequestsResult(LOGIN_ERROR);
        }
    }

    /**
     * Only builds the request; the caller executes it. Returns null when the session is closed.
     */
    static Request createDeleteRequestFromId(final String id, final Session session) {
        if (!session.isClosed()) {
            return new Request(session, id, null, HttpMethod.DELETE, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        Log.e(LOG_TAG, "Can't delete message " + id+". "+response.getError());
                    }
                    else {
                        Log.d(LOG_TAG, "Message "+id+" deleted");
                    }
                }
            });
        }
        return null;
    }

    /**
     * Runs in two steps: fetch the user's pending app requests, then delete them all in one batch.
     * The session is checked again in the callback because it may close while the fetch is in
     * flight. An id that cannot be read is logged and skipped.
     */
    private void startDeleteRequest() {
        final Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            Log.d(LOG_TAG, "Start deleteRequests");
            Request fetchSentRequests = new Request(session, "/me/apprequests", null, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    if (!session.isClosed()) {
                        GraphMultiResult friendsGraphObject = response.getGraphObjectAs(GraphMultiResult.class);
                        Log.d(LOG_TAG, "Got apprequest result " + friendsGraphObject);

                        if (friendsGraphObject != null) {
                            GraphObjectList<GraphObject> requests = friendsGraphObject.getData();
                            if (requests != null) {
                                List<Request> deleteBatch = new ArrayList<Request>();

                                for (GraphObject request : requests) {
                                    try {
                                        String id = (String) request.getProperty("id");
                                        Request deleteRequest = createDeleteRequestFromId(id, session);
                                        if (deleteBatch != null) {
                                            deleteBatch.add(deleteRequest);
                                        }
                                    } catch (Throwable ex) {
                                        Log.e(LOG_TAG, "Can't get request id", ex);
                                    }
                                }
                                // When the fetch returns no requests, no batch is sent.
                                if (!deleteBatch.isEmpty()) {
                                    Log.d(LOG_TAG, "Deleting " + deleteBatch.size() + " requests");
                                    Request.executeBatchAsync(deleteBatch);
                                }
                            }
                        }
                    }
                }
            });
            fetchSentRequests.executeAsync();
        }
    }

    /**
     * Starts the SDK requests from the UI thread, as the other entry points here do.
     */
    public void deleteRequests() {
        BaseMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startDeleteRequest();
            }
        });
    }


    /**
     * Passes update=true, so a failed refresh does not report a login failure and keeps the
     * current me. A successful refresh still calls onLogin(0), which reports the login again and
     * fetches friends again.
     */
    public void refreshData() {
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
            startGettingMe(session, true);
        else
            Log.i(LOG_TAG, "Trying to refresh data but session "+session+" is "+
                    (session != null ? session.getState() : "null"));

    }

    /**
     * commit() writes synchronously, so the stored flag is up to date before this returns.
     */
    private void setAskedForPublish(boolean val){
        askedForPublishPermission = val;
        SharedPreferences preferences = MainActivity.m_Activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(ASKED_FOR_PUBLISH_PERMISSION, askedForPublishPermission);
        editor.commit();

    }

    /**
     * A session that already has publish permission resets the stored asked flag to false. The
     * request fetches only id, names and gender, and on success onLogin(0) starts the friend
     * fetch.
     */
    private void startGettingMe(final Session session, final boolean update) {
        Log.d(LOG_TAG,  "startGettingMe "+session);
        if (hasPublishPermission())
        {
            setAskedForPublish(false);
        }
        BaseMainActivity.m_Activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                    	Log.d(LOG_TAG,  "executeMeRequestAsync "+user);
                        if (user != null)
                        {
                			if (response.getRequest().getSession().isOpened())
                			{	                	
		                        me = new SocialUser();
		                        // The current player is always marked as an app user, unlike
		                        // friends, whose flag comes from the response.
		                        me.appUser = true;
		                        try
		                        {
			                        if (user.getInnerJSONObject().has("gender"))
			                        {
			                        	String gender = user.getInnerJSONObject().getString("gender");
			                        	// Gender uses the same mapping as friends: "male" becomes
			                        	// 2 and "female" becomes 1. A JSON error leaves gender at
			                        	// its default and the login still succeeds.
			                        	if ("male".equals(gender))
			                        		me.gender = 2;
			                        	else if ("female".equals(gender))
			                        		me.gender = 1;
			                        }	
		                        }
		                        catch (JSONException e) {
		                            e.printStackTrace();
		                        }

		                        me.firstName = user.getFirstName();
		                        me.lastName = user.getLastName();
		                        me.id = user.getId();

		                        onLogin(0, me);
                			}
                			else
                			{
                			    // During a refresh (update true), failures are silent. A closed
                			    // session leaves me as it was, and a null user does not clear it.
                			    if(!update)
				                    onLogin(-1, null);
                			}
                        }
                        else
                        {
                            if(!update) {
                                me = null;
                                onLogin(-1, null);
                            }
                        }
                            
                    }
                });
                
                // The parameters are set after the callback is attached but before executeAsync,
                // so the request goes out with only these fields.
                Bundle params = new Bundle();
                params.putString("fields", "id,first_name,last_name,gender");
                request.setParameters(params);

                request.executeAsync();
            }
        });
    }

    @Override
    public void  onNetworkConnectionChanged(boolean isConnected)
    {
    	
        // Only reconnection is handled; losing the connection changes nothing here.
        if (isConnected) {
            BaseMainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean restoredSession = restoreSession();
                    if (restoredSession) {
                        refreshData();
                    }
                }
            });
        }
    }

    /**
     * Returns true at once if the active session is open. Otherwise it closes and unsets any stale
     * session, tries the token cache, and returns whether that cached session opened.
     */
    public boolean restoreSession() {
        boolean result = true;
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            if (session != null) {
                session.close();
                Session.setActiveSession(null);
            }
            session = Session.openActiveSessionFromCache(BaseMainActivity.getInstance());
            if (session != null && session.isOpened()) {
                Log.d(LOG_TAG, "session is opened ");
            } else
                result = false;
        }
        return result;
    }

    /**
     * Posts a custom level-complete story with the level name, star count and score. The ref tags
     * its source. Errors are only logged.
     */
    public void postLevelPassedStory(String level, int stars, int score) {
        Bundle params = new Bundle();
        params.putString("level", level);
        params.putInt("stars", stars);
        params.putInt("score", score);
        params.putString("ref", "i_need_a_hero:complete_level");

        BaseMainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
            public void run() {
				try {
					Request request = new Request(Session.getActiveSession(), "me/i_need_a_hero:complete", params, HttpMethod.POST);
					request.setCallback(new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							if (response.getError() == null) {
								Log.d(LOG_TAG, "LevelPassedStory was send successfully");
							} else {
								Log.e(LOG_TAG, "Error sending LevelPassedStory "+response.getError());
							}
						}
					});
					request.executeAsync();
				} catch (Throwable ex)
                {
					Log.e(LOG_TAG, "Error sending LevelPassedStory", ex);
				}
            }
        });
    }
    
    /**
     * The object is sent under a parameter named by objectType, and the ref joins action and type.
     * For example, action "unlock", objectType "level" and object "L5" post to me/unlock with
     * level=L5 and ref=unlock_level. Only failures are logged.
     */
    public void postStory(final String action, final String objectType, final String object) {
        Bundle params = new Bundle();
        params.putString(objectType, object);
        params.putString("ref", action+"_"+objectType);

        BaseMainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
            public void run() {
				try
				{
					Request request = new Request(Session.getActiveSession(), "me/"+action, params, HttpMethod.POST);
					request.setCallback(new Request.Callback() 
					{
						@Override
						public void onCompleted(Response response) 
						{
							if (response.getError() != null) 
							{
								Log.e(LOG_TAG, "Error sending postStory ("+action+" "+objectType+" "+object+") "+response.getError());
							} 
						}
					});
					request.executeAsync();
				}
				catch(Throwable e)
				{
					Log.e(LOG_TAG, "Error sending postStory", e);
				}
            }
        });
    }

    public void postLeaderboard(String message, int score, String[] friends, int[] scores) {
        try {
            Bundle params = new Bundle();
            params.putString("message", message);
            params.putString("ref", "leaderboard");
            params.putInt("score", score);
            final Context c = BaseMainActivity.getInstance();

            Resources r = c.getResources();
            // Looks up the string resource named app_id by name. If that resource does not exist,
            // getString throws, and the outer catch logs the error under the message text.
            int appIdId = r.getIdentifier("app_id", "string", c.getPackageName());
            String appId = r.getString(appIdId);
            params.putString("game", appId);

            StringBuilder scoresBuilder = new StringBuilder();

            scoresBuilder.append("{\n");
            // Builds a JSON-style object that maps each friend id to its score. For example,
            // friends ["a","b"] with scores [10,20] give {"a": 10, "b": 20}, with a newline after
            // each brace and after each comma. scores needs at least as many entries as friends; a
            // shorter array throws and ends in the outer catch.
            for (int i = 0; i < friends.length; i++)
            {
                String fId = friends[i];
                int fscore = scores[i];
                // The builder is longer than the opening "{\n" only after the first entry, so
                // commas go between entries and never before the first one.
                if (scoresBuilder.length() > "{\n".length())
                    scoresBuilder.append(",\n");
                scoresBuilder.append("\""+fId+"\": "+fscore);
            }
            scoresBuilder.append("\n}");

            String scoresString = scoresBuilder.toString();
            Log.d(LOG_TAG, "Friends scores: "+scoresString);

            params.putString("passed_users", scoresString);
            final Bundle paramsToSend = params;
            BaseMainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The session is checked when the runnable runs, not when it was queued. If
                    // there is none by then, the post is skipped without any log.
                    if (Session.getActiveSession() != null) {
                        try {
                            Request sendScoreRequest = new Request(
                                    Session.getActiveSession(), "/me/games.passes", paramsToSend,
                                    HttpMethod.POST, new Request.Callback() {

                                @Override
                                public void onCompleted(Response response) {
                                    Log.d(LOG_TAG, "Posting leaderboard: " + response.toString());
                                    if (response.getError() != null) {
                                        Log.e(LOG_TAG, response.getError().toString());
                                    }
                                }

                            });
                            sendScoreRequest.executeAsync();
                        }
                        catch (Throwable ex)
                        {
                            Log.e(LOG_TAG, "", ex);
                        };

                    }
                }

            });
        } catch (Throwable ex) {
            Log.e(LOG_TAG, message, ex);
        }
    }
}
