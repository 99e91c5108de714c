/*
 * Shows an email sign-up/sign-in form with an optional Facebook sign-in, and records the resulting
 * account in MIStorage. The constructor inflates the layout and builds the email-domain suggestion
 * adapter. toggleView must run before the form is used: it flips the mode, looks up the widgets
 * into the fields and wires the buttons. attemptSubmit validates the fields and hands them to
 * submit, which calls MIUsersController.bind and branches on the returned code "c". A success, by
 * email or through the Facebook web flow, stores the account, dismisses the users UI and notifies
 * the shared huUserListener.
 */
package com.zalmerel.spine.huspine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalmerel.spine.huvendor.MIModelController;
import com.zalmerel.spine.huvendor.MIResultHandler;
import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
class MISignUpInView extends MINavigatedView {
	
	/**
	 * Kept as an Activity because it is used for string lookups, toasts, dialogs and keyboard
	 * hiding, not just as a Context.
	 */
	private Activity context;
	private MIEmailAdapter adapter;
	private View mFormWrapperView;
	/**
	 * The widget fields stay null until toggleView runs, so attemptSubmit depends on toggleView
	 * having been called first.
	 */
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private EditText mConfirmView;
	/**
	 * True means the confirm field and help button are shown. It starts true, but toggleView flips
	 * it before applying it, so the first toggleView call produces sign-in mode.
	 */
	private boolean signupMode;
	
	public MISignUpInView(Activity context) {
		super(context);
		this.context = context;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);

		this.setLayoutParams(params);
 
