/*
 * Links a game's native layer to Google Play Games. It signs the player in through a
 * GoogleApiClient, caches their achievements, and queues achievement and score submissions so they
 * survive restarts. connect() builds a client through connectForAccount; the client callbacks and
 * onActivityResult drive sign-in resolution, and each attempt ends in handleConnected,
 * handleConnectionFailed or handleConnectionCancel, which report to native code. Submissions
 * become Request objects in m_Requests, stored as JSON in shared preferences and sent by
 * updateRequests only while connected; finished ones are dropped on a later pass. onCreate must
 * run first because it sets the activity and the queue; the reset methods call Games web endpoints
 * on background tasks with an OAuth token.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dravaren.module.ActivityModule;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an activity module and as the listener for its own client's connection events, so every
 * client built in createApiClient reports back to this instance.
 */
public class GooglePlay extends ActivityModule implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    // Resolution request codes.
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * A result under this code carries the chosen account in the "authAccount" extra and starts a
     * connection for it; any other result code counts as a cancelled sign-in.
     */
    private static final int REQUEST_CONNECT = 1002;
    
    private static final String TAG = "Spark-GooglePlay";
    /**
     * One shared preferences file holds both the sign-in-cancelled flag and the serialized request
     * queue.
     */
    private static final String PREFERENCES_KEY = "GOOGLEPLAYGAMES_PREFERENCES";
    /**
     * Stores a JSON object of the form {"requests":[...]}; loadRequests falls back to an empty
     * list when the key is absent.
     */
    private static final String REQUESTS_KEY = "GOOGLEPLAYGAMES_REQUESTS";
    
    /**
     * Bundle key passed with the token request in the reset methods, naming the endpoint the token
     * is meant for.
     */
    private static final String KEY_REQUEST_VISIBLE_ACTIONS = "request_visible_actions";
    
    /**
     * Written into the instance state bundle so a resolution that is in progress is still known
     * after the activity is recreated.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String STATE_LAST_ACCOUNT = "last_account";
    /**
     * Saved both in shared preferences and in the instance state bundle; onCreate reads it back
     * only from preferences.
     */
    private static final String STATE_SIGN_IN_CANCELLED = "sign_in_cancelled";
    
    private Activity m_Activity = null; // Activity this module uses to show UI and obtain user input.
    private GoogleApiClient m_ApiClient = null; // Google play games client.
    /**
     * True while a resolution flow or error dialog answers a failed connection; a further failure
     * while it is set is reported instead of resolved again, which stops resolution loops.
     */
    private boolean m_ResolvingError = false;
    /**
     * Set when the user cancels, signs out, or a non-explicit connection needs sign-in; cleared by
     * each successful connection and written to preferences on each change.
     */
    private boolean m_SignInCancelled = false;
    private boolean m_ExplicitConnect = false; // True while a connection initiated by connect() is in progress.
    /**
     * Snapshot loaded in onConnected and searched by findAchievement; while null, achievement
     * queries return their defaults and achievement requests fail as unknown.
     */
    private AchievementBuffer m_Achievements = null;
    private int m_ShowReturnCode = 0; // Request code of the Play Services UI to show again after reconnection.
    
    /**
     * Pending submissions keyed by achievement or leaderboard id; the create methods keep at most
     * one entry per id by replacing any earlier one.
     */
    private ArrayList<Request> m_Requests = null;

    /**
     * Synchronized so two callers cannot both build a client. A connected client is re-announced
     * through handleConnected and a connecting one is left alone; otherwise a new client is built
     * for the remembered account, which is null here, so no account name is set on it.
     */
    public synchronized void connect()
    {
        // Already connected and everything ready, notify immediately and return.
        if(m_ApiClient != null)
        {
            // Calling connect() while signed in runs handleConnected again, so queued requests are
            // flushed and native code is notified a second time.
            if(m_ApiClient.isConnected())
            {
                handleConnected();
                return;
            }
            
            else if(m_ApiClient.isConnecting())
                return;
        }
            
        Log.i(TAG, "Connecting...");
            
        // Marks this attempt as user-started, which makes onConnectionFailed open the sign-in
        // resolution for SIGN_IN_REQUIRED instead of reporting a silent failure.
        m_ExplicitConnect = true;
        
        connectForAccount(getLastAccountName());
    }
    
    /**
     * Only acts on a connected client. Signing out blocks the calling thread in await() until the
     * sign-out result arrives, then drops the client entirely.
     */
    public synchronized void disconnect()
    {
        if(m_ApiClient == null || !m_ApiClient.isConnected())
            return;
        
        // Persisting the flag lets wasSignInCancelled report an explicit sign-out, even after a
        // restart.
        setSignInCancelled(true);
        
        m_ExplicitConnect = false;
        setLastAccountName(null);
        
        Log.i(TAG, "Disconnecting...");
        
        // Wait for sign out to finish before disconnecting.
        if(m_ApiClient.isConnected())
            Games.signOut(m_ApiClient).await();
        
        m_ApiClient.disconnect();
        // With no client, isConnected becomes false and later submissions take the save-only path
        // in updateRequests until connect() runs again.
        m_ApiClient = null;
    }
    
    /**
     * False both before the first connect() and after disconnect() has cleared the client.
     */
    public boolean isConnected()
    {
        return (m_ApiClient != null) ? m_ApiClient.isConnected() : false;
    }
    
    public boolean isConnecting()
    {
        return (m_ApiClient != null) ? m_ApiClient.isConnecting() : false;
    }
    
    /**
     * Any exception from the availability check is treated as the service being unavailable.
     */
    public boolean isServiceAvailable()
    {
        try
        {
            return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity) == ConnectionResult.SUCCESS);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    
    public String getPlayerName()
    {
        // Returns an empty name when the client reports no current player.
        Player player = Games.Players.getCurrentPlayer(m_ApiClient);
        
        if(player != null)
            return player.getDisplayName();
        else
            return "";
    }
    
    public String getPlayerID()
    {
        Player player = Games.Players.getCurrentPlayer(m_ApiClient);
        
        if(player != null)
            return player.getPlayerId();
        else	
            return "";
    }
    
    public boolean wasSignInCancelled()
    {
        return m_SignInCancelled;
    }
    
    /**
     * Returns progress in the range 0 to 1. An incremental achievement at 3 of 10 steps gives 0.3;
     * a standard one gives 1 when unlocked and 0 otherwise; an unknown id or an unloaded cache
     * gives 0.
     */
    public float getAchievementProgress(String achievementId)
    {
        Achievement achievement = findAchievement(achievementId);
        
        if(achievement == null)
            return 0.0f;
        
        if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
        {
            int totalSteps = achievement.getTotalSteps();
            int currentSteps = achievement.getCurrentSteps();
            
            // The step check keeps an achievement with zero total steps from dividing by zero.
            return totalSteps > 0 ? ((float)currentSteps / (float)totalSteps) : 0.0f;
        }
        else
            return isAchievementCompleted(achievementId) ? 1.0f : 0.0f;
    }
    
    public boolean isAchievementHidden(String achievementId)
    {
        Achievement achievement = findAchievement(achievementId);
        
        if(achievement == null)
            return false;
        
        return achievement.getState() == Achievement.STATE_HIDDEN;
    }
    
    public boolean isAchievementCompleted(String achievementId)
    {
        Achievement achievement = findAchievement(achievementId);
        
        if(achievement == null)
            return false;
        
        return achievement.getState() == Achievement.STATE_UNLOCKED;
    }
    
    /**
     * Expects progress from 0 to 1; the log truncates it, so 0.756 shows as 75%. When not
     * connected the request is only saved and waits for the next connection.
     */
    public void reportAchievementProgress(String achievementId, float progress)
    {	
        Log.i(TAG, "Reporting achievement " + achievementId + " progress: " + Integer.toString((int)(progress * 100)) + "%");
        
        createAchievementRequest(achievementId, progress);
        updateRequests(); // Less work for users of module if requests issued immediately.
    }
    
    /**
     * Returns true whether or not the score could be sent now, since the request is queued either
     * way.
     */
    public boolean submitScore(String leaderboardId, long points)
    {
        createScoreRequest(leaderboardId, points);
        updateRequests();
        
        return true;
    }
    
    /**
     * Returns false when signed out or when no intent is available; otherwise the leaderboard list
     * opens asynchronously on the UI thread.
     */
    public boolean showLeaderboards()
    {
        Log.i(TAG, "Showing leaderboards...");
        
        if(!isConnected())
        {
            Log.e(TAG, "Failed to show leaderboards. Player not signed in.");
            return false;
        }
        
        
        final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);
        if(intent == null)
            return false;
        
        // The UI is started on the UI thread because callers may run on another thread.
        m_Activity.runOnUiThread(new Runnable()
        {
        	@Override
        	public void run()
        	{
                // Request code 2: if this screen returns the reconnect-required result,
                // onActivityResult stores 2 and handleConnected reopens leaderboards after
                // reconnecting.
                m_Activity.startActivityForResult(intent, 2);
        	}
        });
        
        return true;
    }
    
    public boolean showAchievements()
    {
        Log.i(TAG, "Showing achievements...");
        
        if(!isConnected())
        {
            Log.e(TAG, "Failed to show achievements. Player not signed in.");
            
            return false;
        }
        
        final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);
        if(intent == null)
            return false;
        
        m_Activity.runOnUiThread(new Runnable()
        {
        	@Override
        	public void run()
        	{
        		// Request code 1 is the value handleConnected checks to reopen achievements after
        		// a forced reconnect.
        		m_Activity.startActivityForResult(intent, 1);
        	}
        });
        
        return true;
    }

    /**
     * Resets the signed-in player's achievements through the management web endpoint on a
     * background task, then starts the leaderboard reset at once; the two tasks run independently
     * with no ordering between them.
     */
    public void resetAchievements() 
    {
    	Log.i(TAG, "Requesting achievements state reset...");
    	
    	new AsyncTask<Void, Void, Void>() 
        {
            @Override
            protected Void doInBackground(Void... params) 
            {
                try 
                {
                      String visibleActions = "https://www.googleapis.com/games/v1management/achievements/reset";
                      
                      Bundle scope = new Bundle();
                      scope.putString(KEY_REQUEST_VISIBLE_ACTIONS, visibleActions);
                      
                      // Reads the account from the current client, so a connection must exist when
                      // the task runs.
                      String accountName = Games.getCurrentAccountName(m_ApiClient);
                      
                      String scopeStr = "oauth2:https://www.googleapis.com/auth/games";
                      // Token retrieval blocks on the network, which is why it runs inside
                      // doInBackground.
                      String token = GoogleAuthUtil.getToken(m_Activity, accountName, scopeStr, scope);
                      
                      if(token == null) 
                          return null;
                      
                      try
                      {
                          String endPoint = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token;
                          
                          HttpURLConnection endPointConnection = (HttpURLConnection)new URL(endPoint).openConnection();
                          endPointConnection.setRequestMethod("POST");
                          endPointConnection.setDoOutput(true);
                          
                    	  // The response content is only logged; failures of the POST are logged
                    	  // and swallowed, so callers get no result.
                    	  Object response = endPointConnection.getContent();
                    	  
                          Log.d(TAG, "Reset achievements response:\n"+ response.toString());
                          endPointConnection.disconnect();
                       
                      }
                      catch(Exception e2)
                      {
                    	  Log.e(TAG, "Reset achievements response failed:\n");
                    	  e2.printStackTrace();
                      }
                } 
                
                catch(Exception e) 
                {
                    e.printStackTrace();
                }
                
                return null;
            }
        }.execute();
    	
    	resetLeaderboards();
    }
    	
    /**
     * Same token and POST flow as the achievement reset, with the leaderboard id placed into both
     * the endpoint path and the visible-actions value.
     */
    public void resetLeaderboard(final String leaderboardId) 
    {
    	Log.i(TAG, "Requesting state reset of leaderboard " + leaderboardId + "...");
    	
    	new AsyncTask<Void, Void, Void>() 
        {
            @Override
            protected Void doInBackground(Void... params) 
            {
                try 
                {
                      String visibleActions = "https://www.googleapis.com/games/v1management/leaderboards/"+leaderboardId+"/scores/reset";
                      
                      Bundle scope = new Bundle();
                      scope.putString(KEY_REQUEST_VISIBLE_ACTIONS, visibleActions);
                      
                      String accountName = Games.getCurrentAccountName(m_ApiClient);
                      String scopeStr = "oauth2:https://www.googleapis.com/auth/games";
                      String token = GoogleAuthUtil.getToken(m_Activity, accountName, scopeStr, scope);
                      
                      if(token == null) 
                          return null;
                      
                      String endPoint = "https://www.googleapis.com/games/v1management/leaderboards/"+leaderboardId+"/scores/reset?access_token=" + token;
                      
                      HttpURLConnection endPointConnection = (HttpURLConnection)new URL(endPoint).openConnection();
                      endPointConnection.setRequestMethod("POST");
                      endPointConnection.setDoOutput(true);
                      
                      try
                      {
                          Object response = endPointConnection.getContent();
                          
                          Log.d(TAG, "Reset "+leaderboardId+" leaderboards response:\n"+ response.toString());
                          endPointConnection.disconnect();
                      }
                      catch (Exception e2)
                      {
                          e2.printStackTrace();
                      } 
                } 
                
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                return null;
            }
        }.execute();
    }
    
    /**
     * Pages through the player's leaderboard list and starts a separate resetLeaderboard task for
     * each id found, so resets run concurrently and finish in no set order.
     */
    public void resetLeaderboards()
    {
    	Log.i(TAG, "Requesting leaderboards state reset...");
    	
    	new AsyncTask<Void, Void, Void>()
    	{
            @Override
            protected Void doInBackground(Void... params)
            {
              try 
              {
            	  String visibleActions = "https://www.googleapis.com/games/v1/leaderboards";
                  
                  Bundle scope = new Bundle();
                  scope.putString(KEY_REQUEST_VISIBLE_ACTIONS, visibleActions);
                  
                  String accountName = Games.getCurrentAccountName(m_ApiClient);
                  String scopeStr = "oauth2:https://www.googleapis.com/auth/games";
                  String token = GoogleAuthUtil.getToken(m_Activity, accountName, scopeStr, scope);
                  
                  // Null on the first request, so no page parameter is added.
                  String nextPageToken = null;
                  
                  while(true)
                  {
                      String endPoint = "https://www.googleapis.com/games/v1/leaderboards?access_token=" + token;
                      
                      if(nextPageToken != null)
                          endPoint = endPoint + "&pageToken=" + nextPageToken;
                  
                      try 
                      {
	                      HttpURLConnection endPointConnection = (HttpURLConnection)new URL(endPoint).openConnection();
	                      endPointConnection.setRequestMethod("GET");
	                      
	                      // The "\A" delimiter makes Scanner return the whole stream as one
	                      // string.
	                      String response = new Scanner(endPointConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	                      
	                      Log.d(TAG, "Received leaderboards list:\n"+ response);
	                      endPointConnection.disconnect();
	                      
	                      JSONObject responseObject = new JSONObject(response);
	                      // optJSONArray yields null when the page has no "items" field, which
	                      // also ends the paging below.
	                      JSONArray jsonArray = responseObject.optJSONArray("items");
	                      
	                      if(jsonArray != null)
	                      {                    
		                      for(int i = 0; i < jsonArray.length(); i++)
		                      {
		                          JSONObject leaderboardObject = jsonArray.optJSONObject(i);
		                          
		                          if(leaderboardObject == null)
		                              continue;
		                          
		                          String leaderboardId = leaderboardObject.optString("id");
		                          
		                          if(leaderboardId == null)
		                              continue;       
		                          
		                          resetLeaderboard(leaderboardId);
		                      }
	                      }
	
	                      // Example: a page with three items and a next-page token starts three
	                      // resets and requests the next page with that token; a page without a
	                      // token ends the loop.
	                      nextPageToken = responseObject.optString("nextPageToken", null);
	                      
	                      // Stop after the last page.
	                      if(nextPageToken == null || jsonArray == null || jsonArray.length() == 0)
	                          break;
                      }
                      
                      catch(Exception e)
                      {
                           // A failure on any page stops paging; resets already started for
                           // earlier pages keep running.
                           e.printStackTrace();
                           break;
                      }
                  } 
              }
              
              catch(Exception e)
              {
                   e.printStackTrace();
              }
                      
              return null;
            }
        }.execute();
    }
    
    /// Called when the error dialog is cancelled.
    public void onDialogDismissed()
    {
        // Clearing the flag lets the next connection failure try a resolution again.
        m_ResolvingError = false;
    }
    
    /**
     * Handles the account chooser result, resolution results, and the reconnect-required result
     * from the Games screens, then returns whatever the base module returns.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Checked before the client null check because a successful choice builds a new client.
        if(requestCode == REQUEST_CONNECT)
        {
            if(resultCode == Activity.RESULT_OK)
                connectForAccount(data.getStringExtra("authAccount"));
            
            else
                handleConnectionCancel();
        }
        
        if(m_ApiClient != null)
        {
            if(requestCode == REQUEST_RESOLVE_ERROR)
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    // Resolution succeeded, try connecting again.
                    m_ResolvingError = false;
                    
                    // Connects only when idle, so a result arriving during an attempt does not
                    // start a second one.
                    if(!m_ApiClient.isConnecting() && !m_ApiClient.isConnected())
                        m_ApiClient.connect();
                }
                else if(resultCode == Activity.RESULT_CANCELED)
                {
                    m_ResolvingError = false;
                    handleConnectionCancel();
                }
                else
                {
                    // Other result codes are reported as failures when they answer the resolution
                    // or error dialog started for a failed connection, which then ends.
                    if(m_ResolvingError)
                    {
                        // Notify connection failure.
                        m_ResolvingError = false;
                        handleConnectionFailed(activityResultErrorString(resultCode));
                    }
                }
            }
                
            // RESULT_RECONNECT_REQUIRED: reconnect and show the requesting UI again afterwards.
            if(resultCode == 10001)
            {
                // Example: the achievements screen (code 1) returns 10001, so 1 is stored and the
                // client reconnects; onConnected then reopens achievements instead of notifying
                // native code.
                m_ShowReturnCode = requestCode;
                m_ApiClient.reconnect();
            }
        }
        
        return super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The connection is not reported until the achievement list has loaded, so native code sees a
     * filled cache when told it is connected. Passing true forces a reload from the server.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Load achievements before finishing the connection.
        Games.Achievements.load(m_ApiClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
            @Override
        	public void onResult(Achievements.LoadAchievementsResult achievementsResult)
        	{
                // The buffer of an earlier connection is released before it is replaced.
                if(m_Achievements != null)
                    m_Achievements.release();
                m_Achievements = achievementsResult.getAchievements();
                handleConnected();
        	}
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Reports failure without any UI when a resolution already failed, or when a non-explicit
        // attempt (such as the reconnect in onResume) needs sign-in; both cases also mark sign-in
        // as cancelled.
        if(m_ResolvingError || (!m_ExplicitConnect && result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED))
        {
            setSignInCancelled(true);
            
            m_ResolvingError = false;
            handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
            return;
        }
        
        if(result.hasResolution())
        {
            try
            {
                // Set before the resolution starts, so a failure after it is reported instead of
                // starting another resolution.
                m_ResolvingError = true;
                result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
            }
            catch(IntentSender.SendIntentException e)
            {
                // There was an error with the resolution intent. Try again.
                m_ApiClient.connect();
            }
        }
        else
        {
            // Shows the error dialog and reports the failure at once; setting the flag makes any
            // later failure report directly until the dialog is cancelled.
            showErrorDialog(result.getErrorCode());
            handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
            m_ResolvingError = true;
        }
    }
    
    /// Called when an established connection is suspended.
    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspension is reported to native code as a connection failure carrying the cause name.
        handleConnectionFailed(connectionSuspendedErrorString(cause));
    }
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        // Keeps the activity used for UI, preferences and clients, restores both flags, and loads
        // the saved queue; other methods depend on these fields being set here.
        super.onCreate(activity, savedInstanceState);
        
        m_Activity = activity;
        
        m_ResolvingError = (savedInstanceState != null) && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        // Read from preferences rather than the bundle, so the flag also survives a full process
        // restart.
        m_SignInCancelled = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(STATE_SIGN_IN_CANCELLED, false);
        
        loadRequests();
        
        if(!isServiceAvailable())
        {
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        // Reconnects only a client left from an earlier connect(); since the explicit flag is then
        // false, a SIGN_IN_REQUIRED failure is reported without UI.
        if(m_ApiClient != null)
        {
            if(!m_ApiClient.isConnected() && !m_ApiClient.isConnecting())
                 m_ApiClient.reconnect();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
        // The cancelled flag is saved here as well, though onCreate reads it from preferences.
        outState.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
        // Disconnects but keeps the client object so onResume can reconnect it.
        if(m_ApiClient != null)
            m_ApiClient.disconnect();
    }
    
    // Private methods.
    
    private native void notifyServiceConnected();
    /**
     * Implemented by the native side; handleConnectionFailed passes the readable reason string.
     */
    private native void notifyServiceConnectionFailed(String error);
    /**
     * Native notification sent by handleConnectionCancel after the cancelled flag is saved.
     */
    private native void notifyServiceConnectionCancel();
    
    /**
     * Builds a fresh client on each call, replacing the field; the new client reports to this
     * module's callbacks.
     */
    private void connectForAccount(String accountName)
    {
        setLastAccountName(accountName);
        
        m_ApiClient = createApiClient(accountName);
        m_ApiClient.connect();
    }
    
    /**
     * Returns null if the builder throws; with a null account name the builder keeps its default
     * account choice.
     */
    private GoogleApiClient createApiClient(String accountName)
    {
        try
        {
            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(m_Activity).addApi(Games.API).addScope(Games.SCOPE_GAMES).addConnectionCallbacks(this).addOnConnectionFailedListener(this);
            
            if(accountName != null)
                apiBuilder.setAccountName(accountName);
            
            return apiBuilder.build();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    // The last account name is not persisted.
    private String getLastAccountName()
    {
    	return null;
    }
    
    private void setLastAccountName(String lastAccountName)
    {
    }
    
    /**
     * Updates memory and preferences together; commit() writes synchronously, so the flag is
     * stored before the call returns.
     */
    private void setSignInCancelled(boolean cancelled)
    {
        m_SignInCancelled = cancelled;
        
        SharedPreferences.Editor editor = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(STATE_SIGN_IN_CANCELLED, cancelled);
        editor.commit();
    }
    
    private void showErrorDialog(int errorCode)
    {
        // Negative codes show no dialog. The dialog answers under REQUEST_RESOLVE_ERROR, and
        // cancelling it clears the resolving flag through onDialogDismissed.
        if(errorCode >= 0)
            GooglePlayServicesUtil.getErrorDialog(errorCode, m_Activity, REQUEST_RESOLVE_ERROR, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    onDialogDismissed();
                }
            }).show();
    }
    
    /**
     * Finishes each successful connection: anchors Games popups, clears the explicit flag, flushes
     * the queue, clears the cancelled flag, then either reopens a screen after a forced reconnect
     * or notifies native code.
     */
    private void handleConnected()
    {
    	// The content root view anchors Games popups; the step is skipped when the activity has no
    	// content view.
    	View contentView = m_Activity.findViewById(android.R.id.content);
    	
        if(m_ApiClient != null && contentView != null)
        	Games.setViewForPopups(m_ApiClient, contentView);
        
        m_ExplicitConnect = false;

        // Sends requests queued while offline or loaded from an earlier run.
        updateRequests();

        setSignInCancelled(false);
        
        if(m_ShowReturnCode > 0)
        {
            // The stored code is cleared before the screen reopens, so the next ordinary
            // connection notifies native code again.
            int previousRequest = m_ShowReturnCode;
            m_ShowReturnCode = 0;
            
            Log.i(TAG, "Reconnected.");
            
            // Code 1 is the achievements screen; any other stored code reopens the leaderboards.
            if(previousRequest == 1)
                showAchievements();
            else
                showLeaderboards();
        }
        else
        {
            Log.i(TAG, "Connected.");
            
            notifyServiceConnected();
        }
    }
    
    private void handleConnectionFailed(String reason)
    {
        // Clearing the explicit flag means a later reconnect from onResume will not open sign-in
        // UI.
        m_ExplicitConnect = false;
        setLastAccountName(null);
        
        Log.i(TAG, "Connection failed: " + reason);
        
        notifyServiceConnectionFailed(reason);
    }
    
    private void handleConnectionCancel()
    {
        m_ExplicitConnect = false;
        setLastAccountName(null);
        
        Log.i(TAG, "Connection cancelled.");
        
        setSignInCancelled(true);
        notifyServiceConnectionCancel();
    }
    
    /**
     * Linear search of the loaded buffer by exact id; returns null when the cache is not loaded or
     * no entry matches.
     */
    private Achievement findAchievement(String achievementId)
    {
        if(m_Achievements == null)
            return null;
        
        for(int i = 0; i < m_Achievements.getCount(); i++)
        {
            Achievement achievement = m_Achievements.get(i);
            
            if(achievement.getAchievementId().equals(achievementId))
                return achievement;
        }
        
        return null;
    }
    
    /**
     * Turns a suspension cause into the name passed to native code, with a descriptive fallback
     * for unlisted values.
     */
    private String connectionSuspendedErrorString(int errorCode)
    {
        switch(errorCode)
        {
        case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST: return "CAUSE_NETWORK_LOST";
        case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED: return "CAUSE_SERVICE_DISCONNECTED";
        
        default:
            return Integer.toString(errorCode) + " is no known connection suspension cause.";
        }
    }
    
    /**
     * Turns the activity result codes listed here into names for failure reports, with a
     * descriptive fallback for unlisted values.
     */
    private String activityResultErrorString(int errorCode)
    {
        switch(errorCode)
        {
        case 10004: return "RESULT_APP_MISCONFIGURED";
        case 10003: return "RESULT_LICENSE_FAILED";
        case 10005: return "RESULT_LEFT_ROOM";
        case 10006: return "RESULT_NETWORK_FAILURE";
        case 0: return "RESULT_CANCELED";
        case -1: return "RESULT_OK";
        case 10001: return "RESULT_RECONNECT_REQUIRED";
        case 10002: return "RESULT_SIGN_IN_FAILED";
        
        default:
            return Integer.toString(errorCode) + " is no activity result.";
        }
    }
    
    /**
     * Turns Games status codes into names for request log lines; unlisted codes get a descriptive
     * fallback.
     */
    private String gamesStatusCodeToString(int statusCode)
    {
        switch(statusCode)
        {
        case 3002: return "STATUS_ACHIEVEMENT_NOT_INCREMENTAL";
        case 3001: return "STATUS_ACHIEVEMENT_UNKNOWN";
        case 3003: return "STATUS_ACHIEVEMENT_UNLOCKED";
        case 3000: return "STATUS_ACHIEVEMENT_UNLOCK_FAILURE";
        case 8: return "STATUS_APP_MISCONFIGURED";
        case 2: return "STATUS_CLIENT_RECONNECT_REQUIRED";
        case 9: return "STATUS_GAME_NOT_FOUND";
        case 1: return "STATUS_INTERNAL_ERROR";
        case 14: return "STATUS_INTERRUPTED";
        case 7002: return "STATUS_INVALID_REAL_TIME_ROOM_ID";
        case 7: return "STATUS_LICENSE_CHECK_FAILED";
        case 6505: return "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
        case 6501: return "STATUS_MATCH_ERROR_INACTIVE_MATCH";
        case 6504: return "STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS";
        case 6502: return "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
        case 6500: return "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
        case 6507: return "STATUS_MATCH_ERROR_LOCALLY_MODIFIED";
        case 6503: return "STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION";
        case 6506: return "STATUS_MATCH_NOT_FOUND";
        case 6003: return "STATUS_MULTIPLAYER_DISABLED";
        case 6000: return "STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED";
        case 6002: return "STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE";
        case 6004: return "STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION";
        case 6001: return "STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER";
        case 4: return "STATUS_NETWORK_ERROR_NO_DATA";
        case 5: return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
        case 6: return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
        case 3: return "STATUS_NETWORK_ERROR_STALE_DATA";
        case 0: return "STATUS_OK";
        case 7007: return "STATUS_OPERATION_IN_FLIGHT";
        case 7003: return "STATUS_PARTICIPANT_NOT_CONNECTED";
        case 7000: return "STATUS_REAL_TIME_CONNECTION_FAILED";
        case 7005: return "STATUS_REAL_TIME_INACTIVE_ROOM";
        case 7001: return "STATUS_REAL_TIME_MESSAGE_SEND_FAILED";
        case 7004: return "STATUS_REAL_TIME_ROOM_NOT_JOINED";
        case 15: return "STATUS_TIMEOUT";
        
        default:
            return Integer.toString(statusCode) + " is not known status code.";
        }
    }
    
    // Called from onCreate().
    private void loadRequests()
    {
        // The list is created before parsing, so it exists even when the stored JSON cannot be
        // read; a parse error keeps the entries added before it.
        m_Requests = new ArrayList<Request>();
        
        try
        {
            SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            String requestsKeyValue = preferences.getString(REQUESTS_KEY, "{\"requests\":[]}");
            
            JSONObject jsonRequests = new JSONObject(requestsKeyValue);
            JSONArray jsonRequestsList = jsonRequests.getJSONArray("requests");
            
            for(int i = 0; i < jsonRequestsList.length(); i++)
            {
                JSONObject jsonRequest = jsonRequestsList.getJSONObject(i);
                Request request = Request.create(this, jsonRequest);
                
                m_Requests.add(request);
                
                // A request saved as Sending never got its response, so it becomes Retry; for
                // example a score in flight when the app was killed is sent again on the next
                // connection.
                if(request.state == RequestState.Sending)
                    request.state = RequestState.Retry;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    // No need for null checks. There is always initial request list at least.
    private void saveRequests()
    {
        // Writes the whole queue on each call, indented four spaces; apply() stores it
        // asynchronously. A serialization error leaves the previously stored queue as it was.
        try
        {
            SharedPreferences.Editor preferencesEditor = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
            
            JSONObject result = new JSONObject();
            JSONArray jsonRequestsList = new JSONArray();
            
            for(int i = 0; i < m_Requests.size(); i++)
                jsonRequestsList.put(m_Requests.get(i).serialize());
            
            result.put("requests", jsonRequestsList);
            
            preferencesEditor.putString(REQUESTS_KEY, result.toString(4));
            preferencesEditor.apply();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void createScoreRequest(String leaderboardId, long points)
    {
        // The newest score replaces any pending one for the same id whatever its value: a pending
        // 500 followed by 300 leaves only 300 to submit.
        ScoreRequest newRequest = (ScoreRequest)findRequest(leaderboardId);
        
        if(newRequest != null)
        {
            Log.d(TAG, String.format("%s: ScoreRequest replaced by new one.", newRequest.id));
            
            m_Requests.remove(newRequest);
        }
        else
            Log.d(TAG, String.format("%s: ScoreRequest created.", leaderboardId));
        
        newRequest = new ScoreRequest(this, leaderboardId, points);
        m_Requests.add(newRequest);
        
        updateRequests();
    }
    
    private void createAchievementRequest(String achievementId, float percentage)
    {
        AchievementRequest newRequest = (AchievementRequest)findRequest(achievementId);
        
        // Keeps the highest progress: with 0.5 pending, a new 0.4 or 0.5 is ignored and 0.8
        // replaces it. Replacing a request that is already Sending drops it from the list, while
        // its callback still runs on the removed object.
        if(newRequest != null && newRequest.percentage >= percentage)
        {       
            Log.d(TAG, String.format("%s: AchievementRequest ignored. One with greater progress is executing.", newRequest.id));
            return;
        }
        
        if(newRequest != null)        
        {
            Log.d(TAG, String.format("%s: AchievementRequest replaced by new one.", newRequest.id));
            
            m_Requests.remove(newRequest);
        }
        else
            Log.d(TAG, String.format("%s: AchievementRequest created.", achievementId));
        
        newRequest = new AchievementRequest(this, achievementId, percentage);
        m_Requests.add(newRequest);
        
        updateRequests();
    }
    
    /**
     * Offline, the queue is only saved. Online, each Created or Retry request is sent and each
     * Send or Failed one is removed, so a request answered during this pass is removed on the
     * following pass.
     */
    private void updateRequests()
    {
        if(m_ApiClient == null || !m_ApiClient.isConnected())
        {
            // No need for null-checks, there is always request list initialized.
            saveRequests();
            return;
        }
        
        boolean modified = false;
        // Iterates over a copy because entries are removed from m_Requests inside the loop.
        ArrayList<Request> requests = new ArrayList<Request>();
        
        requests.addAll(m_Requests);
        
        for(int i = 0; i < requests.size(); i++)
        {
            final Request request = requests.get(i);
            
            if(request.state == RequestState.Created || request.state == RequestState.Retry)
            {
                if(request.state == RequestState.Created)
                    Log.d(TAG, String.format("%s: Sending request.", request.id));
                else
                    Log.d(TAG, String.format("%s: Resending request.", request.id));
                
                // We have no way to know if the request has succeeded or not before getting a response.
                request.state = RequestState.Sending;
                
                request.send(new Response()
                {
                    // A null result carries only the status code.
                    @Override
                    public void onComplete(int statusCode, Result result)
                    {
                        // && binds tighter than ||, so this succeeds for a missing result with
                        // status 0 or a result whose status is a success; for example an
                        // achievement below its first step reports (0, null) and completes.
                        if(result == null && statusCode == 0 || result != null && result.getStatus().isSuccess())
                        {
                            // Request completed.
                            request.state = RequestState.Send;
                            Log.d(TAG, String.format("%s: Response: Completed.", request.id));
                        }
                        else if(result != null && result.getStatus().isInterrupted())
                        {
                            // Request failed but will be sent again on a later update.
                            String error = gamesStatusCodeToString(statusCode);
                            // Only interrupted calls are retried; they wait for the next
                            // updateRequests pass, such as the next connection.
                            request.state = RequestState.Retry;
                            Log.d(TAG, String.format("%s: Response: Failed. Will retry later. Status: %s", request.id, error));
                        }
                        else
                        {
                            // Request failed permanently.
                            String error = gamesStatusCodeToString(statusCode);
                            // Any other outcome fails for good, including an unknown achievement
                            // that reports (3001, null).
                            request.state = RequestState.Failed;
                            Log.d(TAG, String.format("%s: Response: Failed with status: %s", request.id, error));
                        }
                        
                        // Saved after each response so the new state survives a restart.
                        saveRequests();
                    }
                });
                
                modified = true;
            }
            else if(request.state == RequestState.Send)
            {
                // Request has been completed successfully.
                Log.d(TAG, String.format("%s: Removing completed request.", request.id));
                     
                m_Requests.remove(request);
                modified = true;
            }
            else if(request.state == RequestState.Failed)
            {
                // Submitting request has failed permanently. I.e. achievement does not exist, etc.
                Log.d(TAG, String.format("%s: Removing failed request.", request.id));
                     
                m_Requests.remove(request);
                modified = true;
            }
        }
            
        if(modified)
            saveRequests();
    }
    
    /**
     * Returns the first entry with the given id; achievement and leaderboard ids are compared in
     * the same list.
     */
    private Request findRequest(String id)
    {
        for(int i = 0; i < m_Requests.size(); i++)
        {
            Request request = m_Requests.get(i);
        
            if(request.id.equals(id))
                return request;
        }
        
        return null;
    }
    
    /**
     * Stored by constant name and read back with valueOf, so renaming a constant makes queues
     * saved under the old name fail to load.
     */
    private enum RequestState
    {
        Created,
        Sending,
        Send,
        Retry,
        Failed
    }
    
    private interface Response
    {
        /**
         * The result is null when a request finished without a service call; then only the status
         * code carries the outcome.
         */
        void onComplete(int statusCode, Result result);
    }
    
    /**
     * Base of queued submissions: id names the achievement or leaderboard, state tracks progress
     * through updateRequests, and owner gives access to the client and the achievement cache.
     */
    private static abstract class Request
    {
        public GooglePlay owner;
        public String id;
        public RequestState state;
        
        public Request(GooglePlay owner, String id, RequestState state)
        {
            this.owner = owner;
            this.id = id;
            this.state = state;
        }
        
        /**
         * Throws JSONException when "id" or "state" is missing; an unknown state name makes
         * valueOf throw an IllegalArgumentException.
         */
        public Request(GooglePlay owner, JSONObject jsonRequest) throws JSONException
        {    
            this.owner = owner;
            this.id = jsonRequest.getString("id");
            this.state = RequestState.valueOf(jsonRequest.getString("state"));
        }
        
        /**
         * The "type" tag picks the subclass; a type other than the two listed yields null.
         */
        public static Request create(GooglePlay owner, JSONObject jsonRequest) throws JSONException
        {
            String type = jsonRequest.getString("type");
            Request result = null;
            
            if(type == null)
                result = null;
            else if(type.equals("achievement"))
                result = new AchievementRequest(owner, jsonRequest);
            else if(type.equals("score"))
                result = new ScoreRequest(owner, jsonRequest);
            
            return result;
        }
        
        /**
         * Writes the same type tags that create() reads; subclasses then add their own payload
         * field.
         */
        public JSONObject serialize() throws JSONException
        {
            JSONObject jsonRequest = new JSONObject();
            
            jsonRequest.put("id", id);
            jsonRequest.put("state", state.toString());
            
            if(this instanceof AchievementRequest)
                jsonRequest.put("type", "achievement");
            else if(this instanceof ScoreRequest)
                jsonRequest.put("type", "score");
            else
                throw new JSONException("Unknown request type.");
            
            return jsonRequest;
        }
        
        /**
         * Implementations report through response, either at once or from a service callback.
         */
        public abstract void send(Response response);
    }
        
    private static class AchievementRequest extends Request
    {
        /**
         * Progress from 0 to 1, as passed to reportAchievementProgress.
         */
        public float percentage;
        
        public AchievementRequest(GooglePlay owner, String achievementId, float percentage)
        {
            super(owner, achievementId, RequestState.Created);
            
            this.percentage = percentage;
        }
        
        public AchievementRequest(GooglePlay owner, JSONObject jsonRequest) throws JSONException
        {
            super(owner, jsonRequest);
            
            // Stored as a JSON number and narrowed back to float on load.
            this.percentage = (float)jsonRequest.getDouble("percentage");
        }
        
        @Override
        public JSONObject serialize() throws JSONException
        {            
            JSONObject jsonRequest = super.serialize();
            
            jsonRequest.put("percentage", percentage);
            
            return jsonRequest;
        }
        
        @Override
        public void send(final Response response)
        {
            // Relies on the cached achievement list to choose between step and unlock calls.
            final Achievement achievement = owner.findAchievement(id);
            PendingResult<Achievements.UpdateAchievementResult> pendingResult;
            
            // Unknown achievement (STATUS_ACHIEVEMENT_UNKNOWN).
            if(achievement == null)
            {
                response.onComplete(3001, null);
                return;
            }
            
            if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
            {
                int totalSteps = achievement.getTotalSteps();
                // Converts the fraction to an absolute step count: 0.35 of 20 steps rounds to 7,
                // while 0.02 of 20 rounds to 0 and completes without a call.
                int currentSteps = Math.round(percentage * (float)totalSteps);
                
                if(currentSteps == 0)
                {
                    response.onComplete(0, null);
                    return;
                }
                
                // Sets the absolute step count rather than adding steps, so resending the same
                // request gives the same result.
                pendingResult = Games.Achievements.setStepsImmediate(owner.m_ApiClient, id, currentSteps);
            }
            else
            {
                // A standard achievement unlocks only at full progress; partial progress completes
                // as success without any call.
                if(percentage >= 1.0f)
                    pendingResult = Games.Achievements.unlockImmediate(owner.m_ApiClient, id);
                else
                {
                    response.onComplete(0, null);
                    return;
                }
            }
            
            pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
            {
                @Override
                public void onResult(Achievements.UpdateAchievementResult result)
                {            	
                    response.onComplete(result.getStatus().getStatusCode(), result);
                }
            });
        }
    }
        
    private static class ScoreRequest extends Request
    {
        public long score;
        
        public ScoreRequest(GooglePlay owner, String leaderboardId, long score)
        {
            super(owner, leaderboardId, RequestState.Created);
            
            this.score = score;
        }
        
        public ScoreRequest(GooglePlay owner, JSONObject jsonRequest) throws JSONException
        {
            super(owner, jsonRequest);
            
            this.score = jsonRequest.getLong("score");
        }
        
        @Override
        public JSONObject serialize() throws JSONException
        {
            JSONObject jsonRequest = super.serialize();
            jsonRequest.put("score", score);
            
            return jsonRequest;
        }
        
        @Override
        public void send(final Response response)
        {
            // The immediate variant delivers the server's answer, whose status code then decides
            // between Send, Retry and Failed.
            PendingResult<Leaderboards.SubmitScoreResult> pendingResult = Games.Leaderboards.submitScoreImmediate(owner.m_ApiClient, id, score);
            pendingResult.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
            {
                @Override
                public void onResult(Leaderboards.SubmitScoreResult result)
                {
                    response.onComplete(result.getStatus().getStatusCode(), result);
                }
            });
        }
    }
}
