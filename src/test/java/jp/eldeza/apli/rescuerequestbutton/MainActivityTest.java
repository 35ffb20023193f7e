/*
 * Drives MainActivity under Robolectric the way a user would. launch builds a fresh activity,
 * choose opens a screen from the options menu, click and type act on whatever views are shown, and
 * fix delivers a simulated GPS location through the shadow LocationManager. Saving is checked by
 * relaunching, because each launch builds a new activity that reads the same shared preferences.
 * Sent texts are read back from the shadow SmsManager and messages from ShadowToast. Before each
 * test, permissions are granted and the last SMS is cleared; after each test, the timer threads
 * are ended.
 */
package jp.eldeza.apli.rescuerequestbutton;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * find compares the whole displayed text with equals, so the button's line break must be part
	 * of the string.
	 */
	private static final String BUTTON = "救援\n要請";
	private static final String SENT = "救援要請を行いました。";
	private static final String INPUT_ERROR = "入力に誤りがあります。";

	/**
	 * Every launch call replaces this, and all helpers act on the latest activity.
	 */
	private MainActivity activity;

	@Before
	public void allowPermissionsAndClearSentSms() {
		// Granting here means launch finds the permissions already held; the permission test
		// denies two of them again afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS);
		// Clearing the record lets assertNull(lastSms()) mean that nothing was sent during this
		// test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Each location request starts a 12 s timer thread; ending them here keeps their toasts out of later tests. */
	@After
	public void endTimers() throws InterruptedException {
		// A timer thread is recognised by a MainActivity inner-class frame in its stack; join
		// waits until each one has stopped after the interrupt.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Arrays.toString(thread.getStackTrace()).contains("MainActivity$")) {
				thread.interrupt();
				thread.join();
			}
		}
	}

	@Test
	public void launchShowsTheButtonAndTheWarmUpFixSendsNothing() {
		// Only the second launch is checked, so start-up runs with a recipient already saved.
		launch();
		register("A", "1");
		launch();
		assertTrue(find(content(), BUTTON).isShown());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The launch requests a fix of its own, and delivering it must not text anyone because no
		// press happened.
		fix();
		assertNull(lastSms());
	}

	@Test
	public void rescueWithNobodyRegisteredAsksToRegister() {
		launch();
		click(BUTTON);
		assertEquals("メニューから要請先を登録してください", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rescueTextsTheMapUrlToEveryRecipient() {
		launch();
		register("A", "1");
		register("B", "2");
		// Dropping the registration toasts makes the count of 2 cover only what the press and the
		// fix show.
		ShadowToast.reset();
		click(BUTTON);
		fix();
		// The last recorded text goes to B's number, so B was sent after A.
		assertEquals("2", lastSms().getDestinationAddress());
		// The text carries the coordinates 35.5 and 139.25 from fix(), twice each inside the map
		// address.
		assertEquals("SOS!! https://www.google.co.jp/maps/place/35.5,139.25/@35.5,139.25z?hl=ja", lastSms().getText());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedNumberGetsItsToastAndTheOthersAreStillSent() {
		// Preferences are written directly to get an entry with an empty number, which the form
		// would refuse; the activity reads these keys at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("rescuerequestbutton", Context.MODE_PRIVATE).edit().putInt("sends_max", 3)
				.putString("send_mei1", "A").putString("send_naiyou1", "")
				.putString("send_mei2", "B").putString("send_naiyou2", "2").commit();
		launch();
		click(BUTTON);
		fix();
		// A's refusal shows its own toast, but B is still texted afterwards and the success toast
		// comes last.
		assertTrue(ShadowToast.showedToast("SMS送信に失敗しました。送信先電話番号の設定をご確認の上、再度お試しください。"));
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
		assertEquals("2", lastSms().getDestinationAddress());
	}

	@Test
	public void noFixWithinTwelveSecondsWarnsAndSendsNothing() throws InterruptedException {
		launch();
		register("A", "1");
		click(BUTTON);
		// The test waits past the 12 s timer in real time, then idle runs what the timer left on
		// the main looper.
		Thread.sleep(12500);
		idle();
		assertEquals("設定→ロック画面とセキュリティ→位置情報がOFFの可能性があります。", ShadowToast.getTextOfLatestToast());
		// A fix that arrives after the timeout no longer sends.
		fix();
		assertNull(lastSms());
	}

	@Test
	public void aPressShortlyBeforeTheLaunchTimerEndsStillSendsOnTheNextFix() throws InterruptedException {
		launch();
		register("A", "1");
		// Worked timing: the press comes at about 7 s and the launch timer ends near 12.5 s, when
		// the press's own timer still has about 6.5 s left. The fix must still send, so the launch
		// timer ending must not drop the pending press.
		Thread.sleep(7000);
		click(BUTTON);
		Thread.sleep(5500);
		idle();
		fix();
		assertEquals("1", lastSms().getDestinationAddress());
	}

	@Test
	public void withLocationOffLaunchAndRescueRunAndSendNothing() {
		// With location off, the launch and the press must run without throwing and without
		// texting.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
		launch();
		register("A", "1");
		click(BUTTON);
		assertNull(lastSms());
	}

	@Test
	public void permissionsAreAskedOnlyWhenMissing() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		launch();
		// The array comparison is ordered, and SEND_SMS is absent because @Before still grants it.
		assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		launch();
		// A fresh activity that already holds the permissions records no request.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void listShowsTheHeaderAndEachRecipient() {
		launch();
		register("A", "1");
		choose("要請先一覧");
		// find throws when the text is not shown, so these calls act as assertions.
		find(content(), "要請先[編集]");
		find(content(), "追加");
		find(content(), "戻る");
		// A row reads as two spaces, the name, a newline, two spaces, then the number.
		assertEquals(Arrays.asList("  A\n  1"), rows());
		// Row 1 is the first recipient, because child 0 is the header.
		find(row(1), "\u2191");
		find(row(1), "\u2193");
		find(row(1), "削除");
	}

	@Test
	public void addSavesTheRecipient() {
		launch();
		register("A", "1");
		assertEquals("要請先情報を登録しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(find(content(), BUTTON).isShown());
		assertEquals(Arrays.asList("  A\n  1"), rowsAfterRestart());
	}

	@Test
	public void formRefusesAnEmptyFieldOrANumberOtherThanDigits() {
		launch();
		choose("要請先一覧");
		click("追加");
		// The cases are an empty name, an empty number and a number with a hyphen; each must be
		// refused, and nothing is saved.
		for (String[] input : new String[][]{{"", "1"}, {"A", ""}, {"A", "090-1"}}) {
			type(input[0], input[1]);
			click("登　録");
			assertEquals(INPUT_ERROR, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList(), rowsAfterRestart());
	}

	@Test
	public void editReplacesTheTappedEntry() {
		launch();
		register("A", "1");
		register("B", "2");
		choose("要請先一覧");
		// Tapping the row's text opens the form already filled with that entry.
		row(2).findViewById(R.id.tvKoumoku).performClick();
		List<EditText> fields = views(content(), EditText.class);
		assertEquals("B", fields.get(0).getText().toString());
		assertEquals("2", fields.get(1).getText().toString());
		type("C", "3");
		click("登　録");
		// The edit replaces B in place instead of adding a third row.
		assertEquals(Arrays.asList("  A\n  1", "  C\n  3"), rowsAfterRestart());
	}

	@Test
	public void aSixthRecipientIsRefusedWhileEditingOneOfFiveWorks() {
		launch();
		// Five registrations reach the limit: a sixth add is refused, but editing row 5 still
		// replaces its contents.
		for (int ii = 1; ii <= 5; ii++) {
			register("A", "" + ii);
		}
		choose("要請先一覧");
		click("追加");
		assertEquals("要請先は最大5個までです。", ShadowToast.getTextOfLatestToast());
		row(5).findViewById(R.id.tvKoumoku).performClick();
		type("E", "9");
		click("登　録");
		assertEquals(Arrays.asList("  A\n  1", "  A\n  2", "  A\n  3", "  A\n  4", "  E\n  9"), rowsAfterRestart());
	}

	@Test
	public void arrowsSwapARowWithItsNeighbour() {
		launch();
		register("A", "1");
		register("B", "2");
		register("C", "3");
		choose("要請先一覧");
		// Worked order: A,B,C with down on row 1 becomes B,A,C, then up on row 3 (C) becomes
		// B,C,A.
		clickInRow(1, "\u2193");
		assertEquals(Arrays.asList("  B\n  2", "  A\n  1", "  C\n  3"), rows());
		clickInRow(3, "\u2191");
		assertEquals(Arrays.asList("  B\n  2", "  C\n  3", "  A\n  1"), rowsAfterRestart());
	}

	@Test
	public void deleteAsksAndOkRemoves() {
		launch();
		register("A", "1");
		register("B", "2");
		register("C", "3");
		choose("要請先一覧");
		clickInRow(2, "削除");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("削除確認", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the removal queued by the dialog button run before the rows are read.
		idle();
		assertEquals(Arrays.asList("  A\n  1", "  C\n  3"), rows());
		assertEquals(Arrays.asList("  A\n  1", "  C\n  3"), rowsAfterRestart());
	}

	@Test
	public void upOnTheFirstDownOnTheLastAndCancelChangeNothing() {
		launch();
		register("A", "1");
		register("B", "2");
		choose("要請先一覧");
		// Up on the first row, down on the last row and Cancel on the delete dialog must all leave
		// both the list and the saved data unchanged.
		clickInRow(1, "\u2191");
		clickInRow(2, "\u2193");
		clickInRow(1, "削除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("  A\n  1", "  B\n  2"), rows());
		assertEquals(Arrays.asList("  A\n  1", "  B\n  2"), rowsAfterRestart());
	}

	@Test
	public void privacyPolicyLoadsInTheWebView() {
		launch();
		choose("プライバシーポリシー");
		WebView web = activity.findViewById(R.id.webview);
		// The shadow WebView records the last loaded address without any network access.
		assertEquals("https://apps.vendor.example/android_appli/ex/privacy_policy_rescuerequestbutton.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void homePageLoadsWithJavaScriptOn() {
		launch();
		choose("Sample Home Page");
		WebView web = activity.findViewById(R.id.webview);
		assertEquals("https://apps.vendor.example/home/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void nicknameIsSavedFromItsMenuScreen() {
		launch();
		choose("ユーザー情報");
		views(content(), EditText.class).get(0).setText("Taro");
		click("登　録");
		assertEquals("ユーザー情報を登録しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(find(content(), BUTTON).isShown());
		launch();
		// The nickname is read straight from the preferences under UserName after a relaunch.
		assertEquals("Taro", activity.getSharedPreferences("rescuerequestbutton", Context.MODE_PRIVATE).getString("UserName", null));
	}

	private void launch() {
		// setup takes the activity through create, start and resume, so its views and start-up
		// work exist on return.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		// Runs everything queued on the main looper so posted UI work, toasts and dialog results
		// take effect before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the options-menu item with this title, as a tap on it does. */
	private void choose(String title) {
		// The activity fills a fresh RoboMenu itself, so the titles come from the app's own menu.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem chosen = null;
		// The last item with a matching title wins; if none matches, assertNotNull fails with the
		// title as its message.
		for (int ii = 0; ii < menu.size(); ii++) {
			if (title.equals(menu.getItem(ii).getTitle().toString())) {
				chosen = menu.getItem(ii);
			}
		}
		assertNotNull(title, chosen);
		activity.onOptionsItemSelected(chosen);
		idle();
	}

	private void register(String name, String number) {
		choose("要請先一覧");
		click("追加");
		type(name, number);
		click("登　録");
	}

	private void type(String name, String number) {
		List<EditText> fields = views(content(), EditText.class);
		// The first EditText in pre-order tree order is the name and the second is the number.
		fields.get(0).setText(name);
		fields.get(1).setText(number);
	}

	private void fix() {
		// These coordinates are the numbers the rescue test expects inside the SMS.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private View content() {
		return activity.findViewById(android.R.id.content);
	}

	private View row(int position) {
		// getChildAt counts only the rows currently laid out, and index 0 is the header.
		return views(content(), ListView.class).get(0).getChildAt(position);
	}

	private void clickInRow(int position, String text) {
		find(row(position), text).performClick();
		idle();
	}

	private void click(String text) {
		find(content(), text).performClick();
		idle();
	}

	/** The list's rows below its header, as each row's text shows them. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = views(content(), ListView.class).get(0);
		// Starting at 1 skips the header row.
		for (int ii = 1; ii < list.getChildCount(); ii++) {
			rows.add(((TextView) list.getChildAt(ii).findViewById(R.id.tvKoumoku)).getText().toString());
		}
		return rows;
	}

	private List<String> rowsAfterRestart() {
		launch();
		choose("要請先一覧");
		return rows();
	}

	private static TextView find(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			// Hidden views are skipped, and the first match in tree order is returned.
			if (view.isShown() && text.equals(view.getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	/**
	 * Depth-first and pre-order: a parent is listed before its children, which fixes the order
	 * that type and row rely on.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
				found.addAll(views(((ViewGroup) view).getChildAt(ii), type));
			}
		}
		return found;
	}
}
