/*
 * Drives the Facebook screen from the settings menu and from a finished session's results.
 * Session.signIn picks who is signed in, or nobody, and Request.getLastPosted shows what a Share
 * posted. setUp signs nobody in and turns chart sharing on; each test then signs in its own user
 * before opening the screen. The tests cover a photo share and a text share switched by the chart
 * checkbox, a user without publish permission who needs a second Share, and a session finished
 * with nobody signed in.
 */
package com.torvatra.push.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 14: signing in through the stand-in, and sharing a session from the results.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	
	@Before
	public void setUp() {
		Phone.setUp();
		Phone.user("Hana", 100, 100, 100f);
		// Nobody signed in unless a test signs someone in; the third test relies on this.
		Session.signIn(null);
		GlobalControls.setFacebookShareChart(true);
	}
	
	@After
	public void tearDown() {
		Phone.tearDown();
	}
	
	/**
	 * The gender sits only in the asMap map, and may be null, as in the second test.
	 */
	static GraphUser user(final String id, final String firstName, final String name, String gender) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("gender", gender);
		return new GraphUser() {
			public String getId() { return id; }
			public String getName() { return name; }
			public String getFirstName() { return firstName; }
			public Map<String, Object> asMap() { return map; }
		};
	}
	
	/**
	 * The Facebook screen as the settings item "Facebook Login" opens it.
	 */
	static Facebook login() throws Exception {
		// The menu is started with an empty intent, and the item click is what starts the Facebook
		// screen.
		PushUpsMenu menu = Phone.start(PushUpsMenu.class, new Intent());
		shadowOf(menu).clickMenuItem(R.id.facebook_login);
		Facebook facebook = Phone.next(menu, Facebook.class);
		// Lets the screen's sign-in work reach the main thread before callers read its name field
		// or the stored login.
		Phone.idle(500);
		return facebook;
	}
	
	/**
	 * A workout's results, then Done and "Yes".
	 */
	static PushUpsResult finishSession() {
		// Six push-ups in 4000 ms as a new session; Yes answers the popup that Done brings up, and
		// click fails if no visible Yes exists.
		PushUpsResult result = Phone.start(PushUpsResult.class, ResultsTest.workoutResult(6, 4000, true));
		Phone.click(result, "Done");
		Phone.click(result, "Yes");
		return result;
	}
	
	@Test
	public void signedInUserSharesTheSessionAsPhotoOrText() throws Exception {
		// The second argument grants publish_actions; the second test signs in without it and has
		// to ask before posting.
		Session.signIn(user("42", "Ivy", "Ivy Ito", "female"), "publish_actions");
		Facebook facebook = login();
		assertEquals("Ivy Ito", WelcomeMenuTest.text(facebook, R.id.facebook_name));
		// The stored login label uses the first name, while the name fields hold the full name.
		assertEquals("Logged in as Ivy", GlobalControls.getFacebookLogin());
		assertEquals("Ivy Ito", GlobalControls.getFacebookName());
		assertEquals("female", GlobalControls.getFacebookGender());
		
		PushUpsResult result = finishSession();
		// The results screen only records this intent; the test starts the Facebook screen with it
		// directly below.
		Intent share = shadowOf(result).getNextStartedActivity();
		assertEquals(Facebook.class.getName(), share.getComponent().getClassName());
		// 4000 ms is shown with two decimals as 4.00 seconds.
		String message = "Ivy Ito completed 6 push ups in 4.00 seconds in this session!";
		
		// Chart sharing is on from setUp, so Share posts a photo whose picture is the chart
		// bitmap.
		facebook = Phone.start(Facebook.class, share);
		assertEquals(View.VISIBLE, facebook.findViewById(R.id.layout_facebook_what_to_share).getVisibility());
		assertEquals(message, WelcomeMenuTest.text(facebook, R.id.facebook_shared_message));
		Phone.click(facebook, "Share");
		Request posted = Request.getLastPosted();
		assertEquals("me/photos", posted.getGraphPath());
		Bitmap chart = posted.getParameters().getParcelable("picture");
		assertEquals(400, chart.getWidth());
		// Only the start of the name is checked; the caption may carry more text after the
		// message.
		assertTrue(posted.getParameters().getString("name").startsWith("Push Ups workout activity: " + message));
		assertTrue(facebook.isFinishing());
		
		facebook = Phone.start(Facebook.class, share);
		// Unchecking the chart option turns the share into a text post on the feed with no
		// picture.
		facebook.findViewById(R.id.facebook_checkbox_share_chart).performClick();
		Phone.click(facebook, "Share");
		Bundle text = Request.getLastPosted().getParameters();
		assertEquals("me/feed", Request.getLastPosted().getGraphPath());
		assertEquals(message, text.getString("message"));
		assertNull(text.getParcelable("picture"));
	}
	
	@Test
	public void userWithoutGenderIsStoredAndAChartShareAsksToPublishFirst() throws Exception {
		// Overwrites the records with 6, 6 and 1.5; the session gives 6 push-ups in 4 s, that is
		// 1.5 a second.
		Phone.user("Hana", 6, 6, 1.5f);
		// No permission argument, and a null gender, so the login must store the name without a
		// gender.
		Session.signIn(user("7", "Kim", "Kim Ko", null));
		login();
		assertEquals("Logged in as Kim", GlobalControls.getFacebookLogin());
		assertEquals("Kim Ko", GlobalControls.getFacebookName());
		
		PushUpsResult result = finishSession();
		Facebook facebook = Phone.start(Facebook.class, shadowOf(result).getNextStartedActivity());
		// Six push-ups in 4 s only tie the three records.
		assertEquals("Kim Ko completed 6 push ups in 4.00 seconds in this session!",
				WelcomeMenuTest.text(facebook, R.id.facebook_shared_message));
		// The first Share only asks for the publish permission, so the screen stays open; the
		// second Share then posts the photo.
		Phone.click(facebook, "Share");
		assertFalse("the permission's answer comes back to this screen", facebook.isFinishing());
		Phone.click(facebook, "Share");
		assertEquals("me/photos", Request.getLastPosted().getGraphPath());
		assertTrue(facebook.isFinishing());
	}
	
	@Test
	public void withNobodySignedInTheScreenCannotConnectAndDoneSharesNothing() throws Exception {
		// With nobody signed in the screen reports it cannot connect and keeps the plain menu
		// label.
		Facebook facebook = login();
		assertEquals("Could not connect", WelcomeMenuTest.text(facebook, R.id.facebook_name));
		assertEquals("Facebook Login", GlobalControls.getFacebookLogin());
		
		// Done with nobody signed in finishes the results screen without starting a share screen.
		PushUpsResult result = finishSession();
		assertTrue(result.isFinishing());
		assertNull(shadowOf(result).getNextStartedActivity());
	}
}
