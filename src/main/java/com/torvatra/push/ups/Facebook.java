/*
 * Screen and static helpers for logging in to Facebook and posting a push-ups message, optionally
 * with a chart image, to the user's wall. onCreate stores itself in a static field and opens the
 * active session. When launched with a message extra, it also shows the message and chart for
 * sharing. The session, the last fetched user and that activity live in static fields, so
 * openActiveSession, getUserName, getUserGender and postOnWall act on whatever this screen last
 * set. Login results and user details are also copied into GlobalControls so other screens can
 * read them without a live session.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

public class Facebook extends Activity {

	private static LoginButton loginButton;
	static ProfilePictureView profilePicture;
	/**
	 * Last user fetched by the login button or by the me request; the getters fall back to
	 * GlobalControls while it is null.
	 */
	static GraphUser user;
	private static boolean canPresentDialog;
	static Session session;
	/**
	 * Set on each onCreate and never cleared. postOnWall does nothing until it is set, and its
	 * toasts are shown on this context.
	 */
	private static Activity facebookActivity;
	/**
	 * Message from the launching intent; it keeps the previous launch's value when a later intent
	 * has no message extra.
	 */
	private static String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);
		facebookActivity = this;

		openActiveSession(Facebook.this);

		// Facebook login
		profilePicture = (ProfilePictureView) findViewById(R.id.profilePicture);
		loginButton = (LoginButton) findViewById(R.id.facebook_login_button);
		// Called when the login button fetches or clears the user; a null user puts both the
		// screen and GlobalControls back into the logged-out state.
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser fetchedUser) {
				user = fetchedUser;
				updateUserInfo();
			}
		});

		canPresentDialog = FacebookDialog.canPresentShareDialog(Facebook.this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		Intent intent = getIntent();
		// Only a launch with a message shows the share section; without one, the screen serves
		// only for login.
		if (intent.hasExtra(Constants.facebook_message)) {
			message = intent.getStringExtra(Constants.facebook_message);

			findViewById(R.id.layout_facebook_what_to_share).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_facebook_share_buttons).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.facebook_shared_chart)).setImageBitmap(GlobalControls.getFacebookChart());
			((TextView) findViewById(R.id.facebook_shared_message)).setText(message);
			updateUI();
		}

		CheckBox shareChart = (CheckBox) findViewById(R.id.facebook_checkbox_share_chart);
		shareChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GlobalControls.setFacebookShareChart(isChecked);
				updateUI();
			}
		});

		// Set the sizes if the device has a very big or very small density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only low, medium and high densities are adjusted, and high changes only the picture
		// size; any other density keeps the sizes from the layout.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW: // 120
			((ProfilePictureView) findViewById(R.id.profilePicture)).setPresetSize(ProfilePictureView.SMALL);
			((TextView) findViewById(R.id.facebook_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, convert(15));
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // 160
			((ProfilePictureView) findViewById(R.id.profilePicture)).setPresetSize(ProfilePictureView.NORMAL);
			((TextView) findViewById(R.id.facebook_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, convert(17));
			break;
		case DisplayMetrics.DENSITY_HIGH: // 240
			((ProfilePictureView) findViewById(R.id.profilePicture)).setPresetSize(ProfilePictureView.LARGE);
			break;
		}
	}

	/**
	 * Opens the active session, allowing the login UI to show (the true argument), and on an open
	 * session fetches the user's profile asynchronously. The callback writes into the given
	 * activity's views only when that activity is a Facebook screen. Other activities can
	 * therefore call this just to refresh the login state stored in GlobalControls.
	 */
	public static void openActiveSession(final Activity activity) {
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(Session activeSession, SessionState state, Exception exception) {
				if (activeSession.isOpened()) {
					Request.executeMeRequestAsync(activeSession, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser gUser, Response resp) {
							if (gUser != null && resp.getError() == null) {
								if (activity instanceof Facebook) {
									((TextView) activity.findViewById(R.id.facebook_name)).setText(gUser.getName());
									profilePicture.setProfileId(gUser.getId());
								}

								Toast.makeText(activity.getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
								GlobalControls.setFacebookLogin("Logged in as " + gUser.getFirstName());
								GlobalControls.setFacebookLoggedIn(true);
								GlobalControls.setFacebookName(gUser.getName());
								// A profile without a "gender" entry is stored as "null", which
								// matches neither gender.
								GlobalControls.setFacebookGender(String.valueOf(gUser.asMap().get("gender")));
								user = gUser;
							}
						}
					});
					// Stored as soon as the session is open, before the me request answers, so
					// postOnWall can use it even if the profile fetch fails.
					session = activeSession;
				} else {
					if (activity instanceof Facebook) {
						((TextView) activity.findViewById(R.id.facebook_name)).setText("Could not connect");
						profilePicture.setProfileId(null);
					}
					GlobalControls.setFacebookLogin("Facebook Login");
					GlobalControls.setFacebookLoggedIn(false);
				}
			}
		});
	}

	/**
	 * Fades the chart in over 500 ms when chart sharing is on, or out when it is off. The fill
	 * flags keep the final alpha, so a hidden chart stays at alpha 0 but still takes its place in
	 * the layout. The direction follows the flag in GlobalControls, not the checkbox itself.
	 */
	private void updateUI() {
		Animation anim;
		if (GlobalControls.getFacebookShareChart()) {
			anim = new AlphaAnimation(0.0f, 1.0f);
		} else {
			anim = new AlphaAnimation(1.0f, 0.0f);
		}

		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		findViewById(R.id.facebook_shared_chart).startAnimation(anim);
	}

	/**
	 * Finishes right after starting the request, so the toast from the callback shows over
	 * whichever screen is then on top. A chart share that has to ask for publish_actions first
	 * keeps this screen open, so the answer comes back here and the user can share again.
	 */
	public void shareToFacebook(View view) {
		// Computed before posting, using the same test postOnWall(Bitmap, String) applies to
		// choose between asking for publish_actions and uploading.
		boolean askingPermission = GlobalControls.getFacebookShareChart() && session != null
				&& !session.getPermissions().contains("publish_actions");
		if (GlobalControls.getFacebookShareChart())
			postOnWall(GlobalControls.getFacebookChart(), message);
		else
			postOnWall(message);
		if (!askingPermission)
			finish();
	}

	public void cancel(View view) {
		finish();
	}

	private void updateUserInfo() {
		if (user != null) {
			((TextView) findViewById(R.id.facebook_name)).setText(user.getName());
			profilePicture.setProfileId(user.getId());
			GlobalControls.setFacebookLogin("Logged in as " + user.getFirstName());
			GlobalControls.setFacebookLoggedIn(true);
			GlobalControls.setFacebookName(user.getName());
			GlobalControls.setFacebookGender(String.valueOf(user.asMap().get("gender")));
		} else {
			((TextView) findViewById(R.id.facebook_name)).setText("Could not connect");
			profilePicture.setProfileId(null);
			GlobalControls.setFacebookLogin("Facebook Login");
			GlobalControls.setFacebookLoggedIn(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(Facebook.this, requestCode, resultCode, data);
	}

	/**
	 * Prefers the live user and otherwise returns the name cached in GlobalControls by the last
	 * successful login.
	 */
	public static String getUserName() {
		if (user != null) {
			return user.getName();
		} else {
			return GlobalControls.getFacebookName();
		}
	}

	public static String getUserGender() {
		if (user != null) {
			return String.valueOf(user.asMap().get("gender"));
		} else {
			return GlobalControls.getFacebookGender();
		}
	}

	/**
	 * Posts a status update only when a Facebook screen has been created and the session already
	 * holds publish_actions. Unlike the chart variant, this method never asks for the permission,
	 * so without it nothing is posted and no toast appears.
	 */
	static void postOnWall(String message) {
		if (facebookActivity != null) {
			if ((session != null) && session.getPermissions().contains("publish_actions")) {
				Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), message, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() == null) {
							Toast.makeText(facebookActivity, "Sharing complete", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(facebookActivity, "ERROR", Toast.LENGTH_LONG).show();
						}
					}
				});

				// setParameters replaces the bundle built by newStatusUpdateRequest, so the
				// message is put again here along with the link card fields.
				Bundle params = new Bundle();
				params.putString("message", message);
				params.putString("name", "Push Ups");
				params.putString("caption", "Push Ups Android App");
				params.putString("description", "Click here to get the #PushUps trainer on Android!");
				params.putString("link", "https://play.google.com/store/apps/details?id=com.torvatra.push.ups");
				params.putString("picture", "http://images.example/app/push_ups_logo.png");

				request.setParameters(params);
				request.executeAsync();
			}
		}
	}

	/**
	 * Without publish_actions, this only asks for the permission and posts nothing; the user has
	 * to share again after granting it. With a null session, neither the request nor the post
	 * happens.
	 */
	static void postOnWall(Bitmap image, String message) {
		if (facebookActivity != null) {
			if ((session == null) || !session.getPermissions().contains("publish_actions")) {
				if (session != null) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(facebookActivity, "publish_actions"));
				}
			} else {
				Request request = Request.newUploadPhotoRequest(session, image, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() == null) {
							Toast.makeText(facebookActivity, "Sharing complete", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(facebookActivity, "ERROR", Toast.LENGTH_LONG).show();
						}
					}
				});
				// Starts from the request's own parameters, which hold the photo, and adds the
				// caption text under the name key.
				Bundle params = request.getParameters();
				params.putString("name", "Push Ups workout activity: " + message + "\n" + "Download the app from here: "
						+ "https://play.google.com/store/apps/details?id=com.torvatra.push.ups #PushUps");
				request.setParameters(params);
				request.executeAsync();
			}
		}
	}

	/**
	 * Converts sp to pixels using the display's scaled density. At 120 dpi with font scale 1 the
	 * scale is 0.75, so 15 sp gives 11.25, cast to 11 px.
	 */
	private int convert(int sp) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}
}
