/*
 * Connects the Facebook Android SDK to native code: it logs the user in, loads the profile and
 * then the friend lists, sends game requests or feed posts to friends, and posts scores,
 * achievements and stories, reporting outcomes through three native methods. Work is posted to the
 * UI thread through MainActivity.runOnUiThread, and results come back in SDK callbacks. Each login
 * or dialog callback is wrapped by FacebookCallbackHandler, which keeps a CallbackManager and the
 * caller's callback at matching indexes in two lists; onActivityResult feeds every manager, and
 * onResume cancels callbacks that were pending at onPause and are still pending. The login path
 * runs startInitialLoad or initLogin, then startGettingPermissions, startGettingMe, getMeAsync and
 * onLogin, which starts the friend fetch that ends in onFacebookFriends.
 */
package com.lorrario.facebookadapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.lorrario.core.NetworkObserver;
import com.lorrario.core.SocialUser;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequest.Callback;
import com.facebook.GraphRequest.GraphJSONObjectCallback;
import com.facebook.GraphResponse;
import com.facebook.GraphResponse.PagingDirection;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.GameRequestContent.ActionType;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.widget.ShareDialog.Mode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an activity listener and a network listener when constructed; destroy
 * removes both registrations.
 */
public class FacebookAdapter extends ActivityListener implements NetworkObserver.NetworkListener {

	private static final String LOG_TAG = "FACEBOOK";
	
	/**
	 * Set by destroy. Many paths check it before calling the native methods, so that little is
	 * reported after teardown.
	 */
	private boolean destroyed;
	
	/**
	 * Result codes sent to onFacebookLogin and onRequestsResult. Zero means success, and the
	 * literal -1 used elsewhere matches LOGIN_ERROR.
	 */
	private static final int LOGIN_ERROR = -1;
	private static final int LOGIN_CANCEL = 1;

	/**
	 * When there is exactly one recipient, sendRequests sends these type strings to a feed post to
	 * that friend instead of a game request.
	 */
	private static final String MESSAGE_SCORE_DOWN = "score_down";
	private static final String MESSAGE_PROGRESS_DOWN = "progress_down";
	
	/**
	 * Link and picture for the feed post made for MESSAGE_PROGRESS_DOWN.
	 */
	private static final OvercomeBundle OVERMOVE = new OvercomeBundle(
			"http://release.game-studio.example/hero/facebook/wallposts/progress_down",
			"http://release.game-studio.example/hero/facebook/assets/images/opengraph/wallposts/progress_down.png");

	// result received cancel error
	private static final int REQUEST_CANCELED = 4201;

	/**
	 * Graph error code checked in handleRequestError; on a match the session is logged out and the
	 * request is reported as an error.
	 */
	private static final int REQUEST_OAUTH_ERROR = 190;
	
	/**
	 * Link and picture for the feed post made for MESSAGE_SCORE_DOWN.
	 */
	private static final OvercomeBundle OVERCOME = new OvercomeBundle(
			"http://release.game-studio.example/hero/facebook/wallposts/score_down",
			"http://release.game-studio.example/hero/facebook/assets/images/opengraph/wallposts/score_down.png");
	
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(new String[] { "publish_actions" });

	// full permissions
	private static String[] GLOBAL_PERMISSION = { "user_friends", "email", "publish_actions" };
	// list of read permissions
	private static String[] READ_PERMISSION = { "user_friends", "email" };
	// list of write permissions
	private static String[] WRITE_PERMISSION = { "publish_actions" };
	
	// the user profile of connected user
	private SocialUser me;

	/**
	 * Lock for reading grantedPermissions in hasPermission and for replacing it in
	 * startGettingPermissions.
	 */
	private final Object grantedPermissions_sync = new Object();
	/**
	 * Only initLogin fills this list. getAskablePermissions skips anything listed here, so once
	 * initLogin has asked for READ_PERMISSION, requestReadPermission runs its callback at once
	 * without showing a dialog.
	 */
	private final List<String> askedPermissions = new ArrayList<String>();
	/**
	 * Starts as a copy of the token's permissions and is then updated from the granted and denied
	 * lists of later login results.
	 */
	private Set<String> grantedPermissions = new HashSet<String>();

	// holds the current facebook friends
	private List<SocialUser> myfriends = new ArrayList<SocialUser>();

	/**
	 * Parallel to fbCallbacks: index i in both lists belongs to one registration. Entries are
	 * added and removed together so the indexes stay aligned, and onResume depends on that.
	 */
	private List<CallbackManager> callbacks = new ArrayList<CallbackManager>();
	private List<FacebookCallback<?>> fbCallbacks = new ArrayList<FacebookCallback<?>>();
	/**
	 * Copy of fbCallbacks taken at onPause; onResume compares against it.
	 */
	private List<FacebookCallback<?>> waitingOnPause = new ArrayList<FacebookCallback<?>>();

	/**
	 * Both statics are read and written under the LOG_TAG lock so that setSdkInitialized and the
	 * constructor can coordinate startup.
	 */
	private static FacebookAdapter instance;
	private static boolean facebookSdkInitialized;
	
