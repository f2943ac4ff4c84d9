/*
 * Connects the game's native code to a Facebook SDK session and reports every outcome through the
 * three native callbacks at the end, using 0 for success, 1 for a user cancel and -1 for any
 * failure. Login runs as a chain: the session opens (restored from the token cache or through
 * initLogin), startGettingMe fetches the player's own profile, onLogin reports it, and
 * startGettingFriends then fetches friends page by page. Other public methods post scores,
 * achievements, stories and leaderboards, open request or feed dialogs addressed to friends, and
 * delete pending app requests. Most network work is posted to the UI thread through
 * MainActivity.runOnUiThread, and results arrive later in SDK callbacks. The chain shares the
 * fields me, myfriends and delayedRequests, and askedForPublishPermission is mirrored in the
 * activity's private preferences.
 */
package com.lorrario.hero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lorrario.NetworkObserver;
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
 * Registers itself as an activity listener so login results can be forwarded to the SDK, and as a
 * network listener so the session is restored when connectivity returns.
 */
public class FacebookAdapter extends ActivityListener implements NetworkObserver.NetworkListener{

	// To be able to have write access for friend-to-friend posts
	private static final String ASKED_FOR_PUBLISH_PERMISSION = "askedForPublishPermission";
	
	// List of permission
	private static String[] GLOBAL_PERMISSION = { 
		"public_profile",
		"user_friends",
		"email",
		"publish_actions"
	};
	
	//Defines the permissions which are needed to do push writes.
	private static final List<String> PUBLISH_PERMISSIONS = 
				   Arrays.asList("publish_actions");
	// Request types
	private static final String REQUEST_GIFT = "gift";
	/**
	 * Matched in startRequest to pick the request's action_type and object_id; any other type
	 * sends a plain request without them.
	 */
	private static final String REQUEST_HELP = "help";
	
	// For the crossfriend posts
	private static final String MESSAGE_SCORE_DOWN = "score_down";
	/**
	 * With exactly one recipient, these two types make sendRequests open a feed dialog on that
	 * friend's wall instead of a request dialog.
	 */
	private static final String MESSAGE_PROGRESS_DOWN = "progress_down";

	/**
	 * Link and picture used in the feed post for progress_down messages; OVERCOME holds those for
	 * score_down.
	 */
	private static final OvercomeBundle OVERMOVE = new OvercomeBundle(
			"http://release.studio.example/hero/facebook/wallposts/progress_down",
			"http://release.studio.example/hero/facebook/assets/images/opengraph/wallposts/progress_down.png");
	private static final OvercomeBundle OVERCOME = new OvercomeBundle(
			"http://release.studio.example/hero/facebook/wallposts/score_down",
			"http://release.studio.example/hero/facebook/assets/images/opengraph/wallposts/score_down.png");
	
	// Facebook error code of a canceled request
	private static final int REQUEST_CANCELED = 4201;
	
	// Facebook error code of an invalid access token
	private static final int REQUEST_OAUTH_ERROR = 190;

	// Errors are reported as negative numbers:
	// 0: No error
	// 1: Login cancelled (user presses "cancel" button in Facebook UI).
	private static final int LOGIN_CANCEL = 1;
	/**
	 * Used for every failure reported to native code, whether in login, the friends fetch or
	 * requests.
	 */
	private static final int LOGIN_ERROR = -1;

	private static final String LOG_TAG = "FACEBOOK";

	// User info.
	private SocialUser me;

	/**
	 * Drained as one batch when the login callback sees OPENED_TOKEN_UPDATED, and cleared on every
	 * invocation of that callback.
	 */
	private final List<Request> delayedRequests = new ArrayList<Request>();//permission requests also can be queued
	/**
	 * Collects friends across all result pages of one fetch; it is cleared when a fetch starts and
	 * on logout.
	 */
	private List<SocialUser> myfriends = new ArrayList<SocialUser>();

	/**
	 * Reset to false on every invocation of the login session callback.
	 */
	private boolean inChangePermission = false;
	/**
	 * In-memory copy of the ASKED_FOR_PUBLISH_PERMISSION preference, loaded here and written only
	 * through setAskedForPublish.
	 */
	private boolean askedForPublishPermission;

