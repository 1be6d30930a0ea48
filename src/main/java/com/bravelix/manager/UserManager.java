/*
 * Keeps the signed-in user's session in private shared preferences and drives login, sign-up and
 * library sync through the service commands. getInstance returns a single instance built on the
 * application context. After a successful login or sign-up, the user id from the response is
 * stored and syncLibrary runs. syncLibrary compares the server's collection count with the local
 * database and, when they differ, imports the collection in one request or page by page,
 * announcing progress with broadcast intents. Pending login and sign-up requests are held in
 * static fields, so a repeat call can cancel them.
 */
package com.bravelix.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bravelix.model.ResponseStatus;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.provider.SyncLibraryCommand;
import com.bravelix.service.command.comic.FindUserComicsCollectionCommand;
import com.bravelix.service.command.user.CreateAccountCommand;
import com.bravelix.service.command.user.GetUserCollectionCount;
import com.bravelix.service.command.user.LoginCommand;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonParser;

public class UserManager {
	private static final String SESSION_PREFS_FILE = "user_session";
	private static final String SESSION_USERID = "user_id";
	private static final String SESSION_VALID = "valid";

	/**
	 * Broadcast actions sent during a sync: SYNCING when an import starts, SYNCED when it ends,
	 * and FAILED when a collection request faults or is aborted.
	 */
	public static final String INTENT_LIB_SYNCING = "bravelix.intent.library.SYNCING";
	public static final String INTENT_LIB_SYNCED = "bravelix.intent.library.SYNCED";
	public static final String INTENT_LIB_FAILED = "bravelix.intent.library.FAILED";

	public static final String EXTRA_PROGRESS = "extra_progress";
	public static final String EXTRA_PROGRESS_TOTAL = "extra_progress_total";
	

	private static UserManager instance;
	private Context context;
	private SharedPreferences session_prefs;
	public ArrayList<Integer> friendsIds = new ArrayList<Integer>();
	public int numOfFriends;
	
	private UserManager(Context context) {
		this.context = context;
		session_prefs = context.getSharedPreferences(SESSION_PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore the
	 * context they pass.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so the singleton does not
			// hold on to an activity.
			instance = new UserManager(context.getApplicationContext());
		}
		return instance;
	}

	public void storeSession(int userId) {
		SharedPreferences.Editor editor = session_prefs.edit();
		editor.putInt(SESSION_USERID, userId);
		editor.putBoolean(SESSION_VALID, true);
		// commit writes synchronously, so the session is saved when this method returns.
		editor.commit();
	}

	public boolean hasStoredSession() {
		// Only the valid flag is checked; the stored id is not.
		return session_prefs.getBoolean(SESSION_VALID, false);
	}

	public void deleteStoredSession() {
		SharedPreferences.Editor editor = session_prefs.edit();
		// Resets the id to 0, the same value getUserId returns when nothing was ever stored.
		editor.putInt(SESSION_USERID, 0);
		editor.putBoolean(SESSION_VALID, false);
		editor.commit();
	}

	public int getUserId() {
		return session_prefs.getInt(SESSION_USERID, 0);
	}