	/**
	 * Registers as a listener with MainActivity, which must already exist, because getInstance()
	 * is dereferenced at once.
	 */
	public FacebookAdapter() {
		MainActivity.addActivityListener(this);
		MainActivity.getInstance().getNetworkObserver().addNetworkListener(this);
		
		// Restores the persisted flag; it is false if it was never stored.
		askedForPublishPermission = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getBoolean(ASKED_FOR_PUBLISH_PERMISSION, false);
		
		// Setting instance and reading the flag under the same lock as setSdkInitialized means
		// that, for one construction and one SDK initialization in either order, exactly one side
		// schedules startInitialLoad. If the constructor runs first, the flag is false here, and
		// setSdkInitialized later finds the instance.
		synchronized (LOG_TAG) {
			instance = this;
			if (facebookSdkInitialized)
				MainActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					startInitialLoad();
				}
			});
		}
	}
	
	/**
	 * Login variant of the registration: the wrapper from FacebookCallbackHandler drops the
	 * bookkeeping entries before handing the result to the caller's callback.
	 */
	private void registerCallback(LoginManager loginManager, FacebookCallback<LoginResult> callback) {
		FacebookCallbackHandler<LoginResult> wrapper = new FacebookCallbackHandler<LoginResult>(callback);
		Pair<CallbackManager, FacebookCallback<LoginResult>> pair = wrapper.register();
		loginManager.registerCallback(pair.first, pair.second);
	}
	
	/**
	 * Dialog variant of the same registration. It is used by the feed post and game request
	 * dialogs.
	 */
	public <RESULT> void registerCallback(FacebookDialog<?, RESULT> sharer, FacebookCallback<RESULT> callback) {
		FacebookCallbackHandler<RESULT> wrapper = new FacebookCallbackHandler<RESULT>(callback);
		Pair<CallbackManager, FacebookCallback<RESULT>> pair = wrapper.register();
		sharer.registerCallback(pair.first, pair.second);
	}
	
	/**
	 * Called once the SDK is ready. If an adapter already exists, its initial load is posted to
	 * the UI thread.
	 */
	public static void setSdkInitialized() {
		synchronized (LOG_TAG) {
			facebookSdkInitialized = true;
			if (instance != null) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						instance.startInitialLoad();												
					}
				});
			}
		}
	}
	
	/**
	 * Pairs a fresh CallbackManager with a caller callback and tracks both in the adapter's lists
	 * until the SDK completes or onResume cancels the pair.
	 */
	private class FacebookCallbackHandler<RESULT> {
		private FacebookCallback<RESULT> callback;
		
		public FacebookCallbackHandler(FacebookCallback<RESULT> callback) {
			this.callback = callback;
		}
		
		/**
		 * The lists hold the caller's own callback, not the wrapper, so unregister removes by that
		 * identity. onResume calls onCancel on the caller's callback directly, bypassing the
		 * wrapper.
		 */
		public Pair<CallbackManager, FacebookCallback<RESULT>> register() {
			final CallbackManager callbackManager = CallbackManager.Factory.create();
			FacebookCallback<RESULT> wrapper = new FacebookCallback<RESULT>() {						
				
				// Runs before the caller's callback, so anything that callback registers is not
				// caught by this removal.
				private void unregister() {
					FacebookAdapter.this.callbacks.remove(callbackManager);
					FacebookAdapter.this.fbCallbacks.remove(callback);					
				}

				@Override
				public void onSuccess(RESULT result) {
					unregister();
					callback.onSuccess(result);					
				}

				@Override
				public void onCancel() {
					unregister();
					callback.onCancel();					
				}

				@Override
				public void onError(FacebookException error) {
					unregister();
					callback.onError(error);
				}
			};

			// Added together so that the two lists share the same index for this registration.
			FacebookAdapter.this.callbacks.add(callbackManager);
			FacebookAdapter.this.fbCallbacks.add(callback);

			return new Pair<CallbackManager, FacebookCallback<RESULT>>(callbackManager, wrapper);
		}		
	}

	/**
	 * With an expired token it only logs out and reports nothing to native code. With no token it
	 * does nothing. With a valid token it loads permissions and then the profile with
	 * update=false.
	 */
	public void startInitialLoad() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			if (accessToken.isExpired()) {
				LoginManager.getInstance().logOut();
			}
			else {
				Log.d(LOG_TAG, "access token exists ");
	
				startGettingPermissions(new Runnable() {
					public void run() {
						startGettingMe(false);
					}
				});
			}
		}
	}

	/**
	 * Minimal GET on "me" asking only for the id field. handleRequestError uses it to tell whether
	 * the session still works after a cancelled dialog.
	 */
	private static void makePingRequest(Callback onPing) {
		Bundle params = new Bundle();
		params.putString("fields", "id");
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, onPing);
		request.executeAsync();
	}

	/**
	 * Returns null when there is no valid session. The request is built but not run; its callback
	 * only logs the outcome for the given id.
	 */
	static GraphRequest createDeleteRequestFromId(final String id) {
		AccessToken at = AccessToken.getCurrentAccessToken();
		if (at == null || at.isExpired()) {
			// no session
			return null;
		}
		
		return new GraphRequest(AccessToken.getCurrentAccessToken(), id, null, HttpMethod.DELETE, new Callback() {
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					Log.e(LOG_TAG, "Can't delete message " + id + ". " + response.getError());
				} else {
					Log.d(LOG_TAG, "Message " + id + " deleted");
				}
			}
		});
	}

	/**
	 * Sets destroyed before unregistering, so callbacks still in flight see it. Both getInstance()
	 * and getNetworkObserver() may be null here.
	 */
	public void destroy() {
		destroyed = true;
		
		MainActivity.removeActivityListener(this);
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null) {
			NetworkObserver networkObserver = mainActivity.getNetworkObserver();
			if (networkObserver != null)
				networkObserver.removeListener(this);	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Log.d(LOG_TAG, "Facebook adapter onResult " + requestCode + " " + resultCode);
		
		// Iterates over a copy, because a manager that handles the result runs a wrapper that
		// removes itself from callbacks. Removing from the live list during iteration would throw
		// ConcurrentModificationException. Every pending manager is offered each result.
		ArrayList<CallbackManager> tempCopy = new ArrayList<CallbackManager>(callbacks);
		for (CallbackManager callbackManager : tempCopy) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}				
	}
	
	@Override
	public void onPause() {
		// Snapshot of the callbacks pending when the activity leaves the foreground.
		waitingOnPause = new ArrayList<FacebookCallback<?>>(fbCallbacks);
	}

	/**
	 * Android delivers onActivityResult before onResume, so a callback that was already waiting
	 * when Main was paused and is still listed here got no result from the returning activity and
	 * is reported as cancelled. One registered since, by a result's follow-up, waits for its own
	 * screen.
	 */
	@Override
	public void onResume() {
		Log.d(LOG_TAG, "Cancel on resume");
		// cancel every callback that waited for the returning activity and is still waiting
		ArrayList<FacebookCallback<?>> tempCopy = new ArrayList<FacebookCallback<?>>(fbCallbacks);
		// Keeps only callbacks present both now and at pause. Example: A was pending at pause and
		// then completed in onActivityResult, so it is gone. B was registered after the pause, so
		// it is kept waiting. C was pending at pause and is still listed, so only C is cancelled.
		tempCopy.retainAll(waitingOnPause);
		
		for (FacebookCallback<?> callback : tempCopy) {
			// The index is looked up in fbCallbacks and used for both lists, because they are
			// parallel. The entries are removed before onCancel so that a callback which registers
			// a new one is not affected.
			int index = fbCallbacks.indexOf(callback);
			callbacks.remove(index);
			fbCallbacks.remove(index);
			callback.onCancel();
		}
	}

	/**
	 * Requires a current access token, because it is dereferenced without a check. The callback
	 * runs synchronously on the calling thread.
	 */
	private void startGettingPermissions(Runnable onPermissions) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		synchronized (grantedPermissions_sync) {
			grantedPermissions = new HashSet<String>(accessToken.getPermissions());
		}
		
		onPermissions.run();
	}
	
	private boolean hasPermission(String permission) {
		synchronized (grantedPermissions_sync) {
			return grantedPermissions.contains(permission);
		}
	}
	
	/**
	 * Example: granted {email}, asked {} and input {user_friends, email} give [user_friends]. If
	 * user_friends had been recorded as asked, the result would be empty.
	 */
	private List<String> getAskablePermissions(String[] permissions) {
		ArrayList<String> result = new ArrayList<String>();
		for (String perm : permissions) {
			if (!hasPermission(perm) && !wasAsked(perm))
				result.add(perm);
		}
		
		return result;
	}
	
	/**
	 * Append only; a permission is never removed from this list, so entries can repeat.
	 */
	private void setAsked(List<String> permissions) {
		askedPermissions.addAll(permissions);
	}
	
	private boolean wasAsked(String permission) {
		return askedPermissions.contains(permission);
	}
	
	/**
	 * If MainActivity is null, neither the dialog nor the callback ever runs.
	 */
	private void requestReadPermission(final String[] permissions, final Runnable callback) {
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// If nothing is askable the callback runs at once. On cancel or error below,
					// it runs without the permissions.
					List<String> askablePermissions = getAskablePermissions(permissions);
					if (askablePermissions.isEmpty()) {
						callback.run();
					}
					else {						
						// The login is started before its callback is registered. This still works
						// because the result comes through onActivityResult on the UI thread,
						// which cannot run until this runnable returns.
						LoginManager.getInstance().logInWithReadPermissions(MainActivity.getInstance(), askablePermissions);
						
						registerCallback(LoginManager.getInstance(), new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult result) {
								// Merges this login's outcome into the current set. Permissions
								// not mentioned in the result keep their previous state.
								grantedPermissions.addAll(result.getRecentlyGrantedPermissions());
								grantedPermissions.removeAll(result.getRecentlyDeniedPermissions());
								
								callback.run();	
							}
							
							@Override
							public void onCancel() {
								callback.run();
							}
							
							@Override
							public void onError(FacebookException error) {
								callback.run();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Same flow as requestReadPermission, but the dialog asks for publish permissions. Cancel and
	 * error also run the callback.
	 */
	private void requestPublishPermission(final String[] permissions, final Runnable callback) {
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// If every permission is already granted or already recorded as asked, no
					// dialog is shown and the callback runs immediately.
					List<String> askablePermissions = getAskablePermissions(permissions);
					
					if (askablePermissions.isEmpty()) {
						callback.run();
					}
					else {						
						LoginManager.getInstance().logInWithPublishPermissions(MainActivity.getInstance(), askablePermissions);
						
						registerCallback(LoginManager.getInstance(), new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult result) {
								grantedPermissions.addAll(result.getRecentlyGrantedPermissions());
								grantedPermissions.removeAll(result.getRecentlyDeniedPermissions());
								
								callback.run();
							}
							
							@Override
							public void onCancel() {
								callback.run();
							}
							
							@Override
							public void onError(FacebookException error) {								
								callback.run();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * True only when the SDK is ready and a token exists that has not expired.
	 */
	public boolean isLoggedIn() {
		return facebookSdkInitialized && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();		
	}

	public void close() {
	}
	
	/**
	 * Unlike isLoggedIn, this is also true when the token has expired.
	 */
	public boolean wasLoggedIn() {
		return facebookSdkInitialized && AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Always posts to the UI thread, because the login dialog must be started from there.
	 */
	public void login() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				initLogin();
			}
		});
	}

	/**
	 * Reports the login to native code, then the friends. On success it fetches friends; on any
	 * failure it also reports the friends as -1, so native code receives both callbacks either
	 * way.
	 */
	private void onLogin(int result, SocialUser me) {
		if (destroyed)
			return;
		
		onFacebookLogin(result, me);

		if (result == 0) {
			startGettingFriends();
		} else {
			onFacebookFriends(-1, null);
		}
	}

	/**
	 * Acts only when there is no token; with a token present it does nothing and reports nothing.
	 * Cancel and error go straight to onLogin with null.
	 */
	public void initLogin() {
		Log.d(LOG_TAG, "initLogin");

		// just try get permission
		if (AccessToken.getCurrentAccessToken() == null) {				
			List<String> permissions = Arrays.asList(READ_PERMISSION);
			LoginManager.getInstance().logInWithReadPermissions(MainActivity.getInstance(), permissions);
			
			registerCallback(LoginManager.getInstance(), new FacebookCallback<LoginResult>() {

				@Override
				public void onSuccess(LoginResult result) {
					// startGettingPermissions replaces this set again, from the new token's
					// permissions.
					grantedPermissions = new HashSet<String>(result.getRecentlyGrantedPermissions());
					
					startGettingPermissions(new Runnable() {
						public void run() {
							startGettingMe(false);
						}
					});					
				}

				@Override
				public void onCancel() {
					onLogin(LOGIN_CANCEL, null);
				}

				@Override
				public void onError(FacebookException error) {
					onLogin(LOGIN_ERROR, null);
				}				
			});

			// Recorded after the dialog is launched, so later requestReadPermission calls for
			// these permissions skip the dialog and go straight to their callback.
			setAsked(Arrays.asList(READ_PERMISSION));
		} 
	}
	
	/**
	 * If user_friends is missing, read permission is asked for first. The fetch runs whether or
	 * not it was granted.
	 */
	private void startGettingFriends() {
		if (hasPermission("user_friends")) {
			getFriendsAsync();
		}
		else {
			requestReadPermission(READ_PERMISSION, new Runnable() {
				
				@Override
				public void run() {
					getFriendsAsync();
				}
			});
		}
	}

	/**
	 * First stage of the friend fetch. It collects app friends into myfriends page by page and
	 * then hands off to getInvitableFriendsAsync, which reports the combined list.
	 */
	private void getFriendsAsync() {
		myfriends.clear();

		// Without a valid session it reports -1 at once and never posts to the UI thread.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			Log.e(LOG_TAG, "fetch friends session is not opened");

			if (!destroyed)
				onFacebookFriends(-1, null);
			return;
		}

		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				// Cleared again when the runnable actually runs, so the list is empty when the
				// request is built.
				myfriends.clear();

				Bundle params = new Bundle();
				params.putString("fields", "id,first_name,last_name,installed");

				// Page size of 200. Further pages are fetched through paging in the callback.
				params.putInt("limit", 200);
				
				GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {

					public void onCompleted(JSONArray jsonFriends, GraphResponse response) {
						if (response.getError() == null) {
							for (int i = 0; i < jsonFriends.length(); i++) {
								try {
									// A JSONException, such as a missing first_name, skips only
									// that friend; the rest of the page is still read.
									JSONObject fbObject = jsonFriends.getJSONObject(i);

									SocialUser friend = new SocialUser();
									
									// When "installed" is absent, appUser keeps its default value.
									if (fbObject.has("installed")) {
										friend.appUser = fbObject.getBoolean("installed");								
									}
									
									friend.firstName = fbObject.getString("first_name");
									friend.lastName = fbObject.getString("last_name");
									friend.id = fbObject.getString("id");

									// "gender" is not among the requested fields, so it is set
									// only if the server returns it anyway: male becomes 2, female
									// becomes 1, and anything else leaves the default.
									if (fbObject.has("gender")) {
										String gender = fbObject.getString("gender");

										if (gender != null) {
											if (gender.equals("male"))
												friend.gender = 2;
											else if (gender.equals("female"))
												friend.gender = 1;
										}
									}
									
									myfriends.add(friend);
								} catch (JSONException e) {
									Log.e(LOG_TAG, "decode error", e);
								}
							}

							// Get next page
							GraphRequest nextRequest = response.getRequestForPagedResults(PagingDirection.NEXT);
							if (null != nextRequest) {
								nextRequest.setCallback(response.getRequest().getCallback());
								// Execute the request for the Next Page
								nextRequest.executeAsync();
								return;
							} else {
								//Get invitable friends                                 
								 getInvitableFriendsAsync();                             
							 }							
						} else {
							// error
							if (!destroyed)
								onFacebookFriends(-1, null);
						}
					}
				});
				// Replaces the parameters of newMyFriendsRequest with the field list and page size
				// above.
				request.setParameters(params);
				request.executeAsync();
			}
		});
	}
	/**
	 * Second stage. It appends invitable friends to what the first stage gathered and reports the
	 * whole list with code 0. Example: 3 app friends and 5 invitable friends give an array of 8,
	 * with the app friends first.
	 */
	private void getInvitableFriendsAsync() {
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			Log.e(LOG_TAG, "fetch friends session is not opend");

			if (!destroyed)
				onFacebookFriends(-1, null);
			return;
		}
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null)
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle params = new Bundle();
				params.putString("fields", "id,first_name,last_name,picture");
				params.putInt("limit", 200);
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						"me/invitable_friends",
						params,
						HttpMethod.GET,
						new Callback(){
							public void onCompleted(GraphResponse response) {
								if (response.getError() == null) {

									
									// When the response has no "data" array, the friends gathered
									// so far are reported as success.
									JSONArray jsonFriends = response.getJSONObject().optJSONArray("data");
									if (jsonFriends == null)
									{
										SocialUser[] result = new SocialUser[myfriends.size()];
										myfriends.toArray(result);

										Log.i(LOG_TAG, "facebook friends " + result.length);
										if (!destroyed)
											onFacebookFriends(0, result);
									}
									else
									{
										try {
											for (int i = 0; i < jsonFriends.length(); i++) {
												JSONObject fbObject = jsonFriends.getJSONObject(i);

												SocialUser friend = new SocialUser();

												friend.firstName = fbObject.optString("first_name");
												friend.lastName = fbObject.optString("last_name");
												// Here id and picture.data.url are required. One
												// malformed entry aborts the whole fetch with -1,
												// unlike the first stage, which skips the entry.
												friend.id = fbObject.getString("id");
												friend.imageUrl = fbObject.getJSONObject("picture").getJSONObject("data").getString("url");

												myfriends.add(friend);
											}
										} catch (JSONException e) {
											Log.e(LOG_TAG, "decode error", e);
											if (!destroyed)
												onFacebookFriends(-1, null);
											return;
										}

										// Get next page
										GraphRequest nextRequest = response.getRequestForPagedResults(PagingDirection.NEXT);
										if (null != nextRequest) {
											nextRequest.setCallback(response.getRequest().getCallback());
											// Execute the request for the Next Page
											nextRequest.executeAsync();
											return;
										}


										SocialUser[] result = new SocialUser[myfriends.size()];
										myfriends.toArray(result);

										Log.i(LOG_TAG, "facebook friends " + result.length);
										if (!destroyed)
											onFacebookFriends(0, result);
									}
								} else
									// error
									if (!destroyed)
										onFacebookFriends(-1, null);
							}
						});
				request.executeAsync();
			}
		});
	}

	/**
	 * Null until the profile has loaded, and again after logout.
	 */
	public SocialUser getMe() {
		return me;
	}

	/**
	 * Posts the achievement URL for the current user. The outcome is only logged and is never
	 * reported to native code.
	 */
	public void postAchivement(final String achievementURL) {
		final Bundle params = new Bundle();
		params.putString("achievement", achievementURL);

		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				GraphRequest postAchievementRequest = new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"me/achievements",
					params,
					HttpMethod.POST,
					new Callback(){
						@Override
						public void onCompleted(GraphResponse response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(LOG_TAG, "Posting Achievement failed: " + error.getErrorMessage());
							} else {
								Log.i(LOG_TAG, "Achievement posted successfully");
							}
						}
					});					
				postAchievementRequest.executeAsync();
			}
		});
	}

	public void postScore(final int score) {
		final Bundle fbParams = new Bundle();
		// Sent as a decimal string; for example 1500 becomes "1500".
		fbParams.putString("score", "" + score);

		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {				
		        GraphRequest postScoreRequest = new GraphRequest(
		            AccessToken.getCurrentAccessToken(),
		            "me/scores",
		            fbParams,
		            HttpMethod.POST,
		            new Callback(){
						@Override
						public void onCompleted(GraphResponse response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(LOG_TAG, "Posting Score to Facebook failed: " + error.getErrorMessage());
							} else {
								Log.i(LOG_TAG, "Score posted successfully to Facebook");
							}
						}
					});
					
		        postScoreRequest.executeAsync();
			}
		});
	}

	/**
	 * Reads the permissions straight from the token rather than from grantedPermissions, so the
	 * result reflects the token only.
	 */
	private boolean hasPublishPermission() {
		AccessToken at = AccessToken.getCurrentAccessToken();
		return at != null && at.getPermissions().contains("publish_actions");
	}

	/**
	 * Only acts when a token exists. It clears the cached profile and friends but sends nothing to
	 * native code.
	 */
	public void logout() {		
		if (AccessToken.getCurrentAccessToken() != null) {
			Log.v(LOG_TAG, "Facebook log out");

			LoginManager.getInstance().logOut();

			me = null;
			myfriends.clear();
		}
	}
	
	/**
	 * Turns a dialog failure into an onRequestsResult code: 1 for a cancel and -1 for an error.
	 * callback and data are passed through unchanged.
	 */
	private void handleRequestError(FacebookException error, long callback, long data) {
		Log.d(LOG_TAG, "handleRequestError", error);
		
		if (destroyed)
			return;
		
		if (error instanceof FacebookOperationCanceledException) {
			Log.i(LOG_TAG, "User canceled request:");

			// A cancel is checked with a ping. If the ping succeeds, it is a real cancel (1). If
			// the ping fails with REQUEST_OAUTH_ERROR, the session is logged out and -1 is sent.
			// Any other ping error still counts as a cancel (1).
			makePingRequest(new Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					Log.d(LOG_TAG, "Ping response: " + response);

					if (response.getError() == null) {
						onRequestsResult(1, new String[0], callback, data); // user
																											// cancel
					} else {
						Log.i(LOG_TAG, "Ping error " + response.getError().getErrorCode() + " " + response.getError().getSubErrorCode() + " "
								+ response.getError().getErrorType() + "\n" + AccessToken.getCurrentAccessToken());

						if (response.getError().getErrorCode() == REQUEST_OAUTH_ERROR) {
							Log.e(LOG_TAG, "Error sending request to friends");
							LoginManager.getInstance().logOut();
							onRequestsResult(LOGIN_ERROR, new String[0], callback, data); // error
						} else {
							onRequestsResult(1, new String[0], callback, data); // canceled
						}
					}
				}
			});
		} else if (error instanceof FacebookServiceException) {
			// Service errors are sorted by Graph error code: REQUEST_CANCELED gives 1,
			// REQUEST_OAUTH_ERROR logs out and gives -1, and all other codes give -1.
			FacebookServiceException serviceError = (FacebookServiceException) error;
			Log.i(LOG_TAG, "FacebookServiceException " + serviceError.getRequestError().getErrorCode() + " "
					+ serviceError.getRequestError().getSubErrorCode());
			if (serviceError.getRequestError().getErrorCode() == REQUEST_CANCELED) {
				Log.i(LOG_TAG, "User canceled request");
				onRequestsResult(1, new String[0], callback, data); // user
																									// cancel
			} else if (serviceError.getRequestError().getErrorCode() == REQUEST_OAUTH_ERROR) {
				Log.e(LOG_TAG, "Error sending request to friends", error);
				LoginManager.getInstance().logOut();
				
				onRequestsResult(-1, new String[0], callback, data); // error
			} else {
				Log.e(LOG_TAG, "Error sending request to friends", error);
				onRequestsResult(-1, new String[0], callback, data); // error
			}
		} else {
			Log.e(LOG_TAG, "Error sending request to friends", error);
			onRequestsResult(-1, new String[0], callback, data); // error
		}
	}

	/**
	 * Reads "to[0]", "to[1]" and so on until the first missing key. Example: keys to[0], to[1] and
	 * to[3] yield two ids, because the gap at to[2] stops the loop.
	 */
	private String[] parseFriendsIds(Bundle bundle) {
		int count = 0;

		ArrayList<String> result = new ArrayList<String>();
		while (true) {
			String key = "to[" + count + "]";
			String friendId = bundle.getString(key);
			if (friendId == null)
				break;
			result.add(friendId);

			++count;
		}

		return result.toArray(new String[result.size()]);
	}

	private static final String GIFT_ID = "YOUR_GIFT_OBJECT_ID";
	private static final String HELP_ID = "YOUR_HELP_OBJECT_ID";
	/**
	 * Type strings that startRequest maps to the SEND action with GIFT_ID and the ASKFOR action
	 * with HELP_ID.
	 */
	private static final String REQUEST_GIFT = "gift";
	private static final String REQUEST_HELP = "help";

	/**
	 * Opens a feed dialog aimed at one friend, with the caption, link and picture from the bundle.
	 * On success native code gets back that single id.
	 */
	private void postToFriend(final String toId, String message, OvercomeBundle bundle, final long callback, final long data) {
		final ShareFeedContent.Builder contentBuilder = new ShareFeedContent.Builder();
		contentBuilder.setToId(toId);
		contentBuilder.setLinkCaption(message);
		contentBuilder.setLink(bundle.link);
		contentBuilder.setPicture(bundle.picture);
		contentBuilder.setLinkName("Play now");

		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) 
				{
					try {						
						// The dialog is shown before its callback is registered; the result still
						// arrives later through onActivityResult. A Throwable from building or
						// showing the dialog is reported as -1.
						final ShareDialog shareDialog = new ShareDialog(MainActivity.getInstance());
						shareDialog.show(contentBuilder.build(), Mode.FEED);
						
						registerCallback(shareDialog, new FacebookCallback<Sharer.Result>() {
							@Override
							public void onSuccess(Sharer.Result result) {
								onRequestsResult(0, new String[] { toId }, callback, data); // success																								
							}
							
							@Override
							public void onCancel() {
								onRequestsResult(1, new String[0], callback, data); // user cancel	
							}
							
							@Override
							public void onError(FacebookException error) {
								handleRequestError(error, callback, data);				
							}
						});
					
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Error sending post to a friend", t);
						onRequestsResult(-1, new String[0], callback, data); // error
					}
				}
			}
		});		
	}
	
	/**
	 * Builds a game request to the given ids. "gift" and "help" add an action type and an object
	 * id; null or any other type sends a plain request.
	 */
	private void startRequest(final String message, final String[] ids, final String type, final long callback, final long data)
	{
		{
			final GameRequestContent.Builder contentBuilder = new GameRequestContent.Builder();				
			contentBuilder.setMessage(message);
			contentBuilder.setRecipients(Arrays.asList(ids));
	
			if (type != null) {
				if (type.equals(REQUEST_GIFT)) {
					contentBuilder.setActionType(ActionType.SEND);
					contentBuilder.setObjectId(GIFT_ID);
				} else if (type.equals(REQUEST_HELP)) {
					contentBuilder.setActionType(ActionType.ASKFOR);
					contentBuilder.setObjectId(HELP_ID);
				}
			}
		
			// Catches failures in scheduling the runnable. Errors inside the runnable are handled
			// by the inner catch.
			try {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (destroyed)		
								return;
									
							final GameRequestDialog requestDialog = new GameRequestDialog(MainActivity.getInstance());
							requestDialog.show(contentBuilder.build());

							registerCallback(requestDialog, new FacebookCallback<GameRequestDialog.Result>() {

								@Override
								public void onSuccess(GameRequestDialog.Result result) {
									// Reports the ids that were passed in, not any ids from the
									// dialog result.
									onRequestsResult(0, ids, callback, data); // send success
								}

								@Override
								public void onCancel() {
									onRequestsResult(1, new String[0], callback, data); // user cancel
								}

								@Override
								public void onError(FacebookException error) {
									handleRequestError(error, callback, data);
								}
							});
													
						} catch (Throwable t) {
							Log.e(LOG_TAG, "Error sending request to friends", t);
							onRequestsResult(-1, new String[0], callback, data); // error
						}
					}
				});
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Error sending request to friends", t);
				if (!destroyed)
					onRequestsResult(-1, new String[0], callback, data); // error
			}
		}
	}

	/**
	 * Publish permission is asked for first. If that dialog is cancelled or fails, the request
	 * goes on without it.
	 */
	public void sendRequests(final String message, final String[] ids, final String type, final long callback, final long data) {
		requestPublishPermission(WRITE_PERMISSION, new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				
				// Checked only after the permission step. With no valid session or an empty ids
				// array, the result is -1 and no dialog is shown.
				if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired() || ids.length == 0) {
					onRequestsResult(-1, new String[0], callback, data); // error
					return;
				}

				// Example: "score_down" with one id opens a feed post using OVERCOME. The same
				// type with two ids goes to startRequest, where it matches neither gift nor help,
				// so a plain game request is sent.
				if (type != null && ids.length == 1
						&& (type.equals(MESSAGE_SCORE_DOWN) || type.equals(MESSAGE_PROGRESS_DOWN))) {

					if (type.equals(MESSAGE_SCORE_DOWN)) {
						Log.d(LOG_TAG, "Post about " + OVERCOME.link);

						postToFriend(ids[0], message, OVERCOME, callback, data);
					}
					else if (type.equals(MESSAGE_PROGRESS_DOWN)) {
						Log.d(LOG_TAG, "Post about " + OVERMOVE.link);

						postToFriend(ids[0], message, OVERMOVE, callback, data);
					}
					else
					{
						onRequestsResult(-1, new String[0], callback, data); // error						
					}
				}
				else {
					startRequest(message, ids, type, callback, data);
				}
			}
		});
	}
	
	/**
	 * Lists the user's app requests and deletes them all in one batch. Nothing is reported to
	 * native code, and there is no session check when it starts.
	 */
	private void startDeleteRequest() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			// session not found
			return;
		}
		
		Log.d(LOG_TAG,	"Start deleteRequests");

		GraphRequest request = new GraphRequest(accessToken,"/me/apprequests", null, HttpMethod.GET, new Callback() {

			@Override
			public void onCompleted(GraphResponse response) {
				// Stops if the token expired while the list was loading.
				if (accessToken.isExpired())
					return;
				
				JSONArray appRequests = response.getJSONObject() != null ? response.getJSONObject().optJSONArray("data") : null;
				if (appRequests != null) {
					List<GraphRequest> deleteRequests = new ArrayList<GraphRequest>();
					for (int i = 0; i < appRequests.length(); i++) {
						try {														
							String id = appRequests.getJSONObject(i).optString("id");
							// Entries for which no delete request can be built are skipped, and a
							// failure reading one entry is only logged.
							GraphRequest deleteRequest = createDeleteRequestFromId(id);
							if (deleteRequest != null) {
								deleteRequests.add(deleteRequest);
							}
						} catch (Throwable t) {
							Log.e(LOG_TAG, "Can't get request id", t);
						}
					}
					
					if (!deleteRequests.isEmpty()) {
						Log.d(LOG_TAG, "Deleting " + deleteRequests.size() + " requests");
						
						// All deletions go out in a single batch call, and each one logs its own
						// result.
						GraphRequest.executeBatchAsync(deleteRequests);
					}
				}
			}
		});
		request.executeAsync();
	}
	
	public void deleteRequests() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startDeleteRequest();
			}
		});		
	}
	
	/**
	 * Does nothing without a valid session. Otherwise it reloads permissions and the profile with
	 * update=true, so a failed profile fetch keeps the old profile. A successful fetch goes
	 * through onLogin and also refetches friends.
	 */
	public void refreshData() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			// not connected to facebook
			Log.i(LOG_TAG, "Trying to refresh data but session ");			
			return;
		}
		
		startGettingPermissions(new Runnable() {
			public void run() {
				startGettingMe(true);
			}
		});

	}
	
	/**
	 * Persisted in the activity's private preferences under ASKED_FOR_PUBLISH_PERMISSION. It is
	 * reset to false whenever the token holds publish_actions.
	 */
	private boolean askedForPublishPermission;
	private static final String ASKED_FOR_PUBLISH_PERMISSION = "askedForPublishPermission";
	
	/**
	 * The field is always updated; preferences are written only when MainActivity exists. commit()
	 * writes synchronously.
	 */
	private void setAskedForPublish(boolean val)
	{
		askedForPublishPermission = val;
		
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putBoolean(ASKED_FOR_PUBLISH_PERMISSION, askedForPublishPermission);
			editor.commit();
		}		
	}

	/**
	 * If email is not granted, read permission is asked for first. The profile is fetched either
	 * way.
	 */
	private void startGettingMe(final boolean update) {
		Log.d(LOG_TAG, "startGettingMe ");

		if (hasPublishPermission())
		{
			setAskedForPublish(false);
		}
		
		if (hasPermission("email")) {
			getMeAsync(update);
		}
		else {
			requestReadPermission(READ_PERMISSION, new Runnable() {
				
				@Override
				public void run() {
					getMeAsync(update);
					
				}
			});
		}
	}
	
	/**
	 * Without an activity it reports a login error at once, regardless of update.
	 */
	private void getMeAsync(final boolean update) {
		final MainActivity activity = MainActivity.getInstance();
		if (activity == null) {
			me = null;
			onLogin(LOGIN_ERROR, null);
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					GraphRequest meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphJSONObjectCallback() {
						public void onCompleted(JSONObject user, GraphResponse response) {
							Log.d(LOG_TAG, "executeMeRequestAsync ");

							// A null user means the request failed. During a refresh (update true)
							// the previous profile is kept and nothing is reported. Otherwise the
							// profile is cleared and a login error is sent.
							if (user != null) {
								me = new SocialUser();
								// The signed-in user is always marked as an app user. Gender uses
								// the same mapping as friends: male is 2 and female is 1.
								me.appUser = true;
								try {
									if (user.has("gender")) {
										String gender = user.getString("gender");
										if ("male".equals(gender))
											me.gender = 2;
										else if ("female".equals(gender))
											me.gender = 1;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								me.firstName = user.optString("first_name");
								me.lastName = user.optString("last_name");
								me.id = user.optString("id");

								// Success goes through onLogin, which reports the login and then
								// starts the friend fetch.
								onLogin(0, me);
							} else {
								if (!update) {
									me = null;
									onLogin(LOGIN_ERROR, null);
								}
							}
						}
					});
					Bundle params = new Bundle();
					params.putString("fields", "id,first_name,last_name,gender");
					meRequest.setParameters(params);
					
					meRequest.executeAsync();

				}
			});
		}
	}

	/**
	 * Acts only on a reconnect. A restored session is refreshed, which also refetches the
	 * profile and friends.
	 */
	@Override
	public void onNetworkConnectionChanged(boolean connected) {
        if (connected)
        {
        	MainActivity activity = MainActivity.getInstance();
        	if (activity != null) {
        		activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the UI thread. An expired token is logged out there; a valid one
						// triggers refreshData.
						boolean hasSession = restoreSession();
			        	if (hasSession) {
			        		refreshData();
			        	}						
					}
				});
        	}
        }
   }
	
	/**
	 * True only for a present, unexpired token. An expired token is logged out; a missing token
	 * just returns false.
	 */
	public boolean restoreSession() {
		boolean hasSession = true;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			if (accessToken != null)
				LoginManager.getInstance().logOut();
				
			hasSession = false;
		}

		return hasSession;
	}
	
	/**
	 * Posts a level-complete action with level, stars and score. The outcome is only logged, and
	 * any Throwable on the UI thread is caught and logged.
	 */
	public void postLevelPassedStory(final String levelId, final int stars, final int score) {
		final Bundle params = new Bundle();
		params.putString("level", levelId);
		params.putInt("stars", stars);
		params.putInt("score", score);
		params.putString("ref", "i_need_a_hero:complete_level");
				
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {

				try {
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/i_need_a_hero:complete", params, HttpMethod.POST);
					request.setCallback(new Callback() {
						public void onCompleted(GraphResponse response) {
							if (response.getError() == null) {
								Log.d(LOG_TAG, "LevelPassedStory was send successfully");
							} else {
								Log.e(LOG_TAG, "Error sending LevelPassedStory " + response.getError());
							}
						}
					});
					request.executeAsync();
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Error sending LevelPassedStory", t);
				}
			}
		});
	}
	
	public void postStory(final String action, final String objectType, final String object) {
		final Bundle params = new Bundle();
		// The object is keyed by its type. Example: action "ns:share", objectType "item" and
		// object "7" post to "me/ns:share" with item=7 and ref "ns:share_item".
		params.putString(objectType, object);
		params.putString("ref", action + "_" + objectType);
		
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				try {
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/" + action, params, HttpMethod.POST);
					request.setCallback(new Callback() {
						public void onCompleted(GraphResponse response) {
							if (response.getError() != null) {
								Log.e(LOG_TAG, "Error sending postStory (" + action + " " + objectType + " " + object + ") " + response.getError());
							}
						}
					});
					request.executeAsync();
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Error sending postStory", t);
				}
			}
		});
	}
	
	/**
	 * Posts a pass of friends' scores. scores must be at least as long as friends; otherwise the
	 * indexing throws, and the outer catch logs it under the title.
	 */
	public void postLeaderboard(String title, int score, String[] friends, int[] scores) {
		try
		{
			final Bundle params = new Bundle();
			params.putString("message", title);
			params.putString("ref", "leaderboard");
			params.putInt("score", score);
			Context c = MainActivity.getInstance();
			Resources r = c.getResources();
			// The app id is looked up by name from the string resource "app_id" in the app's
			// package.
			params.putString("game", r.getString(r.getIdentifier("app_id", "string", c.getPackageName())));
	
			StringBuilder friendsScoresBuilder = new StringBuilder();
			friendsScoresBuilder.append("{\n");
			for (int i = 0; i < friends.length; ++i) {
				String friend = friends[i];
				int friendScore = scores[i];
				// A separator is added only once something follows the opening "{\n". Example:
				// friends ["a","b"] with scores [10,20] give "{\n\"a\": 10,\n\"b\": 20\n}".
				if (friendsScoresBuilder.length() > "{\n".length())
					friendsScoresBuilder.append(",\n");
				friendsScoresBuilder.append("\"" + friend + "\": " + friendScore);
			}
			friendsScoresBuilder.append("\n}");
			String friendsScores = friendsScoresBuilder.toString();
			Log.d(LOG_TAG, "Friends scores: " + friendsScores);
	
			params.putString("passed_users", friendsScores);
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					// With no token nothing is sent, and nothing is logged or reported.
					if (AccessToken.getCurrentAccessToken() != null) {
						try {
							new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/games.passes", params, HttpMethod.POST, new Callback() {
	
								@Override
								public void onCompleted(GraphResponse response) {
									Log.d(LOG_TAG, "Posting leaderboard: " + response.toString());
									if (response.getError() != null) {
										Log.e(LOG_TAG, response.getError().toString());
									}
								}
							}).executeAsync();
						} catch (Throwable t) {
							Log.e(LOG_TAG, "", t);
						}
					}
				}
			});
		} catch (Throwable t)
		{
			Log.e(LOG_TAG, title, t);
		}
	}

	/**
	 * Immutable pair of link and picture URL, used by postToFriend for the feed post.
	 */
	private static class OvercomeBundle {
		public final String link;
		public final String picture;

		public OvercomeBundle(String link, String pic) {
			this.link = link;
			picture = pic;
		}
	}

	// warning!!!
	// if you change signatures of these methods. The app will crash
	// be sure to change them in native code as well
	public native void onFacebookFriends(int result, SocialUser[] friends);
	/**
	 * Gets 0 with the loaded profile, or LOGIN_CANCEL or LOGIN_ERROR with null.
	 */
	public native void onFacebookLogin(int result, SocialUser user);
	/**
	 * Gets 0 with the recipient ids, 1 for a cancel, or -1 for an error. Every non-success call
	 * passes an empty array. callback and data are passed back exactly as they were given to
	 * sendRequests.
	 */
	public native void onRequestsResult(int result, String[] friendIds, long callback, long data);
}