	    LinearLayout subInflatedLayout = (LinearLayout)inflate(context, 
	            MIUtils.getResourceIdByName(context.getPackageName(), "layout", "mispine_signupin"), null);
	    this.addView(subInflatedLayout, params);
		this.signupMode = true;
		ArrayList<String> domains = new ArrayList<String>();
		domains.add("@gmail.com");
		domains.add("@hotmail.com");
		domains.add("@yahoo.com");
		domains.add("@outlook.com");
		domains.add("@live.com");
		domains.add("@qq.com");
		domains.add("@126.com");
		domains.add("@163.com");
		domains.add("@games.example");
		// The adapter is built once from the application context with the domain suffixes above,
		// and toggleView attaches it to the email field.
		adapter = new MIEmailAdapter(context.getApplicationContext(), android.R.layout.simple_list_item_1, domains);
	}
	
	/**
	 * Unlike the Activity constructor, this one does not inflate the layout itself. The cast
	 * requires the inflating context to be an Activity, or it throws ClassCastException.
	 */
	public MISignUpInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (Activity) context;
		this.signupMode = true;
		ArrayList<String> domains = new ArrayList<String>();
		domains.add("@gmail.com");
		domains.add("@hotmail.com");
		domains.add("@yahoo.com");
		domains.add("@outlook.com");
		domains.add("@live.com");
		domains.add("@qq.com");
		domains.add("@126.com");
		domains.add("@163.com");
		domains.add("@games.example");
		adapter = new MIEmailAdapter(context.getApplicationContext(), android.R.layout.simple_list_item_1, domains);
	}
	
	/**
	 * Rebuilds the form for the opposite mode. It captures the typed email and password from the
	 * previous field references first, then looks the widgets up again by resource name and
	 * restores the text afterwards.
	 */
	public void toggleView() {
		signupMode = !signupMode;
		String email = "";
		String password = "";
		if (mEmailView != null) {
			email = mEmailView.getText().toString();
		}
		if (mPasswordView != null) {
			password = mPasswordView.getText().toString();
		}
		mEmailView = (AutoCompleteTextView) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_email"));
		mPasswordView = (EditText) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_password"));
		mConfirmView = (EditText) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_confirm_password"));
		mFormWrapperView = findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_form_wrapper"));
		Button toggleButton = (Button) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_toggle_button"));
		Button submitButton = (Button) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_submit_button"));
		Button facebookButton = (Button) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_facebook_button"));
		Button helpButton = (Button) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_help_button"));
		
		// A threshold of 1 opens suggestions after the first typed character, and the drop-down is
		// capped at 320 pixels high.
		mEmailView.setThreshold(1);
		mEmailView.setDropDownHeight(320);
		mEmailView.setAdapter(adapter);
		// The confirm field uses GONE rather than INVISIBLE, so in sign-in mode it takes no space.
		// The help button is hidden further down for sign-in mode.
		if (signupMode) {
			mConfirmView.setVisibility(View.VISIBLE);
			helpButton.setVisibility(View.VISIBLE);
			toggleButton.setText(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_already_have_an_account_sign_in")));
			submitButton.setText(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_sign_up_now")));
		} else {
			mConfirmView.setVisibility(View.GONE);
			toggleButton.setText(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_not_registered_yet_sign_up_now")));
			submitButton.setText(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_sign_in")));
		}
		toggleButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// Empty captured strings are skipped, so on the very first call nothing is written into
		// the fields.
		if (mEmailView != null && email.length() > 0) {
			mEmailView.setText(email);
		}
		if (mPasswordView != null && password.length() > 0) {
			mPasswordView.setText(password);
		}
		
		// Each toggle replaces the previous listeners, because a view holds only one click
		// listener, so repeated toggles do not stack handlers.
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleView();
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSubmit();
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Facebook path opens the server's "/i/facebook/new/" URL in a web view and
				// handles the result map that the web listener receives.
				MIModelController myAccountController = new MIModelController();
				String url = myAccountController.fullURL("/i/facebook/new/", false);
				Map<String, String> params = new HashMap<String, String>();
				params.put("url", url);
				MIWebListener myWebListener = new MIWebListener() {
					@Override
					public void onSuccess(Map result) {
						if (result.containsKey("result")) {
							Map<String, Object> resultHash = (Map) result.get("result");
							Integer c = (Integer) resultHash.get("c");
							// Code 400 triggers the privilege request instead of any account
							// handling. This is the same rule used in submit.
							if (c == 400) {
								HUSpine.askPrivilege(context, null);
							} else {
								Map<String, Object> d = (Map) resultHash.get("d");
								// A success needs a code below 399 and an "account" entry in "d".
								// Anything else, including a missing "d", falls through to the
								// error toast.
								if (c < 399 && d != null && d.containsKey("account")) {
									HashMap user = new HashMap();
									Map accounts = new HashMap();
									if (MIStorage.sharedManager().storage.containsKey("localAccounts")) {
										accounts = (Map) MIStorage.sharedManager().storage.get("localAccounts");
									}
									Map<String, Object> account = (Map) d.get("account");
									String uid = (String) account.get("uid");
									String ts = (String) account.get("ts");
									String fid = (String) account.get("fid");
									user.put("uid", uid);
									// Facebook accounts are always marked secure, whereas the
									// email path derives "secure" from whether the account's email
									// validates.
									user.put("secure", true);
									user.put("ts", ts);
									user.put("verifier", MIUtils.verify(uid, ts));
									// localAccounts maps uid to the full account map returned by
									// the server, and currentAccountId points at the entry just
									// added. The earlier map is reused so other stored accounts
									// are kept.
									accounts.put(uid, account);
									MIStorage.sharedManager().storage.put("localAccounts", accounts);
									MIStorage.sharedManager().storage.put("currentAccountId", uid);
									MIStorage.sharedManager().storage.put("facebookId", fid);
									MIStorage.sharedManager().save();
									
									String message = (String) resultHash.get("m");
									message = MIUtils.translateMessage(message);
									
									Toast aToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
									aToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									aToast.show();
									// The users UI is dismissed before the listener receives the
									// user map containing uid, ts, secure and verifier.
									MIMenuViewController.sharedManager().dismissUsers();
									if (MIMenuViewController.sharedManager().huUserListener != null) {
										MIMenuViewController.sharedManager().huUserListener.onSuccess(user);
									}
								} else {
									String message = (String) resultHash.get("m");
									if (message == null) {
										message = "Unknown error occurred";
									}
									message = MIUtils.translateMessage(message);
									
									Toast aToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
									aToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									aToast.show();
								}
							}
						}
					}

					@Override
					public void onFailure(Object result) {
					}
				};
				MIMenuViewController.sharedManager().showWeb(context, myWebListener, params);
			}
		});

		// Re-applies the sign-in rule for the help button after its listeners are set. Sign-up
		// mode made it visible above.
		if (!signupMode) {
			helpButton.setVisibility(View.GONE);
		}
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tools view is toggled before being pushed so that its own widgets are wired,
				// mirroring how this view is prepared.
				MIToolsView myView = new MIToolsView(context);
				myView.toggleView();
				navigationView.pushView(myView);
			}
		});
	}
	
	/**
	 * Checks password, then email, then confirmation, and each failing check overwrites focusView.
	 * The last failure in that order gets focus: with an empty email and a mismatched
	 * confirmation, focus lands on the confirm field.
	 */
	public void attemptSubmit() {
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		String confirm = mConfirmView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_this_field_is_required")));
			focusView = mPasswordView;
			cancel = true;
		} else if (!isPasswordValid(password)) {
			mPasswordView.setError(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_password_is_too_short")));
			focusView = mPasswordView;
			cancel = true;
		} else {
			mPasswordView.setError(null);
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_this_field_is_required")));
			focusView = mEmailView;
			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_email_address_is_invalid")));
			focusView = mEmailView;
			cancel = true;
		} else {
			mEmailView.setError(null);
		}
		
		// The confirmation is only compared in sign-up mode. In sign-in mode its error is cleared
		// even though the field is hidden.
		if (signupMode && !password.equals(confirm)) {
			mConfirmView.setError(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_password_does_not_match")));
			focusView = mConfirmView;
			cancel = true;
		} else {
			mConfirmView.setError(null);
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the last
			// form field with an error.
			focusView.requestFocus();
		} else {
			// "confirm" is sent only in sign-up mode, so sign-in requests carry just email and
			// password.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", email);
			params.put("password", password);
			if (signupMode) {
				params.put("confirm", confirm);
			}
			submit(params);
		}
	}
	
	/**
	 * Hides the keyboard and shows progress before the request. Both result callbacks hide the
	 * progress again before doing anything else.
	 */
	public void submit(final Map<String, String> params) {
	    this.hideKeyboard(context);

		MIMenuViewController.sharedManager().showProgress();
		MIUsersController myAccountController = new MIUsersController();
		MIResultHandler myResultHandler = new MIResultHandler() {
			@Override
			public void onSuccess(HashMap result, Throwable error) {
				MIMenuViewController.sharedManager().hideProgress();
				// Codes are grouped as follows: 400 asks for privilege, below 300 is success,
				// above 1000 shows a yes/no dialog, and everything else shows a long toast.
				Integer c = (Integer) result.get("c");
				if (c == 400) {
					HUSpine.askPrivilege(context, null);
				} else {
					Map<String, Object> d = (Map) result.get("d");
					
					String message = (String) result.get("m");
					if (message == null) {
						message = "Unknown error occurred";
					}
					message = MIUtils.translateMessage(message);
				
					// On success "d" must be present, since it is read without a null check.
					if (c < 300) {
						// An "muid" value, when returned, is stored and is persisted by the save
						// call below together with the account.
						Object muid = d.get("muid");
						if (muid != null) {
							MIStorage.sharedManager().storage.put("muid", muid);
						}
						
						HashMap user = new HashMap();
						if (d.containsKey("account")) {
							Map accounts = new HashMap();
							if (MIStorage.sharedManager().storage.containsKey("localAccounts")) {
								accounts = (Map) MIStorage.sharedManager().storage.get("localAccounts");
							}
							Map<String, Object> account = (Map) d.get("account");
							String uid = (String) account.get("uid");
							String ts = (String) account.get("ts");
							user.put("uid", uid);
							user.put("ts", ts);
							// "secure" is true only when the stored account's email passes the
							// same validation as the form.
							user.put("secure", MIUtils.validateEmail((String) account.get("email")));
							user.put("verifier", MIUtils.verify(uid, ts));
							accounts.put(uid, account);
							MIStorage.sharedManager().storage.put("localAccounts", accounts);
							MIStorage.sharedManager().storage.put("currentAccountId", uid);
						}
						// The email is stored as typed, while the password is stored only through
						// hashPassword.
						MIStorage.sharedManager().storage.put("currentEmail", params.get("email"));
						MIStorage.sharedManager().storage.put("currentPassword", MIUtils.hashPassword(params.get("password")));
						MIStorage.sharedManager().save();
						
						Toast aToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
						aToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						aToast.show();
						MIMenuViewController.sharedManager().dismissUsers();
						if (MIMenuViewController.sharedManager().huUserListener != null) {
							MIMenuViewController.sharedManager().huUserListener.onSuccess(user);
						}
					} else if (c > 1000) {
						// Only code 4030 gets an action on YES. For other codes above 1000 the
						// dialog is informational, and both buttons just close it.
						DialogInterface.OnClickListener onClickListener = null;
						if (c == 4030) {
							onClickListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Sends destroy with an empty parameter map. Unless that
									// returns 400, the form is submitted again from the current
									// field contents.
									MIUsersController controller = new MIUsersController();
									HashMap<String, String> params = new HashMap<String, String>();
									MIResultHandler myResultHandler = new MIResultHandler() {
										@Override
										public void onSuccess(HashMap result, Throwable error) {
											Integer c = (Integer) result.get("c");
											if (c == 400) {
												HUSpine.askPrivilege(context, null);
											} else {
												attemptSubmit();
											}
										}
										@Override
										public void onFailure(Object result, Throwable error) {
										}
					                };
					                controller.destroy(params, myResultHandler);
									dialog.cancel();
								}
							};
						}
						
						String AlertTitle = MIUtils.translateMessage("Alert");
						String AlertNO = MIUtils.translateMessage("NO");
						String AlertYES = MIUtils.translateMessage("YES");
						new AlertDialog.Builder(context)
							.setTitle(AlertTitle)
							.setMessage(message)
							.setIcon(MIUtils.getResourceIdByName(MIStorage.sharedManager().context.getPackageName(), "drawable", "mispine_icon_default_small"))
							.setNegativeButton(AlertNO, null)
							.setPositiveButton(AlertYES, onClickListener)
							.show();
					} else {
						// Code 402 moves the form into sign-up mode if needed and focuses the
						// confirm field. Because toggleView restores the typed email and password,
						// the user only has to add the confirmation.
						if (c == 402) {
							if (signupMode == false) {
								toggleView();
							}
							mConfirmView.requestFocus();
						}
						Toast aToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
						aToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						aToast.show();
					}
				}
			}

            @Override
            public void onFailure(Object result, Throwable error) {
				MIMenuViewController.sharedManager().hideProgress();
				// Transport failures show the throwable's message untranslated, unlike server
				// messages, which pass through translateMessage.
				String message = error.getMessage();
				if (message == null) {
					message = "Unknown error occurred";
				}
				Toast aToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				aToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				aToast.show();
            }
        };
        myAccountController.bind(params, myResultHandler);
	}
	
	private boolean isNameValid(String name) {
		// Accepts names of five or more characters.
		return name.length() > 4;
	}
	
	private boolean isEmailValid(String email) {
		return MIUtils.validateEmail(email);
	}

	private boolean isPasswordValid(String password) {
		// Requires at least six characters: "abcde" fails and "abcdef" passes.
		return password.length() > 5;
	}
	
	/**
	 * Does nothing when no view in the window has focus, since the token comes from the focused
	 * view.
	 */
	public static void hideKeyboard(Activity activity) {
	    View view = activity.getWindow().getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
}