	/**
	 * Runs asynchronously, and the count request's result decides whether an import happens. A
	 * count of -1, a fault or an abort ends the sync with no broadcast, and a local count that
	 * matches means nothing is imported.
	 */
	public void syncLibrary() {
		final int userId = getUserId();
		new GetUserCollectionCount(userId, new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				final int serviceCount = (Integer) result;
				if (serviceCount != -1) {
					int count = ComicDBHelper.getNumberOfComics(context);
					if (count != serviceCount) {
						context.sendBroadcast(new Intent(INTENT_LIB_SYNCING));
						
						// More than 100 comics are fetched in pages of sync_pagesize. For 250
						// comics, sync_totalpage is 250 / 100 = 2, and syncWithPaging fetches
						// pages 1, 2 and 3, stopping once the page just synced is greater than 2.
						if (serviceCount > 100) {							
							sync_page = 1;
							sync_totalpage = serviceCount / sync_pagesize;
							syncWithPaging(serviceCount);
							
						} else {
							// Up to 100 comics come in a single request. Index 0 of the result
							// array is the JSON parser handed to SyncLibraryCommand with a
							// starting progress of 0, and index 1 is the HTTP entity.
							new FindUserComicsCollectionCommand(userId,
									new ServiceResponseListener() {
	
										@Override
										public void onResult(final Object result) {										
											new SyncLibraryCommand(context, (JsonParser) ((Object[])result)[0], 0, serviceCount, new Runnable() {
												@Override
												public void run() {
													// The HTTP entity is consumed only in the completion
													// callback, after SyncLibraryCommand is done with
													// the parser.
													try {
														((HttpEntity)((Object[])result)[1]).consumeContent();
													} catch (IOException e) {
														e.printStackTrace();
													}
													context.sendBroadcast(new Intent(INTENT_LIB_SYNCED));
												}
											});
										} // end of onResult(Object result)
										
										@Override
										public void onFault() {
											context.sendBroadcast(new Intent(INTENT_LIB_FAILED));
										}
	
										@Override
										public void onAborted() {
											context.sendBroadcast(new Intent(INTENT_LIB_FAILED));
										}
										
									}).execute(); // end of FindUserComicsCollectionCommand(...)
						}
					}
				}
			} // end of onResult(Object result)

			@Override
			public void onFault() {
			}

			@Override
			public void onAborted() {
			}
		}).execute();
	}// end of sync library
	
	// Fetches one page of the collection, then recurses until all pages are synced
	private void syncWithPaging(final int totalComics){
		final int userId = getUserId();
		new FindUserComicsCollectionCommand(userId, sync_page, sync_pagesize, new ServiceResponseListener(){

			@Override
			public void onResult(final  Object result) {	
				Log.d("bravelix", "sync - prev_progres:" + ((sync_page -1) * sync_pagesize) + "total:" + totalComics);
				// The progress offset counts comics from earlier pages: page 3 starts at (3 - 1) *
				// 100 = 200.
				new SyncLibraryCommand(context, (JsonParser) ((Object[])result)[0], (sync_page -1) * sync_pagesize, totalComics, new Runnable(){
					@Override
					public void run() {
						try {
							((HttpEntity)((Object[])result)[1]).consumeContent();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// sync_page advances only after a page has finished syncing, so pages are
						// requested one at a time and in order.
						if (sync_page > sync_totalpage) {
							context.sendBroadcast(new Intent(INTENT_LIB_SYNCED));
						} else { // continue
							sync_page++; 
							syncWithPaging(totalComics);
						}
					}
				});				
			}
			
			@Override
			public void onFault() {
				context.sendBroadcast(new Intent(INTENT_LIB_FAILED));
			}

			@Override
			public void onAborted() {
				context.sendBroadcast(new Intent(INTENT_LIB_FAILED));
			}
			
		}).execute();
	}
	
	// ----- Login/Sign Up ------

	private final int sync_pagesize = 100;
	/**
	 * Paging state shared by syncLibrary, which resets it, and by the chain of syncWithPaging
	 * calls, which advances it.
	 */
	private int sync_page;
	private int sync_totalpage;
	
	/**
	 * Static, so a pending request is tracked for the whole process; a non-null value means a
	 * request is in flight.
	 */
	private static ServiceResponseListener loginListener, signupListener;

	public interface LoginListener {
		void onProgress();

		void onServiceError();

		void onLoginFailed();

		void onLoginSucceeded();

		void onCancelled();
	}

	public interface SignUpListener {
		void onProgress();

		void onServiceError();

		void onSignUpFailed();

		void onSignUpSucceeded();

		void onCancelled();
	}

	/**
	 * Calling login while a request is pending does not start a new one: it aborts the pending
	 * request and reports onCancelled to the new listener. The listener is used before any null
	 * check, so it must not be null.
	 */
	public void login(String email, String password,
			final LoginListener listener) {
		if (loginListener != null) {
			loginListener.abortRequest();
			loginListener = null;
			listener.onCancelled();
		} else {
			listener.onProgress();

			loginListener = new ServiceResponseListener() {

				@Override
				public void onResult(Object result) {
					// Cleared before reporting, so login can be called again from inside a
					// listener callback.
					loginListener = null;
					// A null result (an empty or unreadable answer) is reported as a service error.
					if (result != null) {
						ResponseStatus response = (ResponseStatus) result;
						if (response.isSuccess) {
							Log.d("bravelix", "userId " + response.data);
							// data must hold the user id as a decimal string; otherwise parseInt
							// throws NumberFormatException.
							storeSession(Integer.parseInt(response.data));
							// The library sync starts before the listener is told of success.
							syncLibrary();
							if (listener != null)
								listener.onLoginSucceeded();
							
						} else {
							if (listener != null)
								listener.onLoginFailed();
						}
					} else if (listener != null) {
						listener.onServiceError();
					}
				}

				@Override
				public void onFault() {
					loginListener = null;
					if (listener != null)
						listener.onServiceError();
				}

				@Override
				public void onAborted() {
					loginListener = null;
					if (listener != null)
						listener.onCancelled();
				}

			};

			new LoginCommand(email, password, loginListener).execute();
		}
	}

	/**
	 * Unlike a repeat login, no listener is notified here; the request is aborted and the slot
	 * cleared.
	 */
	public void cancelLogin() {
		if (loginListener != null) {
			loginListener.abortRequest();
			loginListener = null;
		}
	}

	/**
	 * Works like login: a repeat call while a sign-up is pending aborts it and reports
	 * onCancelled.
	 */
	public void createAccount(String email, String username, String password,
			final SignUpListener listener) {
		if (signupListener != null) {
			signupListener.abortRequest();
			signupListener = null;
			listener.onCancelled();
		} else {
			listener.onProgress();
			signupListener = new ServiceResponseListener() {

				@Override
				public void onResult(Object result) {
					signupListener = null;

					// Unlike login, a null result is reported as a failed sign-up rather than a
					// service error.
					if (result == null) {
						if (listener != null)
							listener.onSignUpFailed();
					} else {

						ResponseStatus response = (ResponseStatus) result;
						if (response.isSuccess) {

							storeSession(Integer.parseInt(response.data));
							syncLibrary();

							if (listener != null)
								listener.onSignUpSucceeded();
							
						} else {
							if (listener != null)
								listener.onSignUpFailed();
							
						}
					}

				}

				@Override
				public void onFault() {
					signupListener = null;
					if (listener != null)
						listener.onServiceError();
				}

				@Override
				public void onAborted() {
					signupListener = null;
					if (listener != null)
						listener.onCancelled();
				}

			};

			new CreateAccountCommand(email, username, password, signupListener)
					.execute();
		}
	}

	public void cancelCreateAccount() {
		if (signupListener != null) {
			signupListener.abortRequest();
			signupListener = null;
		}
	}

}