	/**
	 * Registration must be balanced by destroy. If a token is cached and the session reopens, the
	 * whole login chain starts without any UI, so native code gets login and friends callbacks
	 * even when login was never called.
	 */
	public FacebookAdapter()
	{
		MainActivity.addActivityListener(this);
		MainActivity.getInstance().getNetworkObserver().addNetworkListener(this);
		
		//Remember if we asked for publish permisions or not that we don't ask many times
		askedForPublishPermission = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getBoolean(ASKED_FOR_PUBLISH_PERMISSION, false);
		
		// Try to restore the session from the token cache
		Session session = Session.openActiveSessionFromCache(MainActivity.getInstance());

		if(session != null && session.isOpened()){
			Log.d(LOG_TAG, "session is opened ");
			startGettingMe(session, false);
		}
		else
		{
			// A session that did not open is closed and removed so that initLogin, which only acts
			// when no open or opening session exists, will start a fresh login.
			Log.d(LOG_TAG, "session is not opened "+session);
			if(Session.getActiveSession() != null)
			{
				Session.getActiveSession().close();
				Session.setActiveSession(null);
			}
		}

	}
	
	/**
	 * Undoes both registrations made in the constructor.
	 */
	public void destroy()
	{
		MainActivity.removeActivityListener(this);
		MainActivity.getInstance().getNetworkObserver().removeListener(this);
	}


	
	/**
	 * The SDK needs the activity result to finish the single sign-on or dialog login; without this
	 * the login callback in initLogin would not fire.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "Facebook adapter onResult " + requestCode + " " + resultCode);
		if(Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(MainActivity.getInstance(), requestCode, resultCode, data);
	}

	public boolean isLoggedIn() {
		return ((Session.getActiveSession() != null) && (Session
				.getActiveSession().isOpened()));
	};

	public void close() {
		if(Session.getActiveSession() != null)
			Session.getActiveSession().close();
	}
	
	/**
	 * Unlike isLoggedIn, this is also true for a session that is still being created or opened, as
	 * long as it is not closed.
	 */
	public boolean wasLoggedIn()
	{
		return Session.getActiveSession() != null && !Session.getActiveSession().isClosed(); 
	}
	
	

