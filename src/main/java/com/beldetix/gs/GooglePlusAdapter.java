/*
 * Bridges Google Play Games and Google+ people calls to native code and reports every outcome
 * through the native methods declared on the class. Friend loading is a chain of async steps.
 * First the connected people's IDs go into connectedIDs. Then visible people are fetched page by
 * page into friends, each marked as an app user when its ID is in connectedIDs, and the whole list
 * is reported once after the last page. Verification checks an ID list one player load at a time,
 * and game requests go through a platform screen whose result comes back in onActivityResult.
 */
package com.beldetix.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.beldetix.hero.ActivityListener;
import com.beldetix.hero.BaseMainActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlusAdapter extends ActivityListener
{
	/**
	 * Implemented in native code; statusCode carries the Google status code, and friends is null
	 * when a load step fails.
	 */
	public native void onGooglePlusFriends(int statusCode, GooglePlusUser[] friends);
	public native void onGoogleLoginSucceeded();
	/**
	 * resultCode is 0 when the send screen returned OK, 1 when it was cancelled and -1 for any
	 * other result, as mapped in onActivityResult.
	 */
	public native void onGooglePlusRequestResult(int resultCode);
	public native void onGooglePlusVerificationFinished();
	/**
	 * response is 0 when the player load succeeded and 1 otherwise.
	 */
	public native void onGooglePlusFriendVerified(int response, String id);
    public native void onGooglePlusLoginCancelled();
    public native void onGoogleConnectionLost();
	
	/**
	 * Only REQUEST_GIFT is compared in sendMessages; REQUEST_HELP is never read, and any type
	 * other than gift sends a wish request.
	 */
	private static final String REQUEST_GIFT = "gift";
	private static final String REQUEST_HELP = "help";
	
	private static final String MESSAGE_SCORE_DOWN = "score_down";
	private static final String MESSAGE_PROGRESS_DOWN = "progress_down";
	/**
	 * Drawable name for sendMessage's icon; sendMessages instead looks up a drawable named after
	 * the request type.
	 */
	private static final String MESSAGE_ICON = "google_friend_icon";
	
	/**
	 * Passed to startActivityForResult so onActivityResult can tell the send screen's result from
	 * the sign-in screen's.
	 */
	private static final int MESSAGE_ACTIVITY_CODE = 2;
    private static final int LOGIN_ACTIVITY_CODE = 9001;
	
	/**
	 * Holds the most recently constructed adapter; it is null until one is created.
	 */
	private static GooglePlusAdapter instance = null;
	
	private GameHelper helper = null;
	
	//My Friends
	private List<GooglePlusUser> friends = new ArrayList<GooglePlusUser>();
	
	private List<String> friendsIDs = new ArrayList<String>(); 
	
	/**
	 * Filled by loadConnectedFriends before any visible page loads, and read to set each friend's
	 * app-user flag.
	 */
	private List<String> connectedIDs = new ArrayList<String>();
	
	/**
	 * Token passed to loadVisible; null asks for the first page, and it is reset to null when a
	 * run ends.
	 */
	private String friendsListPage = null;
	
	/**
	 * Shared by both load steps for duration logging; each step resets it when it starts.
	 */
	private long starttime;
	
	/**
	 * Token returned by the latest page; null means the last page was reached.
	 */
	private String nextPage = null;
	
	/**
	 * Stops startGettingFriends from starting a second chain; it is cleared on the last page or on
	 * any load error.
	 */
	private boolean friendsInProgress = false;
	
	private List<String> friendsForVerification = new ArrayList<String>();
	
	/**
	 * Index of the ID being checked; it moves forward only in the player-load callback.
	 */
	private int verificationIndex = 0;
	
	private boolean verificationInProgress = false;
    
    /**
     * Set when an activity returns result code 10001; while set, isSignedIn reports false even if
     * the helper is signed in, and only signOut clears it.
     */
    private boolean logoutOutsideApplication = false;
	
	/**
	 * Registers with BaseMainActivity so activity results arrive here; a null helper is only
	 * logged.
	 */
	public GooglePlusAdapter()
	{
		helper = GameHelper.getInstance();
        BaseMainActivity.addActivityListener(this);
        if (helper == null)
        {
        	Log.v("GOOGLEPLAY", "Error on initializing helper");
        }
        else
        {
        	Log.v("GOOGLEPLAY", "Helper instance get successfully");
        }
        instance = this;
	}
	
	public static GooglePlusAdapter getInstance()
	{
		return instance;
	}
	
	/**
	 * Opens the gift request screen with a fixed text, the MESSAGE_ICON drawable and two fixed
	 * player IDs. Its request code 2 equals MESSAGE_ACTIVITY_CODE, so the result is reported like
	 * any sent request.
	 */
	public void sendMessage()
	{
		Log.v("GOOGLEMESSAGES", "Start sending test messages");
		Context ctx = BaseMainActivity.getInstance();
		Resources res = ctx.getResources();
		Drawable d = res.getDrawable(res.getIdentifier(MESSAGE_ICON, "drawable", ctx.getPackageName()));
		Bitmap b = ((BitmapDrawable)d).getBitmap();
		Intent intent = Games.Requests.getSendIntent(helper.getApiClient(), 2, "".getBytes(), -1, b, "This is test gift request");
		ArrayList<String> players = new ArrayList<String>();
		players.add("100000000000000000001");
		players.add("100000000000000000002");
		intent.putStringArrayListExtra("players", players);
		int SEND_GIFT_CODE = 2;
		BaseMainActivity.getInstance().startActivityForResult(intent, SEND_GIFT_CODE);
		Log.v("GOOGLEMESSAGES", "messages send finished");
	}
	
	/**
	 * Does nothing when not signed in or when message is null or empty. Otherwise the request
	 * screen opens with the given friends preselected in the players extra, and the outcome
	 * arrives later in onActivityResult. requestType must be non-null and must name a drawable,
	 * since it chooses both the request type and the icon.
	 */
	public void sendMessages(String message, String[] friends, String requestType)
    {
        Log.v("GOOGLEMESSAGES", "Send messages start");
        if(isSignedIn())
        {
	        if (message == null || message.equals(""))
	        {
	            Log.v("GOOGLEMESSAGES", "Incorrect text");
	        }
	        else
	        {
	            int requestTypeId;
	            // Example: "gift" gives a gift request, while "help" or any other value gives a
	            // wish request.
	            if (requestType.equals(REQUEST_GIFT))
	            {
	                requestTypeId = GameRequest.TYPE_GIFT;
	            }
	            else
	            {
	                requestTypeId = GameRequest.TYPE_WISH;
	            }
	            Bitmap bitmap = getMessageBitmap(requestType);
	            Intent intent = Games.Requests.getSendIntent(helper.getApiClient(), requestTypeId, "".getBytes(),
	            		-1, bitmap, message);
	            Log.v("GOOGLEMESSAGES", "Friends count: " + friends.length);
	            ArrayList<String> sendFriends = new ArrayList<String>(Arrays.asList(friends));
	            intent.putStringArrayListExtra("players", sendFriends);
	            BaseMainActivity.getInstance().startActivityForResult(intent, GooglePlusAdapter.MESSAGE_ACTIVITY_CODE);
	            Log.v("GOOGLEMESSAGES", "Sending messages...");
	        }
        }
    }
	
	/**
	 * Finds a drawable named messageType in the app package and casts it to BitmapDrawable; an
	 * unknown name makes getDrawable throw.
	 */
	private Bitmap getMessageBitmap(String messageType)
	{
        Context ctx = BaseMainActivity.getInstance();
        Resources res = ctx.getResources();
        Drawable d = res.getDrawable(res.getIdentifier(messageType, "drawable", ctx.getPackageName()));
        Bitmap b = ((BitmapDrawable)d).getBitmap();
        Log.v("GOOGLEMESSAGE", "Bitmap: " + b);
        return b;
	}
	
	/**
	 * Both checks run. A 10001 result first flags the outside logout and reports the lost
	 * connection, and then the request code is still examined. Example: a cancelled send screen
	 * under MESSAGE_ACTIVITY_CODE calls onGooglePlusRequestResult(1).
	 */
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Log.v("GOOGLEMESSAGES", "Activity result from google plus" + requestCode + " " + resultCode);
        if (resultCode == 10001)
        {
        	Log.v("GOOGLEPLUS", "Disconnected from google activity");
            logoutOutsideApplication = true;
            onGoogleConnectionLost();
        }
        if (requestCode == GooglePlusAdapter.MESSAGE_ACTIVITY_CODE) 
        {
            Log.v("GOOGLEMESSAGES", "Response code: " + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                Log.v("GOOGLEMESSAGES", "Request sent successfully: ");
                onGooglePlusRequestResult(0);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.v("GOOGLEMESSAGES", "Sending cancelled");
                onGooglePlusRequestResult(1);
            }
            else
            {
                Log.v("GOOGLEMESSAGES", "Error on sending request");
                onGooglePlusRequestResult(-1);
            }
        }
        else if(requestCode == LOGIN_ACTIVITY_CODE && resultCode == Activity.RESULT_CANCELED)
        {
            onGooglePlusLoginCancelled();
        }
	}
	
	/**
	 * Builds a user from the current person, with the avatar URL resized to 100 by
	 * getImageUrlString. It expects a signed-in client, since the person, its name and its image
	 * are read directly.
	 */
	public GooglePlusUser getMe()
	{
		Person me = Plus.PeopleApi.getCurrentPerson(helper.getApiClient());
		GooglePlusUser friend = new GooglePlusUser();
		friend.setFirstName(me.getName().getGivenName());
		friend.setLastName(me.getName().getFamilyName());
		Log.v("GOOGLEPLUS", "My id: " + me.getId());
		friend.setId(me.getId());
		friend.setImageUrl(getImageUrlString(me.getImage().getUrl()));
		return friend;
	}
	
	/**
	 * Example: if the helper is signed in but an activity returned 10001 earlier, this gives false
	 * until signOut clears the flag.
	 */
	public boolean isSignedIn()
    {
        return helper.isSignedIn() && !logoutOutsideApplication;
    }
	
	/**
	 * Only a literal "sz=50" becomes "sz=100"; other sizes, or URLs without that text, come back
	 * unchanged, unlike in getImageUrlString.
	 */
	public String getPictureUrl()
	{
        Person me = Plus.PeopleApi.getCurrentPerson(helper.getApiClient());
        String pictureUrl = me.getImage().getUrl().replaceAll("sz=50", "sz=100");
        return pictureUrl;
	}
	
	/**
	 * First step of the friend chain: it collects the IDs of connected people and then starts
	 * loadFriends. On failure the chain ends, friendsInProgress is cleared and a null list is
	 * reported with the status code.
	 */
	private void loadConnectedFriends()
	{
		starttime = System.nanoTime();
        Plus.PeopleApi.loadConnected(helper.getApiClient())
                .setResultCallback(new ResultCallback<People.LoadPeopleResult>()
        {
            @Override
            public void onResult(People.LoadPeopleResult peopleData)
            {
                Log.v("GOOGLEPLUS", "Get googleplus connected friends");
                if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
                {
                    PersonBuffer personBuffer = peopleData.getPersonBuffer();
                    Log.v("GOOGLEPLUS", "Get connected friends succeeded");
                    try
                    {
                        int count = personBuffer.getCount();
                        Log.v("GOOGLEPLUS", "Connected friends count: " + count);
                        for (int i = 0; i < count; i++)
                        {
                            Person person = personBuffer.get(i);
                            // People without a profile URL are skipped, both here and in
                            // loadFriends.
                            if(person.getUrl() != null && !person.getUrl().equals(""))
                            {
                                connectedIDs.add(person.getId());
                            }
                        }
                        long endTime = System.nanoTime();
                        long duration = (endTime - starttime)/1000000;
                        Log.v("GOOGLEPLUS", "Get ids duration " + duration);
                        starttime = endTime;
                    }
                    finally
                    {
                        Log.v("GOOGLEPLUS", "Close connected buffer");
                        // Released in finally, so the buffer is freed even if reading a person
                        // throws.
                        personBuffer.release();
                    }
                    // Starts only once every connected ID is stored, because loadFriends reads
                    // connectedIDs to mark app users.
                    loadFriends();
                }
                else
                {
                    Log.e("GOOGLEPLUS","Error requesting connected circles: " + peopleData.getStatus());
                    friendsInProgress = false;
                    Log.e("GOOGLEPLUS","Status code: " + peopleData.getStatus().getStatusCode());
                    onGooglePlusFriends(peopleData.getStatus().getStatusCode(), null);
                }
            }
        });
	}
	
	/**
	 * Forces the avatar size in the query to 100. Examples: "...?sz=50" becomes "...?sz=100", a
	 * URL with no query gets "?sz=100" appended, and a query without "sz=" is left as it is. A
	 * string that URL cannot parse is logged and returned unchanged.
	 */
	private String getImageUrlString(String urlString)
	{
		URL url;
		try
		{
			url = new URL(urlString);
			String query = url.getQuery();
			if(query != null)
			{
				if(query.contains("sz="))
				{
					urlString = urlString.replaceAll("sz=[0-9]+", "sz=100");	
				}
			}
			else
			{
				urlString = urlString.concat("?sz=100");
			}
		} 
		catch (Throwable ex)
		{
            Log.e("GOOGLEPLUS", "Error on processing url " + ex.getStackTrace());
		}
		return urlString;
	}
	
	/**
	 * Loads the page named by friendsListPage and appends qualifying people to friends. It then
	 * calls itself with the next token until none is left, so friends grows across pages and is
	 * reported once, as an array, after the last page.
	 */
	public void loadFriends()
	{		
		starttime = System.nanoTime();
		 Plus.PeopleApi.loadVisible(helper.getApiClient(), friendsListPage)
         .setResultCallback(new ResultCallback<People.LoadPeopleResult>() 
		 {
             @Override
             public void onResult(People.LoadPeopleResult peopleData)
            {
                     Log.v("GOOGLEPLUS", "Get googlefriends result");
                     if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
                     { 
                             PersonBuffer personBuffer = peopleData.getPersonBuffer();
                             Log.v("GOOGLEPLUS", "Get friends succeeded");
                             try 
                             {
                                     int count = personBuffer.getCount();
                                     nextPage = peopleData.getNextPageToken();
                                     Log.v("GOOGLEPLUS", "Friends count: " + count);
                                     for (int i = 0; i < count; i++) 
                                     {
                                             Person person = personBuffer.get(i);
                                             if(person.getUrl() != null && !person.getUrl().equals(""))
                                             {
	                                             // Example: "Ann Lee Smith" gives first name "Ann"
	                                             // and last name "Lee"; a single word gives an empty
	                                             // last name, and any words after the second are
	                                             // dropped.
	                                             String[] nameParts = person.getDisplayName().split(" ");
	                                             String firstName = nameParts[0];
	                                             String lastName = "";
	                                             if (nameParts.length > 1)
	                                             {
	                                                     lastName = nameParts[1];
	                                             }
	                                             String imageUrl = "";
	                                             if(person.getImage().getUrl() != null)
	                                             {
	                                            	 imageUrl = getImageUrlString(person.getImage().getUrl());
	                                             }
	                                             GooglePlusUser friend = new GooglePlusUser(person.getId(), firstName, lastName, imageUrl);
	                                             if(connectedIDs.contains(friend.getId()))
	                                             {
	                                            	 friend.setAppUser(true);
	                                             }
	                                             else
	                                             {
	                                            	 friend.setAppUser(false);
	                                             }
	                                             friends.add(friend);
                                             }
                                     }
                             } 
                             finally 
                             {
                                     Log.v("GOOGLEPLUS", "Close person buffer");
                                     personBuffer.release();
                             }
                             // Example: a page that returns token T sets friendsListPage to T and
                             // requests again; a page that returns null ends the run.
                             if (nextPage != null)
                             {
                                     Log.v("GOOGLEPLUS", "Next page is: " + nextPage);
                                     friendsListPage = nextPage;
                                     loadFriends();
                             }
                             else
                             {
                                     Log.v("GOOGLEPLUS", "Next page is null");
                                     GooglePlusUser[] friendsArray = new GooglePlusUser[friends.size()];
                                     friends.toArray(friendsArray);
                                     // State is reset before the native callback, so a
                                     // startGettingFriends made from that callback is not blocked
                                     // and starts from the first page.
                                     friendsInProgress = false;
                                     friendsListPage = null;
                                     onGooglePlusFriends(peopleData.getStatus().getStatusCode(), friendsArray);
                                     long endTime = System.nanoTime();
                                     long duration = (endTime - starttime)/1000000;
                                     Log.v("GOOGLEPLUS", "Get ids duration " + duration);
                                     starttime = endTime;
                             }
                     }
                     else
                     { // Error retrieving data
                             Log.e("GOOGLEPLUS","Error requesting visible circles: " + peopleData.getStatus());
                             // An error on any page reports null instead of the people gathered so
                             // far, and clears the token so the next run starts from the first
                             // page.
                             friendsInProgress = false;
                             friendsListPage = null;
                             onGooglePlusFriends(peopleData.getStatus().getStatusCode(), null);
                     }
             }
     });
	}
	
	/**
	 * Ignored while a run is in progress. Otherwise it makes a new list from ids, resets the index
	 * to 0 and checks the first ID.
	 */
	public void startVerification(String[] ids)
	{
    	Log.v("GOOGLEVERIFICATION", "Start google friends verification");
    	if(!verificationInProgress)
    	{
	    	friendsForVerification.clear();
	    	friendsForVerification = new ArrayList<String>(Arrays.asList(ids));
	    	verificationInProgress = true;
	    	verificationIndex = 0;
	    	verifyNextFriend();
    	}
	}
	
	/**
	 * Loads the player at verificationIndex; the callback reports it, advances the index and calls
	 * this again, so IDs are checked strictly one after another. An empty list or an index past
	 * the end finishes the run. Example: with two IDs, the callbacks report indexes 0 and 1, and
	 * the third call ends the run.
	 */
	private void verifyNextFriend()
	{
		if(verificationInProgress)
		{
			if(friendsForVerification.isEmpty())
			{
				Log.v("GOOGLEVERIFICATION", "Verification finished");
		    	verificationInProgress = false;
		    	onGooglePlusVerificationFinished();	    
			}
			else
			{
				if(verificationIndex >= friendsForVerification.size())
				{
					Log.v("GOOGLEVERIFICATION", "Verification finished");
			    	verificationInProgress = false;
			    	onGooglePlusVerificationFinished();	    
				}
				else
				{
					String id = friendsForVerification.get(verificationIndex);					
					final List<String> run = friendsForVerification;
					Games.Players.loadPlayer(helper.getApiClient(), id).setResultCallback(
				            new ResultCallback<Players.LoadPlayersResult>()
				            {
				                @Override
				                public void onResult(Players.LoadPlayersResult peopleData) {
				                    // A result of a run that signOut ended and a new run replaced is dropped.
				                    if (run != friendsForVerification) return;
				                    if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
				                    {
				                    	// After signOut ends the run, a late result for the same
				                    	// list is not reported. The index still advances, and the
				                    	// next call stops on the cleared flag.
				                    	if(verificationInProgress)
				                    	{
				                    		onGooglePlusFriendVerified(0, friendsForVerification.get(verificationIndex));
				                    	}
				                    }
				                    else
				                    {
				                    	if(verificationInProgress)
				                    	{
				                    		onGooglePlusFriendVerified(1, friendsForVerification.get(verificationIndex));
				                    	}
				                    }
			                    	verificationIndex++;
			                    	verifyNextFriend();
				                }
				            });				
				}
			}
		}
	}
	
	/**
	 * Unless a chain is already running, starts one from the first page with no connected IDs;
	 * results come back through onGooglePlusFriends.
	 */
	public void startGettingFriends()
	{
		Log.v("GOOGLEPLUS", "Start getting gogleplus friends");
		friends.clear();
		friendsIDs.clear();
		if(!friendsInProgress)
		{
			friendsInProgress = true;
			nextPage = null;
			connectedIDs.clear();
			loadConnectedFriends();
		}
	}
	
	/**
	 * The outside-logout flag is cleared first, so isSignedIn then reflects only the helper.
	 * Ending verification here makes any pending player-load callback skip its report.
	 */
	public void signOut()
	{
        logoutOutsideApplication = false;
		if(isSignedIn())
		{
			helper.signOut();
			if(verificationInProgress)
			{
				verificationInProgress = false;
				verificationIndex = 0;
			}
		}
	}
	
	/**
	 * Collects the request IDs from the gift buffer and then the wish buffer, releasing each in
	 * turn, and accepts them in one call. Nothing is accepted when the load fails or both buffers
	 * are empty.
	 */
	public void deleteAppRequests()
	{
		PendingResult<Requests.LoadRequestsResult> result = Games.Requests.loadRequests(helper.getApiClient(), Requests.REQUEST_DIRECTION_INBOUND, 3, 0);
        result.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
        {
			@Override
			public void onResult(Requests.LoadRequestsResult result)
			{
				if(result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					ArrayList<String> requestIds = new ArrayList<String>();
					GameRequestBuffer buffer = result.getRequests(GameRequest.TYPE_GIFT);
					for(int i = 0; i < buffer.getCount(); i++)
					{
						GameRequest request = buffer.get(i);
						requestIds.add(request.getRequestId());
					}
					buffer.release();
					
					buffer = result.getRequests(GameRequest.TYPE_WISH);
					for(int i = 0; i < buffer.getCount(); i++)
					{
						GameRequest request = buffer.get(i);
						requestIds.add(request.getRequestId());
					}
					buffer.release();
					if(!requestIds.isEmpty())
					{
						Games.Requests.acceptRequests(helper.getApiClient(), requestIds);
					}
				}
			}
        	
        });
	}
	
	/**
	 * Successful sign-in reaches native code here, while a cancelled sign-in comes through
	 * onActivityResult.
	 */
	public void onSignInSucceeded()
	{
		Log.v("GOOGLEPLUS", "GooglePlusAdapter signed in...");
        onGoogleLoginSucceeded();
	}
}
