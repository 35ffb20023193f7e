/*
 * Shows one full-screen button that gets a location fix and texts an SOS message with a map link
 * to each registered recipient. Recipients live in sends, whose slot 0 is a null placeholder so
 * that positions 1..n match both the list rows and the numbered preference keys. loadSends fills
 * the list at creation, and saveSends writes it back after each add, edit, move or delete. The
 * button sets sms_send_flg and calls locationStart, which registers this activity for updates and
 * starts a 12-second timer thread; onLocationChanged stops updates and sends only while the flag
 * is still set. Menu items switch the content view to the recipient list, web pages or the
 * nickname form, and those screens return by rebuilding the main layout.
 */
package jp.eldeza.apli.rescuerequestbutton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements LocationListener {

	private LocationManager      mLocationManager;
	/**
	 * Chosen once in initLocationManager from onCreate, so a provider enabled later is not used
	 * until the activity is created again.
	 */
	private String               bestProvider;
	/**
	 * Set in onResume and read in onPause, which always runs after onResume.
	 */
	private Window               window  = null;

	/**
	 * Both come from the preference file opened in onCreate; the single editor is shared by
	 * saveSends and the nickname form, and each caller commits it.
	 */
	private SharedPreferences            preferences = null;
	private SharedPreferences.Editor     editor      = null;

	/**
	 * Both stay null until the first fix; the timer thread tests lat for null to decide whether
	 * positioning failed.
	 */
	private String lat;
	private String lon;

	private static final String MAP_URL1 = "https://www.google.co.jp/maps/place/";
	private static final String MAP_URL2 = "/@";
	private static final String MAP_URL3 = "z?hl=ja";

	/**
	 * Only dspMainLayout assigns this field; the other screens build a local view of the same
	 * name.
	 */
	private LinearLayout layout_2 = null;  // 全レイアウト

	/**
	 * Index 0 always holds null and real entries sit at 1..size-1, at most 5 of them. acty lets
	 * the anonymous listeners pass the activity as the Toast context.
	 */
	private ArrayList<Koumoku>      sends    = null;
	private Activity                acty     = this;

	/**
	 * Volatile because the UI thread sets the flag and the timer thread clears it.
	 */
	private volatile boolean sms_send_flg;
	private volatile Thread  waitThread = null;  // 最後に開始した測位待ちスレッド

	private static final int  FP    = LinearLayout.LayoutParams.FILL_PARENT;  // 幅、高さの両方を画面一杯

	/**
	 * Each form assigns fresh EditTexts to these fields, and the clear and register listeners read
	 * the fields, so they act on the form built most recently. etNum is 0 for a new recipient, or
	 * the sends index being edited; delPos hands a row index to the delete dialog.
	 */
	private EditText            etKoumokuMei1 = null;
	private EditText            etKoumokuMei2 = null;
	private int                 etNum         = 0;
	private int                 delPos        = 0;

	/**
	 * UserName is loaded in onCreate and saved from the nickname form; SendName and SendNum hold
	 * the recipient form's text while it is checked and stored.
	 */
	private String        UserName          = null;
	private String        SendName          = null;
	private String        SendNum           = null;

//	　以下、ライフサイクル
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全画面表示にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		preferences = getSharedPreferences("rescuerequestbutton", MODE_PRIVATE);
		editor = preferences.edit();
		UserName = preferences.getString("UserName",null);
		// Must run before locationStart, which uses mLocationManager and bestProvider.
		initLocationManager();
		dspMainLayout();
		// Cleared before the startup request so that the first fix only records coordinates and
		// sends nothing.
		sms_send_flg = false;
		locationStart();
		// Must finish before the button is pressed, since its click handler reads sends.size().
		loadSends();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();

		window = getWindow();
		// Keeps the screen on while the button screen is in the foreground.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	protected void onPause() {
		super.onPause();

		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The activity finishes whenever it leaves the foreground, so onDestroy and its
		// locationStop follow, and the next launch goes through onCreate again.
		finish();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this listener so the location manager keeps no reference to a destroyed
		// activity.
		locationStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	//オプションメニュー作成
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, 1, 0, "要請先一覧");
		menu.add(0, 2, 0, "プライバシーポリシー");
		menu.add(0, 3, 0, "Sample Home Page");
		menu.add(0, 4, 0, "ユーザー情報");
		return true;
	}

	//オプションメニュー表示前
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	//オプションメニュー選択時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The IDs 1 to 4 match the items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case 1:
				dspKoumokuHensyu();
				return true;
			case 2:
				// Replaces the whole content with the WebView layout, so the SOS button is gone
				// from this activity's screen.
				setContentView(R.layout.main);
				WebView webview2 = (WebView) findViewById(R.id.webview);
				webview2.loadUrl("https://apps.vendor.example/android_appli/ex/privacy_policy_rescuerequestbutton.html");
				return true;
			case 3:
				setContentView(R.layout.main);
				WebView webview = (WebView) findViewById(R.id.webview);
				// JavaScript is turned on only for this page, not for the policy page.
				webview.getSettings().setJavaScriptEnabled(true);
				webview.loadUrl("https://apps.vendor.example/home/");
				return true;
			case 4:
				dspUserInfo();
				return true;
			default:
				// Unknown IDs are still reported as handled.
				return true;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Coordinates are kept as decimal strings from the doubles, ready to be joined into the
		// map link.
		lat="" + location.getLatitude();
		lon = "" + location.getLongitude();
		// Updates stop after the first fix, so each request yields one fix; the flag then decides
		// whether that fix sends anything.
		locationStop();
		if (sms_send_flg) {
			String mapUrl = MAP_URL1 + lat +
					"," + lon +
					MAP_URL2 + lat +
					"," + lon +
					MAP_URL3;
			SmsManager smsManager = SmsManager.getDefault();
			// Starts at 1 to skip the null placeholder; one message and one toast go out per
			// recipient.
			for (int ii = 1; ii < sends.size(); ii++) {
				String sendText = "";
				if (lat == null || lon == null) {
					Toast.makeText(MainActivity.this,
							"GPS情報の取得に失敗しました。現在位置不明で送信します。",
							Toast.LENGTH_SHORT).show();
					sendText = "SOS!! ";
				} else {
					sendText = "SOS!! " + mapUrl;
				}
				try {
					// No sent or delivery intents are passed, so the success toast means only that
					// the call returned; any exception, such as a missing SMS permission or an
					// invalid number, shows the failure toast for that recipient and the loop goes
					// on.
					smsManager.sendTextMessage(sends.get(ii).getKoumokuNaiyou(), null, sendText, null, null);
					Toast.makeText(MainActivity.this, "救援要請を行いました。", Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					Toast.makeText(MainActivity.this, "SMS送信に失敗しました。送信先電話番号の設定をご確認の上、再度お試しください。", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Empty bodies for the remaining LocationListener callbacks.
	 */
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {}
	@Override
	public void onProviderEnabled(String s) {}
	@Override
	public void onProviderDisabled(String s) {}

	//  メインレイアウトの表示
	public void dspMainLayout() {   // レイアウトの作成

		//  レイアウトの作成
		layout_2 = new LinearLayout(this);   // 全レイアウトのインスタンス化
		// Rebuilt on each call; this is how every other screen returns to the button.
		layout_2.setOrientation(LinearLayout.VERTICAL);
		layout_2.setBackgroundColor(Color.BLACK);      // 付加：背景色黒
		Button   btn00  = new Button(this);
		btn00.setText("救援\n要請");
		btn00.setTextSize(60);
		btn00.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A size of 1 means only the placeholder is present, so there is no one to text.
				if (sends.size() == 1) {
					Toast.makeText(acty,"メニューから要請先を登録してください",Toast.LENGTH_SHORT).show();
				} else {
					// The flag is set before the request so that the fix it produces sends; the
					// timer clears the flag 12 seconds later.
					sms_send_flg = true;
					locationStart();
				}
			}
		});
		layout_2.addView(btn00);  // メインレイアウトにボタン追加

		setContentView(layout_2);         // 全体メインレイアウト切り替え
	}

	private void dspUserInfo() {
		LinearLayout layout_2 = new LinearLayout(this);   // 全レイアウトのインスタンス化
		layout_2.setOrientation(LinearLayout.VERTICAL);
		layout_2.setBackgroundColor(Color.BLACK);      // 付加：背景色黒

		TextView  textView30  = new TextView(this);
		textView30.setText("ユーザーのニックネーム（要請先にわかる名前）");

		// Assigned to the shared field so the clear button and the register listener below both
		// reach this input.
		etKoumokuMei1 = new EditText(this);
		etKoumokuMei1.setMaxLines(1);
		etKoumokuMei1.setInputType(InputType.TYPE_CLASS_TEXT);
		// ニックネーム　消去ボタン
		Button  btnDel30  = new Button(this);
		btnDel30.setText("消去");
		btnDel30.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etKoumokuMei1.setText("");
			}
		});
		// ニックネーム　消去
		TableLayout layoutTable30 = new TableLayout(this);
		layoutTable30.setGravity(Gravity.CENTER);
		TableRow row30 =new TableRow(this);
		row30.addView(textView30);
		row30.addView(btnDel30);
		layoutTable30.addView(row30);

		layout_2.addView(layoutTable30);
		layout_2.addView(etKoumokuMei1);

		Button   btnBack  = new Button(this);
		btnBack.setText("戻　る");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dspMainLayout();
			}
		});
		Button   btnResist  = new Button(this);
		btnResist.setText("登　録");
		btnResist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the editable to SpannableStringBuilder, the type EditText uses by default;
				// another type would throw ClassCastException.
				SpannableStringBuilder sbName = (SpannableStringBuilder) etKoumokuMei1.getText();
				UserName = sbName.toString();

				editor.putString("UserName", UserName);
				// commit writes synchronously before the screen switches back.
				editor.commit();
				dspMainLayout();
				Toast.makeText(acty, "ユーザー情報を登録しました。", Toast.LENGTH_SHORT).show();
			}
		});
		TableLayout layoutTable31 = new TableLayout(this);
		layoutTable31.setGravity(Gravity.CENTER);
		TableRow row31 =new TableRow(this);
		row31.addView(btnBack);
		row31.addView(btnResist);
		layoutTable31.addView(row31);

		layout_2.addView(layoutTable31);

		setContentView(layout_2);         // 全体メインレイアウト切り替え
	}

	private void dspSendsInfo(int etNum) {
		// 新規追加時のみ件数上限をチェック
		if (etNum < 1 && sends.size()-1 >= 5) {
			Toast.makeText(this,"要請先は最大5個までです。",Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored in the field because the register listener reads MainActivity.this.etNum and the
		// parameter shadows it here.
		this.etNum = etNum;
		LinearLayout layout_2 = new LinearLayout(this);   // 全レイアウトのインスタンス化
		layout_2.setOrientation(LinearLayout.VERTICAL);
		layout_2.setBackgroundColor(Color.LTGRAY);      // 付加：背景色ライトグレー

		TextView  textView40  = new TextView(this);
		textView40.setText("要請先の名前");

		etKoumokuMei1 = new EditText(this);
		etKoumokuMei1.setMaxLines(1);
		etKoumokuMei1.setInputType(InputType.TYPE_CLASS_TEXT);
		// 項目名　取消ボタン
		Button  btnDel40  = new Button(this);
		btnDel40.setText("消去");
		btnDel40.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etKoumokuMei1.setText("");
			}
		});
		// 項目名　取消
		TableLayout layoutTable40 = new TableLayout(this);
		layoutTable40.setGravity(Gravity.CENTER);
		TableRow row40 =new TableRow(this);
		row40.addView(textView40);
		row40.addView(btnDel40);
		layoutTable40.addView(row40);

		layout_2.addView(layoutTable40);
		layout_2.addView(etKoumokuMei1);

		TextView  textView41  = new TextView(this);
		textView41.setText("要請先のSMSが繋がる電話番号(ハイフン不要)");

		etKoumokuMei2 = new EditText(this);
		etKoumokuMei2.setMaxLines(1);
		// The input accepts any text; the digit rule is enforced only at registration by isNumber.
		etKoumokuMei2.setInputType(InputType.TYPE_CLASS_TEXT);
		// 電話番号　取消ボタン
		Button  btnDel41  = new Button(this);
		btnDel41.setText("消去");
		btnDel41.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etKoumokuMei2.setText("");
			}
		});
		// 電話番号　取消
		TableLayout layoutTable41 = new TableLayout(this);
		layoutTable41.setGravity(Gravity.CENTER);
		TableRow row41 =new TableRow(this);
		row41.addView(textView41);
		row41.addView(btnDel41);
		layoutTable41.addView(row41);

		layout_2.addView(layoutTable41);
		layout_2.addView(etKoumokuMei2);

		Button   btnBack  = new Button(this);
		btnBack.setText("戻　る");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dspKoumokuHensyu();
			}
		});
		Button   btnResist2  = new Button(this);
		btnResist2.setText("登　録");
		btnResist2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpannableStringBuilder sbName = (SpannableStringBuilder) etKoumokuMei1.getText();
				SpannableStringBuilder sbNum = (SpannableStringBuilder) etKoumokuMei2.getText();
				SendName = sbName.toString();
				SendNum = sbNum.toString();

				// Both fields must be non-empty and the number made only of ASCII digits; for
				// example 0123 passes, while 01-23 and +123 fail.
				if ((SendName == null) || "".equals(SendName) ||
						(SendNum == null) || "".equals(SendNum) ||
						(isNumber(SendNum) == false)) {
					Toast.makeText(acty, "入力に誤りがあります。", Toast.LENGTH_SHORT).show();
				} else {
					if (MainActivity.this.etNum >= 1) {
						// Editing replaces the entry at its own index so the order is kept; a new
						// entry is appended at the end.
						sends.set(MainActivity.this.etNum,new Koumoku(SendName,SendNum));
					} else {
						sends.add(new Koumoku(SendName,SendNum));
					}
					saveSends();
					// After saving, control goes to the main button screen, not back to the list.
					dspMainLayout();
					Toast.makeText(acty, "要請先情報を登録しました。", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// When editing, the form is prefilled from the entry at etNum.
		if (MainActivity.this.etNum >= 1) {
			etKoumokuMei1.setText(sends.get(MainActivity.this.etNum).getKoumokuMei());
			etKoumokuMei2.setText(sends.get(MainActivity.this.etNum).getKoumokuNaiyou());
		}

		TableLayout layoutTable31 = new TableLayout(this);
		layoutTable31.setGravity(Gravity.CENTER);
		TableRow row31 =new TableRow(this);
		row31.addView(btnBack);
		row31.addView(btnResist2);
		layoutTable31.addView(row31);

		layout_2.addView(layoutTable31);
		setContentView(layout_2);         // 全体メインレイアウト切り替え
	}

	//  項目編集
	private void dspKoumokuHensyu() {
		// Rebuilt from sends on each call, so adapter positions equal sends indexes and position
		// 0, the null placeholder, becomes the header row.
		LinearLayout koumokuHensyu = new LinearLayout(this);
		koumokuHensyu.setOrientation(LinearLayout.VERTICAL);
		koumokuHensyu.setGravity(Gravity.TOP);
		koumokuHensyu.setBackgroundColor(Color.BLACK);
		// Line-List
		KoumokuHensyuArrayAdapter adapter = new KoumokuHensyuArrayAdapter(this, R.layout.listview);

		for (int ii = 0; ii < sends.size(); ii++) {
			adapter.add(sends.get(ii));
		}
		ListView listview = new ListView(this);
		listview.setAdapter(adapter);

		koumokuHensyu.addView(listview);
		setContentView(koumokuHensyu);        // 全体レイアウト切り替え
	}
	/**
	 * Row views are recycled through convertView, so each branch sets the enabled state,
	 * visibility, text and listeners of every widget it uses, and no state carries over from a
	 * row's previous position.
	 */
	private class KoumokuHensyuArrayAdapter extends ArrayAdapter<Koumoku> {
		private LayoutInflater inflater;
		private int layout;
		/**
		 * Set to the current position just before the row's listeners are created; each listener
		 * copies it into its own pos field.
		 */
		private int selKoumokuNum = 0;
		public KoumokuHensyuArrayAdapter(Context context, int resource) {
			super(context, resource);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent; later calls reuse the recycled view.
				convertView = this.inflater.inflate(this.layout, null);
			}
			if (position == 0) {
				((Button)convertView.findViewById(R.id.btnUp)).setEnabled(false);
				((Button)convertView.findViewById(R.id.btnUp)).setVisibility(View.INVISIBLE);
				((Button)convertView.findViewById(R.id.btnDwn)).setEnabled(false);
				((Button)convertView.findViewById(R.id.btnDwn)).setVisibility(View.INVISIBLE);
				((TextView)convertView.findViewById(R.id.tvBr)).setEnabled(false);
				((TextView)convertView.findViewById(R.id.tvBr)).setVisibility(View.INVISIBLE);
				((Button)convertView.findViewById(R.id.btnDel)).setEnabled(false);
				((Button)convertView.findViewById(R.id.btnDel)).setVisibility(View.INVISIBLE);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setText("要請先[編集]");
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextColor(Color.RED);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setOnClickListener(new View.OnClickListener() {
					// Replaces any edit listener left on a recycled view, so tapping the header
					// text does nothing.
					@Override
					public void onClick(View v) {
					}
				});
				((Button)convertView.findViewById(R.id.btnAdd)).setText("追加");
				((Button)convertView.findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens an empty form in add mode, subject to the limit of 5.
						dspSendsInfo(0);
					}
				});
				((Button)convertView.findViewById(R.id.btnRet)).setText("戻る");
				((Button)convertView.findViewById(R.id.btnRet)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dspMainLayout();
					}
				});
				((Button)convertView.findViewById(R.id.btnAdd)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				((Button)convertView.findViewById(R.id.btnRet)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnRet)).setVisibility(View.VISIBLE);
			} else {
				selKoumokuNum = position;
				((Button) convertView.findViewById(R.id.btnUp)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnUp)).setVisibility(View.VISIBLE);
				((Button) convertView.findViewById(R.id.btnDwn)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnDwn)).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.tvBr)).setEnabled(true);
				((TextView)convertView.findViewById(R.id.tvBr)).setVisibility(View.VISIBLE);
				((Button) convertView.findViewById(R.id.btnDel)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
				((Button)convertView.findViewById(R.id.btnUp)).setText("\u2191");
				((Button)convertView.findViewById(R.id.btnUp)).setOnClickListener(new View.OnClickListener() {
					// Copied when the listener is built, so this row keeps its own index after
					// selKoumokuNum moves on to later rows.
					int pos = selKoumokuNum;
					@Override
					public void onClick(View v) {
						// Entry 1 cannot move up. For [null,A,B,C] and pos 2, removing index 1
						// gives [null,B,C] and inserting A at 2 gives [null,B,A,C].
						if (pos > 1) {
							Koumoku koumoku = sends.remove(pos-1);
							sends.add(pos,koumoku);
							saveSends();
							// The list is rebuilt so that positions and the indexes the listeners
							// copied match the new order.
							dspKoumokuHensyu();
						}
					}
				});
				((Button)convertView.findViewById(R.id.btnDwn)).setText("\u2193");
				((Button)convertView.findViewById(R.id.btnDwn)).setOnClickListener(new View.OnClickListener() {
					int pos = selKoumokuNum;
					@Override
					public void onClick(View v) {
						// The last entry cannot move down. For [null,A,B,C] and pos 2, removing B
						// gives [null,A,C] and inserting it at 3 gives [null,A,C,B].
						if (pos < (sends.size()-1)) {
							Koumoku koumoku = sends.remove(pos);
							sends.add(pos+1, koumoku);
							saveSends();
							dspKoumokuHensyu();
						}
					}
				});
				((Button)convertView.findViewById(R.id.btnDel)).setText("削除");
				((Button)convertView.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
					int pos = selKoumokuNum;
					@Override
					public void onClick(View v) {
						// Deletion goes through a confirmation dialog instead of happening at
						// once.
						dspDialogDelData(pos);
					}
				});
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextColor(Color.WHITE);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setGravity(Gravity.LEFT);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setText("  " + sends.get(position).getKoumokuMei() + "\n" +
																				"  " + sends.get(position).getKoumokuNaiyou());
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setTextSize(20);
				((TextView)convertView.findViewById(R.id.tvKoumoku)).setOnClickListener(new View.OnClickListener() {
					int pos = selKoumokuNum;
					@Override
					public void onClick(View v) {
						// Tapping the text opens the form in edit mode for this row's index.
						dspSendsInfo(pos);
					}
				});
				((Button)convertView.findViewById(R.id.btnAdd)).setEnabled(false);
				((Button)convertView.findViewById(R.id.btnAdd)).setVisibility(View.INVISIBLE);
				((Button)convertView.findViewById(R.id.btnRet)).setEnabled(false);
				((Button)convertView.findViewById(R.id.btnRet)).setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	@Override
	public void add(Koumoku koumoku) {super.add(koumoku);}
	}

	/**
	 * delPos is copied into the OK listener's own field, the same pattern the row listeners use.
	 */
	private void dspDialogDelData(int pos) {
		delPos = pos;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("削除確認");
		builder.setMessage("削除します。\nよろしいですか？");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			private int pos = delPos;
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Later entries shift down one index; saveSends then rewrites sends_max and keys
				// 1..size-1, and loadSends reads no key at or beyond sends_max.
				sends.remove(pos);
				saveSends();
				dspKoumokuHensyu();
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		} );
		builder.show();
	}

	// 以下、Sub Program
	private void initLocationManager() {
		// LocationManager インスタンス生成
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		//  取得における情報の精度などを指定
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);      //  測定精度設定
		criteria.setPowerRequirement(Criteria.POWER_HIGH); //  電力使用状況設定
		criteria.setSpeedRequired(false);                  //  速度の要求有無
		criteria.setAltitudeRequired(false);               //  標高の要求有無
		criteria.setBearingRequired(false);                //  方位の要求有無
		criteria.setCostAllowed(true);                     //  費用の発生を許可
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH); //  水平方向の精度
		criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);   //  垂直方向の精度
		//  条件に合う有効なプロバイダを取得
		bestProvider = mLocationManager.getBestProvider(criteria, true);
	}
	private void checkPermission() {
		// Location needs either fine or coarse access; both are requested only when neither is
		// held.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					1000);
		}
		// SMS permission is checked and requested separately from location.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.SEND_SMS},
					1000);
		}
	}
	private void locationStart() {
		checkPermission();
		// Asks for a fix at most every 60000 ms and 3 m; onLocationChanged removes the updates
		// after the first fix anyway.
		// Without the location permission (its request is still unanswered) or with no enabled
		// provider (bestProvider is null) nothing is requested, and the timer below reports it.
		try {
			mLocationManager.requestLocationUpdates(bestProvider, 60000, 3, this);
		} catch (SecurityException | IllegalArgumentException e) {
		}
		//  GPS測位成功までの待ち時間
		Thread thread = new Thread(new Runnable() {
			//  GPS測位不能時のメッセージ表示用
			private Handler handler = new Handler();
			private String tstMsg = null;
			public void run() {
				try {
					Thread.sleep(12000);
				} catch (Exception e) {
				}
				//  12秒経過して測位できていなければ、不能としSMS送信も停止する
				if (lat == null) {
					// lat is null only if no fix has arrived since the activity was created; once
					// one arrives, later timers show no message.
					showToastMessage("設定→ロック画面とセキュリティ→位置情報がOFFの可能性があります。");
				}
				// Cleared 12 seconds after the latest request, so a fix that arrives later updates
				// lat and lon but sends nothing; an earlier timer leaves the flag to the latest.
				if (waitThread == Thread.currentThread()) {
					sms_send_flg = false;
				}
			}
			/**
			 *  ワーカースレッドからUIスレッドへトースト表示を依頼する
			 *
			 *  @param msg メッセージ本文
			 */
			private void showToastMessage(final String msg) {
				// Kept in a field that the posted Runnable reads when it runs on the UI thread.
				tstMsg = msg;
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(acty, tstMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		// Assigned before start so that the thread's own check already finds itself as the latest
		// timer.
		waitThread = thread;
		thread.start();
	}
	private void locationStop() {
		mLocationManager.removeUpdates(this);
	}
	private void saveSends() {
		// sends_max stores the size including the placeholder; for 3 recipients it is 4, and keys
		// send_mei1..3 and send_naiyou1..3 are written.
		int ii = sends.size();
		editor.putInt("sends_max", ii);
		for (int jj = 1; jj < ii; jj++) {
			editor.putString("send_mei" + jj, sends.get(jj).getKoumokuMei());
			editor.putString("send_naiyou" + jj, sends.get(jj).getKoumokuNaiyou());
		}
		editor.commit();
	}
	private void loadSends() {
		// With nothing saved the default 0 skips the loop, leaving only the placeholder.
		int max = preferences.getInt("sends_max", 0);
		sends = new ArrayList<>();
		// Placeholder at index 0, matching the keys that start at 1.
		sends.add(null);
		for(int ii=1; ii<max; ii++) {
			// A missing key yields null for that field.
			sends.add(new Koumoku(preferences.getString("send_mei" + ii, null),preferences.getString("send_naiyou" + ii, null)));
		}
	}

	/**
	 * An empty string fails because the pattern needs at least one digit; the pattern is compiled
	 * on each call.
	 */
	public static boolean isNumber(String strVal){    // 数値チェック　戻り値：true..数値　false..数値以外　引数：チェック対象文字列
		if(strVal != null){
			return Pattern.compile("^[0-9]+$").matcher(strVal).matches();
		} else {
			return false;
		}
	}
}