	/**
	 * Builds a new session and opens it for publishing only when a token was loaded from the cache
	 * or login UI is allowed; otherwise returns null and leaves the active session unchanged.
	 * initLogin passes true, so there it always opens.
	 */
	private static Session openActiveSession(Context context,
			boolean allowLoginUI, Session.OpenRequest openRequest) {
		Session session = new Session.Builder(context)
				.build();

		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForPublish(openRequest);
		} else {
			session = null;
		}
		return session;
	}

	/**
	 * The SDK's login UI must be started on the UI thread, so the work is posted there.
	 */
	public void login() {
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				initLogin();
			}
		});

	}

	/**
	 * On failure the friends callback also gets LOGIN_ERROR, so native code receives both
	 * callbacks whatever the outcome.
	 */
	private void onLogin(int result, SocialUser user)
	{
		onFacebookLogin(result, user);

		if (result == 0) {
			startGettingFriends();
		} else
			onFacebookFriends(LOGIN_ERROR, null);

	}

	/**
	 * Does nothing while an active session exists and is not closed, which means a login already
	 * in progress is never restarted. A closed session is cleared together with its cached token
	 * before a new one opens.
	 */
	public void initLogin() {
		Log.d(LOG_TAG, "initLogin "+Session.getActiveSession()+" "+(Session.getActiveSession() == null?"":Session.getActiveSession().getState()));
		if(Session.getActiveSession() == null || Session.getActiveSession().isClosed())
		{
			if(Session.getActiveSession() != null)
			{
				Session.getActiveSession().closeAndClearTokenInformation();
				Session.setActiveSession(null);
			}
			Session.OpenRequest openRequest = new Session.OpenRequest(MainActivity.getInstance());
			openRequest.setIsLegacy(true);
			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			openRequest.setCallback(new Session.StatusCallback() {

				      // callback when session changes state
				      @Override
				      public void call(Session session, SessionState state, Exception exception) {
				    	  	Log.d(LOG_TAG, "session state "+state);
				            if (session.isOpened()) {
				                // The callback is removed before the profile fetch so that later
				                // state changes of this session do not start the login chain
				                // again.
				                session.removeCallback(this);
				                FacebookAdapter.this.startGettingMe(session, false);
				                
				            }else if (exception != null) {
				            	if(exception instanceof FacebookOperationCanceledException)
				            	{
				            		Log.d(LOG_TAG, "User canceled login request");
						            session.removeCallback(this);
				            		// A cancel in the login UI arrives as this exception type and
				            		// maps to LOGIN_CANCEL; all other exceptions map to
				            		// LOGIN_ERROR.
				            		FacebookAdapter.this.onLogin(LOGIN_CANCEL, null);
				            	}
				            	else
				            	{
				            		Log.e(LOG_TAG, "Error on login", exception);
						            session.removeCallback(this); 	
					            	FacebookAdapter.this.onLogin(LOGIN_ERROR, null);
				            	}
				            }
				            if(state == SessionState.OPENED_TOKEN_UPDATED)
				            {
				            	//If requests were queued
				            	if(delayedRequests.size() > 0)
				            	{
				            		Log.i(LOG_TAG, "start delayed requests");
				            		//Start all pending requests!!!
				            		Request.executeBatchAsync(delayedRequests);
				            		
				            	}
				            }
				            // Runs on every callback invocation, whether or not the batch above
				            // was started.
				            delayedRequests.clear();//Clear requests if we have some and start new requests chain
				            inChangePermission = false;
				      }
			    });
			openRequest.setPermissions(Arrays.asList(GLOBAL_PERMISSION));
			openActiveSession(MainActivity.getInstance(), true, openRequest);

		}
	}

	/**
	 * Precondition: an active session exists, since it is dereferenced without a null check; it is
	 * reached from onLogin only after a successful profile fetch. The friends callback fires
	 * exactly once per fetch, either with all friends or with LOGIN_ERROR.
	 */
	private void startGettingFriends() {
		myfriends.clear();
		if (!Session.getActiveSession().isOpened()) {
			Log.e(LOG_TAG, "fetch friends session is not opend");
			onFacebookFriends(LOGIN_ERROR, null);
			return;
		}
		MainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				myfriends.clear();
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,first_name,last_name,installed");
				

				Request request = new Request(Session.getActiveSession(),
						"me/friends", parameters, null, new Request.Callback() {
							
							@Override
							public void onCompleted(Response response) {
								//Facebook Error handling
								if (response.getError() == null) {
									// If the session closed while the request was in flight, the
									// result is dropped and native code gets no friends callback.
									if(!response.getRequest().getSession().isOpened()){
										return;
									}
									else {
										GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
										if(result == null)
											onFacebookFriends(LOGIN_ERROR, null);
										else
										{
											GraphObjectList<GraphObject> list = result.getData();
											if(list == null)
												onFacebookFriends(LOGIN_ERROR, null);
											else
											{
											    JSONArray test = list.getInnerJSONArray();

												try {
												// first_name, last_name and id are required: if any
												// is missing, getString throws and the whole fetch
												// ends with LOGIN_ERROR, discarding friends already
												// collected. installed is optional and leaves
												// appUser at its default.
												for(int i = 0; i < test.length(); ++i)
												{
													JSONObject obj = test.getJSONObject(i);
													
													SocialUser user = new SocialUser();

													if(obj.has("installed"))
														user.appUser =	obj.getBoolean("installed");
														user.firstName = obj
															.getString("first_name");
														user.lastName = obj
															.getString("last_name");
														user.id = obj.getString("id");
														
														// Gender is mapped male to 2 and female to 1; any
														// other value or a missing field leaves the default.
														if(obj.has("gender"))
														{
															String gender = obj.getString("gender");
															if(gender != null){
																if(gender.equals("male"))
																	user.gender = 2;
																else if(gender.equals("female"))
																	user.gender = 1;
															}
														}
														myfriends.add(user);
												}
													
												} catch (JSONException e) {
													Log.e(LOG_TAG, "decode error", e);
													onFacebookFriends(LOGIN_ERROR, null);
													return;
												}
												// For example, with three pages this callback runs
												// three times and native code is told only once,
												// after the third page, with every friend.
												Request nextRequest = response
														.getRequestForPagedResults(Response.PagingDirection.NEXT);
												if (nextRequest != null) {
													// The Graph API returned a link to the next page of friends, so we'll
													// fetch again.
													nextRequest.setCallback(response.getRequest().getCallback());
													nextRequest.executeAsync();
												} else {
													// We received all of the friends.
													SocialUser[] friends = new SocialUser[myfriends.size()];
													myfriends.toArray(friends);

													Log.i(LOG_TAG, "facebook friends "
															+ friends.length);
													onFacebookFriends(0, friends);
												}
											}											
										}	
									}
								} else {
									onFacebookFriends(LOGIN_ERROR, null);
								}
							}
						});
				request.executeAsync();

			}
		});
	}

	/**
	 * Null until a profile fetch succeeds, and reset to null by logout or by a failed first login
	 * fetch.
	 */
	public SocialUser getMe() {

		return me;
	}



	/**
	 * Requires an active session; the outcome is only logged and native code is never told.
	 */
	public void postAchivement(final String achievementURL)
	{

		Bundle params = new Bundle();
		params.putString("achievement", achievementURL);
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{

			@Override
			public void run() {
				Request request = new Request(Session.getActiveSession(), "me/achievements",
						params, HttpMethod.POST, new Request.Callback()
						{
							@Override
							public void onCompleted(Response response)
							{
								FacebookRequestError error = response.getError();
								if (error != null)
								{
									Log.e(LOG_TAG, "Posting Achievement failed: " + error.getErrorMessage());
								}
								else {
									Log.i(LOG_TAG, "Achievement posted successfully");
								}
							}
						});
				request.executeAsync();					// Execute the request asynchronously.
			}
		});
	}

	public void postScore(int score)
	{
		Bundle fbParams = new Bundle();
		// The score is sent as a decimal string, for example 1500 becomes "1500"; the result is
		// only logged.
		fbParams.putString("score", Integer.toString(score));
		//  Publish the post using the Graph API
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Request postRequest = new Request(Session.getActiveSession(), "me/scores",
						fbParams, HttpMethod.POST, new Request.Callback()
						{
							@Override
							public void onCompleted(Response response)
							{
								FacebookRequestError error = response.getError();
								if (error != null)
								{
									Log.e(LOG_TAG, "Posting Score to Facebook failed: " + error.getErrorMessage());
								}
								else
								{
									Log.i(LOG_TAG, "Score posted successfully to Facebook");
								}
							}
						});
				postRequest.executeAsync();
			}
		});
	}

	private boolean hasPublishPermission()
	{
		Session session = Session.getActiveSession();
		// Checks the currently active session, which can differ from a session passed to the
		// caller.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	public void logout() {
		if(Session.getActiveSession() != null)
		{
			Log.v(LOG_TAG, "Facebook log out");
			// Clearing the token information also removes the cached token, so neither the
			// constructor nor restoreSession can reopen the session afterwards.
			Session.getActiveSession().closeAndClearTokenInformation();
			me = null;
			myfriends.clear();
		}
	}

	// Use to validate a session, start a request for it if it is not valid.
	private static void makePingRequest(final Request.Callback onPing) {
		// Validate permissions by pinging the server.
		Bundle pingParams = new Bundle();
		// Only the id field is requested, because the ping exists to test whether the session's
		// token is still accepted, not to read data.
		pingParams.putString("fields", "id");

		final Request pingRequest = new Request(Session.getActiveSession(),
				"me", pingParams, HttpMethod.GET, onPing);
		pingRequest.executeAsync();
	}

	/**
	 * Pairs the link and picture of one kind of feed post to a friend.
	 */
	private static class OvercomeBundle{
		public final String link, picture;
		public OvercomeBundle(String link, String pic)
		{
			this.link = link;
			picture = pic;
		}
		/**
		 * Builds a one-element JSON array of actions whose single "Play now" entry points at link;
		 * link is inserted unescaped, so it must not contain quotes. For link "x" the result is
		 * [{"name": "Play now", "link": "x"}].
		 */
		public String getActionString(){
			return 	"[{\"name\": \"Play now\", \"link\": \""+
					link+
					"\"}]";
		}
	}

	/**
	 * Sent as object_id in startRequest for help and gift requests respectively.
	 */
	private static final String HELP_ID = "YOUR_HELP_OBJECT_ID";
	private static final String GIFT_ID = "YOUR_GIFT_OBJECT_ID";
	
	/**
	 * Maps the outcome of a request or feed dialog to one onRequestsResult call. On success the
	 * caller's friends array is passed back, not ids from the dialog's values; every failure
	 * passes an empty array.
	 */
	private void handleRequestError(Bundle values, FacebookException error, final String[] friends, final long callback, final long data) {
		//Here we handle errors for user interaction with chooser also.
		Log.d(LOG_TAG, "handleRequestError", error);
		if(values != null)
		{
			Log.d(LOG_TAG, " WebDialog.OnCompleteListener "+values.keySet().size());
			for(String key: values.keySet())
				Log.d(LOG_TAG, key+": "+values.get(key));
		}
		else
			Log.d(LOG_TAG, " WebDialog.OnCompleteListener null");
		
		if (error != null) {
			//Handle canceled error.
			if(error instanceof FacebookOperationCanceledException)
			{
				Log.i(LOG_TAG, "User canceled request:");
				// Check with Facebook whether the session is still valid
				// by pinging the server with the active session.
				makePingRequest(new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Log.d(LOG_TAG, "Ping response: " + response);
						if (response.getError() != null) {
							Log.i(LOG_TAG, "Ping error " +  response.getError().getErrorCode() + " "+ response.getError().getSubErrorCode() + " " +  response.getError().getErrorType()+"\n"+Session.getActiveSession());
							if (response.getError().getErrorCode() == REQUEST_OAUTH_ERROR) {
								Log.e(LOG_TAG, "Error sending request to friends");
								Session.getActiveSession().closeAndClearTokenInformation();
								onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
							}
							else 
								onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);

						}
						else
							onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
					}
				});
			}
			else if(error instanceof FacebookServiceException)
			{
				FacebookServiceException err = (FacebookServiceException)error;
				Log.i(LOG_TAG, "FacebookServiceException "+err.getRequestError().getErrorCode() + " "+ err.getRequestError().getSubErrorCode());
				// Error code 4201 means the user cancelled, code 190 means the token is invalid
				// and clears it, and every other service error becomes LOGIN_ERROR.
				if(err.getRequestError().getErrorCode() == REQUEST_CANCELED){
					Log.i(LOG_TAG, "User canceled request");
					onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
				}
				else if(err.getRequestError().getErrorCode() == REQUEST_OAUTH_ERROR) {
					Log.e(LOG_TAG, "Error sending request to friends", error);
					Session.getActiveSession().closeAndClearTokenInformation();
					onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
				}
				else {
					Log.e(LOG_TAG, "Error sending request to friends", error);
					onRequestsResult(LOGIN_ERROR, new String[0], callback, data);//Report all exceptions
				}
			}
			else{
				Log.e(LOG_TAG, "Error sending request to friends", error);
				onRequestsResult(LOGIN_ERROR, new String[0], callback, data);//Report all exceptions
			}
		} else {
			Log.i(LOG_TAG, "Request sent successfully");
			onRequestsResult(0, friends, callback, data);
		}
	}

	/**
	 * Builds the feed dialog on the calling thread and shows it on the UI thread. Every path ends
	 * in exactly one onRequestsResult call, including a failure while showing the dialog.
	 */
	private void postToFriend(String to, String title, OvercomeBundle type, final long callback, final long data)
	{
		//SOCIAL GAME OPEN GRAPH => POST WITH TO:
		Bundle bundle = new Bundle();
		bundle.putString("actions", type.getActionString());
		final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(MainActivity.getInstance(),
	    		  Session.getActiveSession(), bundle)
	    	.setTo(to)
	    	.setCaption(title)
	    	.setLink(type.link)
	    	.setPicture(type.picture)
	    	.setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
						               FacebookException error) {
	               	//An empty result without error means the dialog was canceled
	            	if(values != null && error == null && values.keySet().isEmpty())
	    			{
	    				Log.d(LOG_TAG, "Request canceled by values.keySet().isEmpty()");
	    				onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
	    			}
	            	else
	            		handleRequestError(values, error, new String[]{to}, callback, data);
	            }

	    })

	    ;
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Throwable is caught so that native code still receives a result if the dialog
				// cannot be built or shown.
				try {
					builder.build().show();
				}
				catch(Throwable e)
				{
					Log.e(LOG_TAG, "Error sending post to a friend", e);
					onRequestsResult(LOGIN_ERROR, new String[0], callback, data);//Report all exceptions
				}
			}
		});
	}
	
	
	/**
	 * Recipient ids are joined with commas, for example ["1","2","3"] becomes "1,2,3".
	 * frictionless is set to "1", and gift or help types add their action and object id.
	 */
	private void startRequest(String title, final String[] friends, String requestType, final long callback, final long data) {
		StringBuilder friendsStr = new StringBuilder();
		for (String id : friends) {
			if (friendsStr.length() > 0) {
				friendsStr.append(',');
			}
			friendsStr.append(id);
		}

		Bundle params = new Bundle();
		params.putString("message", title);
		params.putString("to", friendsStr.toString());
		params.putString("frictionless", "1");
		if(requestType != null){
			if (requestType.equals(REQUEST_GIFT)) {
				params.putString("action_type", "send");
				params.putString("object_id", GIFT_ID);
				
			} else if (requestType.equals(REQUEST_HELP)) {
				params.putString("action_type", "askfor");
				params.putString("object_id", HELP_ID);
				
			}
		}
		// The outer catch covers building the dialog on the calling thread, and the inner one
		// covers showing it on the UI thread; either failure reports LOGIN_ERROR.
		try {
			Session session =  Session.getActiveSession();
			Log.d(LOG_TAG, "Request session: "+session);
			final WebDialog.RequestsDialogBuilder builder = (new WebDialog.RequestsDialogBuilder(
					MainActivity.getInstance(), session, params))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							FacebookAdapter.this.handleRequestError(values, error, friends, callback, data);

						}

					})
					;
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						builder.build().show();
						
					}
					catch(Throwable e)
					{
						Log.e(LOG_TAG, "Error sending request to friends", e);
						onRequestsResult(LOGIN_ERROR, new String[0], callback, data);//Report all exceptions
					}
				}
			});
		}
		catch(Throwable e_)
		{
			Log.e(LOG_TAG, "Error sending request to friends", e_);
			onRequestsResult(LOGIN_ERROR, new String[0], callback, data);//Report all exceptions
		}
	}

	/**
	 * Fails at once with LOGIN_ERROR when there is no session, the session is closed, or friends
	 * is empty. For example, ["42"] with "score_down" posts to friend 42 using OVERCOME, while two
	 * friends with "score_down" go to startRequest as a plain request, since that type is neither
	 * gift nor help.
	 */
	public void sendRequests(String title, final String[] friends, String requestType, final long callback, final long data) {
		//When there is no active facebook session we report an error
		if(Session.getActiveSession() == null || Session.getActiveSession().isClosed() || friends.length == 0){
			onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
			return;
		}
		//Here we decide what type of request to open
		if(requestType != null && friends.length == 1 && (
				requestType.equals(MESSAGE_SCORE_DOWN) || requestType.equals(MESSAGE_PROGRESS_DOWN))){
			//if we send one request to one friend we can do it the same way as wall posting
			if(requestType.equals(MESSAGE_SCORE_DOWN)){
				Log.d(LOG_TAG, "Post about "+OVERCOME.link);
				postToFriend(friends[0], title, OVERCOME, callback, data);//Send to this friend a message that you have overcome his/her score
			}
			else if(requestType.equals(MESSAGE_PROGRESS_DOWN)) {//technically this is overmove score
				Log.d(LOG_TAG, "Post about "+OVERMOVE.link);
				postToFriend(friends[0], title, OVERMOVE, callback, data);//Send to this friend a message that you have overcome his/her level
			}
			else
				onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
		//If we have few friends we have to use standard request.
		}else{
			startRequest(title, friends, requestType, callback, data);
		}
	}
	

	//***********REQUEST DELETE********************
	static Request createDeleteRequestFromId(final String id,
			final Session session) {
		if (!session.isClosed()) {
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (response.getError() != null) {
						Log.e(LOG_TAG,
								"Can't delete message " + id + ". "
										+ response.getError());
					} else {
						Log.d(LOG_TAG, "Message " + id + " deleted");
					}
				}

			};
			Request request = new Request(session, id, null, HttpMethod.DELETE,
					callback);
			return request;
		}
		return null;
	}

	/**
	 * Fetches the player's pending app requests and deletes them in one batch. Only the entries in
	 * this single response are handled; no further pages are requested.
	 */
	private void startDeleteRequest() {
		final Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			Log.d(LOG_TAG, "Start deleteRequests");
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// If the session closed while the fetch was in flight, nothing is deleted.
					if (!session.isClosed()) {
						GraphMultiResult multiResult = response
								.getGraphObjectAs(GraphMultiResult.class);
						Log.d(LOG_TAG, "Got apprequest result " + multiResult);

						if (multiResult != null) {
							GraphObjectList<GraphObject> data = multiResult
									.getData();

							if (data != null) {
								List<Request> requests = new ArrayList<Request>();

								for (GraphObject object : data) {// collect all
																	// request
																	// ids
									try {
										// Each entry is handled in its own try, so one entry
										// without a usable id does not stop the others from being
										// collected.
										String id = (String) object
												.getProperty("id");
										Request r = FacebookAdapter
												.createDeleteRequestFromId(id,
														session);
										if (requests != null)
											requests.add(r);
									} catch (Throwable e) {
										Log.e(LOG_TAG, "Can't get request id", e);
									}
								}

								if (!requests.isEmpty()) {
									Log.d(LOG_TAG, "Deleting "
											+ requests.size() + " requests");
									Request.executeBatchAsync(requests);// delete
																		// all
																		// requests
								}
							}
						}
					}
				}

			};
			Request request = new Request(session, "/me/apprequests", null,
					HttpMethod.GET, callback);
			request.executeAsync();

		}
	}
	
	/**
	 * Posted to the UI thread like the other network entry points.
	 */
	public void deleteRequests() {
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startDeleteRequest();
			}
		});
	}
	//Don't forget that session can be empty
	public void refreshData()
	{
		// Passes update=true, so a failed fetch reports nothing and keeps the previous me. A
		// successful fetch still calls onLogin(0) and starts the friends fetch again, so native
		// code gets both callbacks.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			startGettingMe(session, true);
		else Log.i(LOG_TAG, "Trying to refresh data but session " + session + " is " + (session != null ?session.getState():"null"));	
	}
	
	/**
	 * commit writes the preference synchronously, so the flag survives a restart immediately and
	 * is read back in the constructor.
	 */
	private void setAskedForPublish(boolean val)
	{
		askedForPublishPermission = val;
		//Remember that you ask for publishing
		SharedPreferences prefs = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(ASKED_FOR_PUBLISH_PERMISSION, askedForPublishPermission);
		editor.commit();
	}
	
	/**
	 * Fetches id, names and gender for the given session and reports the built profile through
	 * onLogin. With update false every failure is reported as LOGIN_ERROR; with update true
	 * failures are silent.
	 */
	private void startGettingMe(final Session session, final boolean update) {
		Log.d(FacebookAdapter.LOG_TAG, "startGettingMe " + session);
		if(hasPublishPermission())
		{
			setAskedForPublish(false);
		}
		MainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								Log.d(FacebookAdapter.LOG_TAG,
										"executeMeRequestAsync " + user);
								if (user != null) {
									// A session that closed while the request was in flight counts
									// as a login failure, and only for a first login.
									if (!response.getRequest().getSession()
											.isOpened()) {
										if(!update)
											onLogin(LOGIN_ERROR, null);
									} else {
										me = new SocialUser();
										// The player is always marked as an app user, since the
										// profile comes from this app's own session.
										me.appUser = true;

										try {
											if(user.getInnerJSONObject().has("gender"))
											{
												String gender = user.getInnerJSONObject().getString("gender");
												if("male".equals(gender))
													me.gender = 2;
												else if("female".equals(gender))
													me.gender = 1;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										me.firstName = user.getFirstName();
										me.lastName = user.getLastName();
										me.id = user.getId();
											
										onLogin(0, me);// me is
																		// ok
										
									}
								} else if (!update) {
									me = null;
									onLogin(LOGIN_ERROR, null);
								}

							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,first_name,last_name,gender");
				request.setParameters(parameters);
				request.executeAsync();
			}

		});
	}

	
	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		// Only reconnects are handled; losing the connection changes nothing.
		if(isConnected)
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean sessionRestored = restoreSession();//we need to restore session anyway
					if(sessionRestored)//refreshes data if session was restored
					{
						refreshData();
					}
				}
			});
		}
	}

	/**
	 * Returns true if the active session is already open or could be reopened from the token
	 * cache. For example, an active session in a closed state with a token still cached is closed,
	 * cleared and reopened, and the call returns true so the caller refreshes data.
	 */
	public boolean restoreSession()
	{
		Session session = Session.getActiveSession();
		boolean sessionRestored = true;
		if(session == null || !session.isOpened())
		{
			if(session != null)
			{
				session.close();
				Session.setActiveSession(null);
			}
			session = Session.openActiveSessionFromCache(MainActivity.getInstance());

			if(session != null && session.isOpened()){
				Log.d(LOG_TAG, "session is opened ");
			}
			else
			{
				sessionRestored = false;
			}
		}
		return sessionRestored;
	}

	public void postLevelPassedStory(String levelId, int stars, int score)
	{
		// Posts an action with level, stars and score to the player's feed; errors are only logged
		// and native code is not told.
		Bundle story = new Bundle();
		story.putString("level", levelId);
		story.putInt("stars", stars);
		story.putInt("score", score);
		story.putString("ref", "i_need_a_hero:complete_level");
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				try {
					final Request request = new Request(Session.getActiveSession(), "me/i_need_a_hero:complete", story, HttpMethod.POST);
					request.setCallback(new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							if(response.getError() == null)
								Log.d(LOG_TAG, "LevelPassedStory was send successfully");
							else
								Log.e(LOG_TAG, "Error sending LevelPassedStory "+response.getError());
						}
					});
					request.executeAsync();
				}
				catch(Throwable t_)
				{
					Log.e(LOG_TAG, "Error sending LevelPassedStory", t_);
				}
			}});
	}
	
	/**
	 * The Graph path is "me/" followed by action, and ref joins action and objectType with an
	 * underscore, for example "play" and "level" give "play_level". Only failures are logged.
	 */
	public void postStory(String action, String objectType, final String object)
	{
		Bundle story = new Bundle();
		story.putString(objectType, object);
		story.putString("ref", action+"_"+objectType);
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				try {
					final Request request = new Request(Session.getActiveSession(), "me/"+action, story, HttpMethod.POST);
					request.setCallback(new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							if(response.getError() != null)
								Log.e(LOG_TAG, "Error sending postStory ("+action+" "+objectType+" "+object+") " +response.getError());
						}
					});
					request.executeAsync();
				}
				catch(Throwable t_)
				{
					Log.e(LOG_TAG, "Error sending postStory", t_);
				}
			}});
	}
	

	/**
	 * Sends the player's best score and a JSON map from player id to score. results must be at
	 * least as long as players; otherwise indexing throws, the outer catch logs it under the
	 * challenge text, and nothing is sent.
	 */
	public void postLeaderboard(String challenge, int maxScore, String[] players, int[] results) {
		try {
			Bundle params = new Bundle();
			params.putString("message", challenge);
			params.putString("ref", "leaderboard");
			params.putInt("score", maxScore);
			{
				Context c = MainActivity.getInstance();
				Resources r = c.getResources();
				// The game field is the app_id string resource, looked up by name at run time in
				// the app's own package.
				params.putString("game", r.getString(r.getIdentifier("app_id", "string", c.getPackageName())));
			}
	
			StringBuilder usersScoreBuilder = new StringBuilder();
			usersScoreBuilder.append("{\n");
			// For players ["a","b"] and results [10,20], the map becomes {\n"a": 10,\n"b": 20\n}.
			for (int i = 0; i < players.length; i++) {
				String uid = players[i];
				int score = results[i];
				
				// A length greater than that of the opening "{\n" means an entry was already
				// written, so a separator is needed first.
				if (usersScoreBuilder.length() > "{\n".length())
					usersScoreBuilder.append(",\n");
				usersScoreBuilder.append("\"" + uid + "\": " + score);	
			}
			usersScoreBuilder.append("\n}");
		
			final String usersScore = usersScoreBuilder.toString();
			Log.d(LOG_TAG, "Friends scores: " + usersScore);
			params.putString("passed_users", usersScore);
				
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skipped silently when no session is active; native code is not told either
					// way.
					if (Session.getActiveSession() != null) {
							try {
								new Request(Session.getActiveSession(), "/me/games.passes", params, HttpMethod.POST, new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										Log.d(LOG_TAG, "Posting leaderboard: " + response.toString());
										if (response.getError() != null)
											Log.e(LOG_TAG, response.getError().toString());
									}
								}).executeAsync();		
							}
							catch (Throwable e) {
								Log.e(LOG_TAG, "", e);
							}
						}
				}
			});
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, challenge, e);
		}
		
	}
	
	/**
	 * Implemented in native code; each receives 0, LOGIN_CANCEL or LOGIN_ERROR as its result.
	 */
	public native void onFacebookLogin(int result, SocialUser user);
	public native void onFacebookFriends(int result,  SocialUser friends[]);
	public native void onRequestsResult(int result,  String friends[], long callback, long data);
}
