/*
 * Lets the user set the light color of one device group over Bluetooth Low Energy, using four
 * sliders and four number fields for red, green, blue and white, sixteen preset buttons that send
 * fixed commands, one button that opens a white screen, and six user slots kept in shared
 * preferences. Global.RED, GREEN, BLUE and WHITE are the shared state: sliders, fields and slots
 * write them, getCommand turns them into a command string, and setDirectStaticColor sends it to
 * the active devices through the application's BLE manager unless a preset click is in progress.
 * onCreate must build the UI before asking the manager for the group's devices, because the group
 * id comes from the intent extras read there. The save button asks for confirmation and then sends
 * a fixed sequence of save and mode commands. A dropped connection brings up a reconnect dialog.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldanex.programmer.view.VerticalSeekBar;
import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.CustomSharedPreferences;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

/**
 * Implements View.OnClickListener so that one onClick receives every button and text link
 * registered with setOnClickListener(this) and tells them apart by view id. The long presses on
 * the six user slots and the Done actions of the four text fields use their own anonymous
 * listeners instead.
 */
public class ColorDirectActivity extends Activity implements View.OnClickListener {
	private final String TAG = "ColorDirectActivity";

	private ImageView imgViewBack, imgViewForward;
	private TextView txtViewBack, txtViewTitle, txtViewForward;
	private EditText editRed, editGreen, editBlue, editWhite;
	private VerticalSeekBar seekBarRed, seekBarGreen, seekBarBlue, seekBarWhite;
	private Button btnSave;
	private Button btnColor1, btnColor2, btnColor3, btnColor4, btnColor5,
			btnColor6, btnColor7, btnColor8, btnColor9, btnColor10, btnColor11,
			btnColor12, btnColor13, btnColor15, btnColor16, btnColor17,
			btnColor18, btnColor19, btnColor20, btnColor21, btnColor22,
			btnColor23, btnColor24;

	/**
	 * Last ARGB color built by changeSaveButtonColor from Global.RED, GREEN and BLUE, or loaded
	 * from a user slot. Clicking an empty slot stores this value. It already holds a real color
	 * before any slot click, because initUI calls changeSaveButtonColor before the slot buttons
	 * get their listeners.
	 */
	private int mColorValue = 0;
	/**
	 * Most recent color command. Every path that sends it assigns it first: the preset cases in
	 * onClick write a fixed string, and setDirectStaticColor writes the output of getCommand.
	 */
	private String mSaveColorCmd = "Sc00017";
	/**
	 * While true, setDirectStaticColor sends nothing. The preset cases set it before moving the
	 * sliders and clear it after their own sends. Any slider callbacks fired while
	 * changeSliderColor moves the sliders therefore do not each send a command of their own.
	 */
	private boolean mClickPredefinedColor = false;
	/**
	 * Chooses which mode command showSaveColorDialog sends. Only preset 18 sets it to true, and
	 * every other color button click resets it to false. Back, forward and save leave it
	 * unchanged.
	 */
	private boolean mIsDMXMode = false;

	// Group whose devices are controlled from this screen.
	private int mGroupId = -1;
	/**
	 * Shown as the screen title. It is replaced by the groupName extra when the intent carries
	 * extras.
	 */
	private String mGroupName = "";

	/**
	 * initUI has to run first. It looks up the text fields that setEditDoneEvent attaches to, and
	 * it reads mGroupId from the intent extras that createActiveGroupDevices then uses. Without
	 * extras the id stays -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_direct);

		initUI();

		setEditDoneEvent();

		// Resets the shared function type in Global each time this screen is created.
		Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;

		// The BLE manager is prepared in three ordered steps: reset its set of active devices,
		// fill it with the devices of mGroupId, then connect them. Every
		// sendCommandToActiveDevices call in this class targets those active devices.
		MainApplication.getMainApplicationInstance()
				.getMainApplicationBleManager().initializeActiveDevices();
		MainApplication.getMainApplicationInstance()
				.getMainApplicationBleManager()
				.createActiveGroupDevices(mGroupId);
		MainApplication.getMainApplicationInstance()
				.getMainApplicationBleManager().connectActiveDevices();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

	}

	/**
	 * A new CommunicationListener is registered on the shared BLE manager each time the activity
	 * starts, including when the user returns from another screen.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		registerCommunicationListener();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Routes every click by view id. Presets 1–12 and 15–18 send fixed commands, preset 13 opens
	 * another screen, slots 19–24 store or recall a user color, and the save button opens a
	 * confirmation dialog. Any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
		case R.id.txt_back: {
			// Back returns RESULT_OK to the caller and finishes. The intent only carries the
			// result, so the class it names is not launched from here.
			Intent intent = new Intent(this, ColorControlActivity.class);

			setResult(RESULT_OK, intent);
			finish();

			break;
		}
		case R.id.img_forward:
		case R.id.txt_forward: {
			// Forward starts the group screen without finishing, so this activity stays on the
			// back stack.
			Intent intent = new Intent(this, GroupActivity.class);

			startActivity(intent);

			break;
		}
		case R.id.btn_direct_color_1: {
			mIsDMXMode = false;
			// This pattern is shared by presets 1–12 and 15–17. Raise the flag, move sliders and
			// fields to the preset through changeSliderColor, and tint the save button with the
			// preset's resource color. Then send the override enable command followed by the fixed
			// color command. The flag keeps slider callbacks from sending their own commands in
			// between.
			mClickPredefinedColor = true;
			changeSliderColor(1);
			// changeSettingButtonColor tints the button without touching mColorValue, unlike
			// changeSaveButtonColor.
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte1));
			// A fixed command in the same form getCommand builds: the prefix S4000, four two-digit
			// uppercase hex fields and a newline. It is kept in mSaveColorCmd as well as sent.
			mSaveColorCmd = "S4000FF000000\n";

			// Override is enabled first. The second call carries the color command under the same
			// override sub type.
			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			// Cleared only after both sends, so later slider moves and text entries send live
			// commands again.
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_2: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(2);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte2));
			mSaveColorCmd = "S400000FF0000\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_3: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(3);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte3));
			mSaveColorCmd = "S4000FFFF0000\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_4: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(4);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte4));
			mSaveColorCmd = "S40000000FF00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_5: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(5);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte5));
			mSaveColorCmd = "S4000FF00FF00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_6: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(6);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte6));
			mSaveColorCmd = "S400000FFFF00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_7: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(7);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte7));
			mSaveColorCmd = "S4000FFDAAB00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_8: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(8);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte8));
			mSaveColorCmd = "S4000FF808000\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_9: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(9);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte9));
			mSaveColorCmd = "S40000186C900\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_10: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(10);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte10));
			mSaveColorCmd = "S4000EE82EE00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_11: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(11);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte11));
			mSaveColorCmd = "S40000D98BA00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_12: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(12);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.platte12));
			mSaveColorCmd = "S4000FFC35500\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		// Preset 13 sends nothing and leaves the sliders and the flag alone. It only opens the
		// white screen on top of this one.
		case R.id.btn_direct_color_13: {
			mIsDMXMode = false;

			Intent intent = new Intent(this, WhiteStaticActivity.class);

			startActivity(intent);

			break;
		}
		case R.id.btn_direct_color_15: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			// For presets 15–17, changeSliderColor sets the white slider and field (255 for 15 and
			// 17, 0 for 16). The command sent is still the fixed string assigned below.
			changeSliderColor(15);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.white3));
			mSaveColorCmd = "S4000000000FF\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_16: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(16);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.white4));
			mSaveColorCmd = "S4000FFFFFF00\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_17: {
			mIsDMXMode = false;
			mClickPredefinedColor = true;
			changeSliderColor(17);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.white5));
			mSaveColorCmd = "S4000FFFFFFFF\n";

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_OVERRIDE_ENABLE_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
			mClickPredefinedColor = false;

			break;
		}
		case R.id.btn_direct_color_18: {
			// Preset 18 is the only button that sets DMX mode. That later makes the save dialog
			// send the DMX512 mode command instead of the static color one.
			mIsDMXMode = true;
			mClickPredefinedColor = true;
			changeSliderColor(18);
			changeSettingButtonColor(btnSave,
					getResources().getColor(R.color.white6));
			mSaveColorCmd = "S400000000000\n";

			// Unlike the other presets, this one sends the DMX512 mode command where they send
			// override enable. It then sends the fixed color command and ends by disabling
			// override.
			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
							Global.SET_MODE_NORMALDMX512_CMD);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);

			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_OVERRIDE_DISABLE_CMD);
			mClickPredefinedColor = false;
			// Also resets the shared color-wheel first-touch flag in Global. No other button in
			// this class changes it.
			Global.gFirstTouchColorWheel = false;

			break;
		}
		// User slots 19–24 share one pattern, keyed color1 to color6. A stored 0 means the slot is
		// empty, and a click then saves the current color into it without sending anything.
		// Otherwise the click loads the stored color into the globals, moves the sliders, sends
		// the color and enables override.
		case R.id.btn_direct_color_19: {
			mIsDMXMode = false;

			// A saved value is never 0 because it comes from Color.rgb, which sets the alpha byte
			// to 0xFF. For example, black is stored as 0xFF000000, which is -16777216 as an int.
			// Only an unset key or a reset slot reads 0.
			if (CustomSharedPreferences.getPreferences("color1", 0) == 0) {
				// mColorValue is the color last built from the globals by changeSaveButtonColor.
				// The three getters split it back into red, green and blue, dropping the alpha
				// byte.
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				// Clearing the label and tinting the button show that the slot now holds a color.
				// initDirectColorButtons does the same at start-up for stored slots.
				btnColor19.setText("");
				((GradientDrawable) btnColor19.getBackground())
						.setColor(mColorValue);

				// Persisting under color1 makes the next click take the load branch. A long press
				// resets the key to 0.
				CustomSharedPreferences.setPreferences("color1", mColorValue);
			} else {
				// The stored value is read again for each channel below, with mColorValue as the
				// default. That default applies only if the key is missing.
				mColorValue = CustomSharedPreferences.getPreferences("color1", 0);
				
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color1", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color1", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color1", mColorValue));
				
				// Passing 19 selects the branch of changeSliderColor that copies the globals to
				// the sliders. White keeps Global.WHITE because slots store only red, green and
				// blue.
				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				// mClickPredefinedColor is false here, so this sends the command built from the
				// loaded globals. The override enable command follows it, the reverse of the order
				// the presets use.
				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}

			break;
		}
		// Works like slot 19, with key color2 and button btnColor20. It also passes 19 to
		// changeSliderColor, as every user slot does.
		case R.id.btn_direct_color_20: {
			mIsDMXMode = false;
			if (CustomSharedPreferences.getPreferences("color2", 0) == 0) {
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				btnColor20.setText("");
				((GradientDrawable) btnColor20.getBackground())
						.setColor(mColorValue);

				CustomSharedPreferences.setPreferences("color2", mColorValue);
			} else {
				mColorValue = CustomSharedPreferences.getPreferences("color2", 0);
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color2", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color2", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color2", mColorValue));

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}
			break;
		}
		case R.id.btn_direct_color_21: {
			mIsDMXMode = false;
			if (CustomSharedPreferences.getPreferences("color3", 0) == 0) {
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				btnColor21.setText("");
				((GradientDrawable) btnColor21.getBackground())
						.setColor(mColorValue);

				CustomSharedPreferences.setPreferences("color3", mColorValue);
			} else {
				mColorValue = CustomSharedPreferences.getPreferences("color3", 0);
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color3", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color3", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color3", mColorValue));

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}
			break;
		}
		case R.id.btn_direct_color_22: {
			mIsDMXMode = false;
			if (CustomSharedPreferences.getPreferences("color4", 0) == 0) {
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				btnColor22.setText("");
				((GradientDrawable) btnColor22.getBackground())
						.setColor(mColorValue);

				CustomSharedPreferences.setPreferences("color4", mColorValue);
			} else {
				mColorValue = CustomSharedPreferences.getPreferences("color4", 0);
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color4", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color4", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color4", mColorValue));

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}
			break;
		}
		case R.id.btn_direct_color_23: {
			mIsDMXMode = false;
			if (CustomSharedPreferences.getPreferences("color5", 0) == 0) {
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				btnColor23.setText("");
				((GradientDrawable) btnColor23.getBackground())
						.setColor(mColorValue);

				CustomSharedPreferences.setPreferences("color5", mColorValue);
			} else {
				mColorValue = CustomSharedPreferences.getPreferences("color5", 0);
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color5", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color5", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color5", mColorValue));

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}

			break;
		}
		case R.id.btn_direct_color_24: {
			mIsDMXMode = false;
			if (CustomSharedPreferences.getPreferences("color6", 0) == 0) {
				Global.RED = getRedColor(mColorValue);
				Global.GREEN = getGreen(mColorValue);
				Global.BLUE = getBlue(mColorValue);

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				btnColor24.setText("");
				((GradientDrawable) btnColor24.getBackground())
						.setColor(mColorValue);

				CustomSharedPreferences.setPreferences("color6", mColorValue);
			} else {
				mColorValue = CustomSharedPreferences.getPreferences("color6", 0);
				Global.RED = getRedColor(CustomSharedPreferences
						.getPreferences("color6", mColorValue));
				Global.GREEN = getGreen(CustomSharedPreferences
						.getPreferences("color6", mColorValue));
				Global.BLUE = getBlue(CustomSharedPreferences
						.getPreferences("color6", mColorValue));

				changeSliderColor(19);
				changeSaveButtonColor(btnSave);

				setDirectStaticColor();

				MainApplication.getMainApplicationInstance()
						.getMainApplicationBleManager()
						.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
								Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
								Global.SET_OVERRIDE_ENABLE_CMD);
			}

			break;
		}
		// Sends nothing itself. The dialog sends the save commands only if the user confirms.
		case R.id.btn_direct_color_save: {
			showSaveColorDialog();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Finds the views, reads the group from the intent extras, and fills sliders and text fields
	 * from Global before any change listener exists.
	 */
	private void initUI() {
		Global.hideStatusbar(this);

		imgViewBack = (ImageView) findViewById(R.id.img_back);
		imgViewBack.setOnClickListener(this);

		txtViewBack = (TextView) findViewById(R.id.txt_back);
		txtViewBack.setText(R.string.txt_move_to_colorcontrol);
		txtViewBack.setOnClickListener(this);

		txtViewTitle = (TextView) findViewById(R.id.txt_title);

		imgViewForward = (ImageView) findViewById(R.id.img_forward);
		imgViewForward.setOnClickListener(this);
		
		txtViewForward = (TextView) findViewById(R.id.txt_forward);
		txtViewForward.setText(R.string.txt_move_to_group);
		txtViewForward.setOnClickListener(this);
		
		editRed = (EditText) findViewById(R.id.txt_red);
		editGreen = (EditText) findViewById(R.id.txt_green);
		editBlue = (EditText) findViewById(R.id.txt_blue);
		editWhite = (EditText) findViewById(R.id.txt_white);

		seekBarRed = (VerticalSeekBar) findViewById(R.id.vt_red);
		seekBarGreen = (VerticalSeekBar) findViewById(R.id.vt_green);
		seekBarBlue = (VerticalSeekBar) findViewById(R.id.vt_blue);
		seekBarWhite = (VerticalSeekBar) findViewById(R.id.vt_white);

		btnSave = (Button) findViewById(R.id.btn_direct_color_save);
		btnSave.setOnClickListener(this);

		// Only groupId and groupName are kept from the extras. If extras exist but lack groupId,
		// Bundle.getInt returns 0 rather than the field's -1.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getInt("red");
			extras.getInt("green");
			extras.getInt("blue");
			extras.getInt("white");

			mGroupId = extras.getInt("groupId");
			mGroupName = extras.getString("groupName");
		}

		txtViewTitle.setText(mGroupName);

		// A 0–255 range keeps each channel within the two hex digits that getCommand pads to.
		seekBarRed.setMax(255);
		seekBarGreen.setMax(255);
		seekBarBlue.setMax(255);
		seekBarWhite.setMax(255);

		// Progress is set before setListener attaches the change listeners. Filling the sliders
		// here therefore neither rewrites Global nor sends a command.
		seekBarRed.setProgress(Global.RED);
		seekBarGreen.setProgress(Global.GREEN);
		seekBarBlue.setProgress(Global.BLUE);
		seekBarWhite.setProgress(Global.WHITE);

		editRed.setText(String.valueOf(Global.RED));
		editGreen.setText(String.valueOf(Global.GREEN));
		editBlue.setText(String.valueOf(Global.BLUE));
		editWhite.setText(String.valueOf(Global.WHITE));

		// Sets mColorValue from the globals and tints the save button. This must come before the
		// slot buttons are wired, since clicking an empty slot stores mColorValue.
		changeSaveButtonColor(btnSave);
		
		setListener();
		// Slot and preset buttons are wired last, after the sliders, fields and save button are
		// ready.
		initDirectColorButtons();
	}

	/**
	 * Registers an anonymous listener on the application's BLE manager. Only a disconnection does
	 * more than log: it asks the user whether to reconnect.
	 */
	private void registerCommunicationListener() {
		MainApplication.getMainApplicationInstance()
				.getMainApplicationBleManager()
				.registerCommunicationListener(new CommunicationListener() {

					@Override
					public void onGATTConnecting(String macAddress) {
						Log.d(TAG, "onGATTConnecting device:" + macAddress);

					}

					@Override
					public void onGATTConnected(String macAddress) {
						Log.d(TAG, "onGATTConnected device:" + macAddress);

					}

					@Override
					public void onGATTDisconnecting(String macAddress) {
						Log.d(TAG, "onGATTDisconnecting device:" + macAddress);

					}

					@Override
					public void onGATTDisconnected(String macAddress) {
						Log.d(TAG, "onGATTDisconnected device:" + macAddress);

						// Built with the activity as context, so the dialog appears over this
						// screen. OK reconnects all active devices, not only the one that dropped;
						// Ignore just closes the dialog.
						new AlertDialog.Builder(ColorDirectActivity.this)
								.setTitle(R.string.dialog_connection_problem)
								.setMessage(
										R.string.txt_connection_problem)
								.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Uses the same manager call as onCreate's last
												// step, so the device set built from mGroupId is
												// reused.
												MainApplication
														.getMainApplicationInstance()
														.getMainApplicationBleManager()
														.connectActiveDevices();
												
												dialog.dismiss();

											}
										})
								.setNegativeButton(R.string.btn_ignore,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();

					}

					@Override
					public void onGATTServicesDiscovered(String macAddress) {
						Log.d(TAG, "onGATTServicesDiscovered device:"
								+ macAddress);

					}

					@Override
					public void onCharacteristicRead(String macAddressString,
							byte[] valueBytes) {
						// new String(valueBytes) decodes with the platform default charset. The
						// text serves only the log line.
						Log.d(TAG, "onCharacteristicRead device:"
								+ macAddressString + " data:"
								+ new String(valueBytes));

					}

					@Override
					public void onCharacteristicWriteCompleted(
							String macAddressString, byte[] valueBytes) {
						Log.d(TAG, "onCharacteristicWriteCompleted device:"
								+ macAddressString + " data:"
								+ new String(valueBytes));

					}

					@Override
					public void onDescriptorWriteCompleted(
							String macAddressString) {
						Log.d(TAG, "onDescriptorWriteCompleted device:"
								+ macAddressString);

					}

					@Override
					public void onCharacteristicChanged(
							String macAddressString, byte[] valueBytes) {
						Log.d(TAG, "onCharacteristicChanged device:"
								+ macAddressString + " data:"
								+ new String(valueBytes));

					}
				});
	}

	/**
	 * Each of the four listeners copies the progress into its text field and its Global channel,
	 * retints the save button, and calls setDirectStaticColor. fromUser is ignored, so any change
	 * the seek bar reports, whether from a drag or from code, is handled alike and sends a command
	 * unless mClickPredefinedColor is set.
	 */
	private void setListener() {
		// SeekBar progress changing listener.
		seekBarRed
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						editRed.setText(String.valueOf(progress));
						Global.RED = progress;

						changeSaveButtonColor(btnSave);

						// A full command goes out for every reported progress value, so one drag
						// produces a stream of commands, one per step.
						setDirectStaticColor();
					}
				});

		seekBarGreen
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						editGreen.setText(String.valueOf(progress));
						Global.GREEN = progress;

						changeSaveButtonColor(btnSave);

						setDirectStaticColor();
					}
				});

		seekBarBlue
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						editBlue.setText(String.valueOf(progress));
						Global.BLUE = progress;

						changeSaveButtonColor(btnSave);

						setDirectStaticColor();

					}
				});

		seekBarWhite
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						editWhite.setText(String.valueOf(progress));
						// White feeds only the command string. changeSaveButtonColor uses red,
						// green and blue, so moving this slider leaves the button tint as it was.
						Global.WHITE = progress;

						changeSaveButtonColor(btnSave);

						setDirectStaticColor();
					}
				});
	}

	/**
	 * Tints the seventeen preset buttons from color resources and shows each user slot's stored
	 * color. It then wires clicks on all buttons and long presses on the slots only. The casts
	 * require every button background to be a GradientDrawable.
	 */
	private void initDirectColorButtons() {
		btnColor1 = (Button) findViewById(R.id.btn_direct_color_1);
		btnColor2 = (Button) findViewById(R.id.btn_direct_color_2);
		btnColor3 = (Button) findViewById(R.id.btn_direct_color_3);
		btnColor4 = (Button) findViewById(R.id.btn_direct_color_4);
		btnColor5 = (Button) findViewById(R.id.btn_direct_color_5);
		btnColor6 = (Button) findViewById(R.id.btn_direct_color_6);
		btnColor7 = (Button) findViewById(R.id.btn_direct_color_7);
		btnColor8 = (Button) findViewById(R.id.btn_direct_color_8);
		btnColor9 = (Button) findViewById(R.id.btn_direct_color_9);
		btnColor10 = (Button) findViewById(R.id.btn_direct_color_10);
		btnColor11 = (Button) findViewById(R.id.btn_direct_color_11);
		btnColor12 = (Button) findViewById(R.id.btn_direct_color_12);
		btnColor13 = (Button) findViewById(R.id.btn_direct_color_13);
		btnColor15 = (Button) findViewById(R.id.btn_direct_color_15);
		btnColor16 = (Button) findViewById(R.id.btn_direct_color_16);
		btnColor17 = (Button) findViewById(R.id.btn_direct_color_17);
		btnColor18 = (Button) findViewById(R.id.btn_direct_color_18);
		btnColor19 = (Button) findViewById(R.id.btn_direct_color_19);
		btnColor20 = (Button) findViewById(R.id.btn_direct_color_20);
		btnColor21 = (Button) findViewById(R.id.btn_direct_color_21);
		btnColor22 = (Button) findViewById(R.id.btn_direct_color_22);
		btnColor23 = (Button) findViewById(R.id.btn_direct_color_23);
		btnColor24 = (Button) findViewById(R.id.btn_direct_color_24);

		((GradientDrawable) btnColor1.getBackground()).setColor(getResources()
				.getColor(R.color.platte1));
		((GradientDrawable) btnColor2.getBackground()).setColor(getResources()
				.getColor(R.color.platte2));
		((GradientDrawable) btnColor3.getBackground()).setColor(getResources()
				.getColor(R.color.platte3));
		((GradientDrawable) btnColor4.getBackground()).setColor(getResources()
				.getColor(R.color.platte4));
		((GradientDrawable) btnColor5.getBackground()).setColor(getResources()
				.getColor(R.color.platte5));
		((GradientDrawable) btnColor6.getBackground()).setColor(getResources()
				.getColor(R.color.platte6));
		((GradientDrawable) btnColor7.getBackground()).setColor(getResources()
				.getColor(R.color.platte7));
		((GradientDrawable) btnColor8.getBackground()).setColor(getResources()
				.getColor(R.color.platte8));
		((GradientDrawable) btnColor9.getBackground()).setColor(getResources()
				.getColor(R.color.platte9));
		((GradientDrawable) btnColor10.getBackground()).setColor(getResources()
				.getColor(R.color.platte10));
		((GradientDrawable) btnColor11.getBackground()).setColor(getResources()
				.getColor(R.color.platte11));
		((GradientDrawable) btnColor12.getBackground()).setColor(getResources()
				.getColor(R.color.platte12));
		((GradientDrawable) btnColor13.getBackground()).setColor(getResources()
				.getColor(R.color.platte13));
		((GradientDrawable) btnColor15.getBackground()).setColor(getResources()
				.getColor(R.color.platte15));
		((GradientDrawable) btnColor16.getBackground()).setColor(getResources()
				.getColor(R.color.platte16));
		((GradientDrawable) btnColor17.getBackground()).setColor(getResources()
				.getColor(R.color.platte17));
		((GradientDrawable) btnColor18.getBackground()).setColor(getResources()
				.getColor(R.color.platte18));

		// User-defined color slots: show the stored color, hide the label once set.
		int colorValue1 = CustomSharedPreferences.getPreferences("color1", 0);
		((GradientDrawable) btnColor19.getBackground()).setColor(colorValue1);

		// A value of 0 marks an empty slot. The button keeps its layout label, and its background
		// is set to 0, which is fully transparent.
		if (colorValue1 != 0) {
			btnColor19.setText("");
		}

		int colorValue2 = CustomSharedPreferences.getPreferences("color2", 0);
		((GradientDrawable) btnColor20.getBackground()).setColor(colorValue2);

		if (colorValue2 != 0) {
			btnColor20.setText("");
		}

		int colorValue3 = CustomSharedPreferences.getPreferences("color3", 0);
		((GradientDrawable) btnColor21.getBackground()).setColor(colorValue3);

		if (colorValue3 != 0) {
			btnColor21.setText("");
		}

		int colorValue4 = CustomSharedPreferences.getPreferences("color4", 0);
		((GradientDrawable) btnColor22.getBackground()).setColor(colorValue4);

		if (colorValue4 != 0) {
			btnColor22.setText("");
		}

		int colorValue5 = CustomSharedPreferences.getPreferences("color5", 0);
		((GradientDrawable) btnColor23.getBackground()).setColor(colorValue5);

		if (colorValue5 != 0) {
			btnColor23.setText("");
		}

		int colorValue6 = CustomSharedPreferences.getPreferences("color6", 0);
		((GradientDrawable) btnColor24.getBackground()).setColor(colorValue6);

		if (colorValue6 != 0) {
			btnColor24.setText("");
		}

		// Every preset and slot shares this activity's onClick, which tells them apart by view id.
		btnColor1.setOnClickListener(this);
		btnColor2.setOnClickListener(this);
		btnColor3.setOnClickListener(this);
		btnColor4.setOnClickListener(this);
		btnColor5.setOnClickListener(this);
		btnColor6.setOnClickListener(this);
		btnColor7.setOnClickListener(this);
		btnColor8.setOnClickListener(this);
		btnColor9.setOnClickListener(this);
		btnColor10.setOnClickListener(this);
		btnColor11.setOnClickListener(this);
		btnColor12.setOnClickListener(this);
		btnColor13.setOnClickListener(this);
		btnColor15.setOnClickListener(this);
		btnColor16.setOnClickListener(this);
		btnColor17.setOnClickListener(this);
		btnColor18.setOnClickListener(this);
		btnColor19.setOnClickListener(this);
		btnColor20.setOnClickListener(this);
		btnColor21.setOnClickListener(this);
		btnColor22.setOnClickListener(this);
		btnColor23.setOnClickListener(this);
		btnColor24.setOnClickListener(this);

		// A long press on a slot asks whether to reset it. The index 1–6 passed here selects key
		// color1 to color6 in showResetColorDialog, matching slots 19–24.
		btnColor19.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				// Returning true consumes the long press, so the slot's normal click does not also
				// run when the finger lifts.
				showResetColorDialog(btnColor19, 1);

				return true;
			}
		});

		btnColor20.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showResetColorDialog(btnColor20, 2);

				return true;
			}
		});

		btnColor21.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showResetColorDialog(btnColor21, 3);

				return true;
			}
		});

		btnColor22.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showResetColorDialog(btnColor22, 4);

				return true;
			}
		});

		btnColor23.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				showResetColorDialog(btnColor23, 5);

				return true;
			}
		});

		btnColor24.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				showResetColorDialog(btnColor24, 6);

				return true;
			}
		});
	}

	/**
	 * Each text field applies its number when the keyboard reports Done or an Enter key event
	 * arrives. The same parsing, range check and refresh steps are used for all four channels.
	 */
	private void setEditDoneEvent() {

		// Input Keyboard Done Event Listening
		editRed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// A hardware Enter arrives with a non-null KeyEvent. A soft keyboard Done may
				// arrive with a null event, which the null check allows for.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					Log.i("TAG", "Enter pressed");

					try {
						// Empty or non-numeric text throws NumberFormatException; then nothing
						// changes and the same toast as for numbers outside 0..255 is shown.
						int inputNumber_r = Integer.valueOf(editRed.getText()
								.toString());

						// For example, "300" parses but fails this check, so Global.RED keeps its
						// old value and the toast appears.
						if (inputNumber_r >= 0 && inputNumber_r <= 255) {
							Global.RED = inputNumber_r;

							changeSaveButtonColor(btnSave);

							// changeSliderColor(19) copies all globals back onto the sliders and
							// fields, which also rewrites this field with the parsed number. For
							// example, "007" becomes "7".
							changeSliderColor(19);

							// Sends again after the sliders move, so the final command reflects
							// all four channels even if slider callbacks already sent some.
							setDirectStaticColor();
						} else {
							Toast.makeText(ColorDirectActivity.this,
									"Please Input Correct Number",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(ColorDirectActivity.this,
								"Please Input Correct Number",
								Toast.LENGTH_SHORT).show();
					}

				}

				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				return false;

			}

		});

		// Same rules as the red field, applied to Global.GREEN.
		editGreen.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					Log.i("TAG", "Enter pressed");

					try {
						int inputNumber_g = Integer.valueOf(editGreen.getText()
								.toString());

						if (inputNumber_g >= 0 && inputNumber_g <= 255) {
							Global.GREEN = inputNumber_g;

							changeSaveButtonColor(btnSave);

							changeSliderColor(19);

							setDirectStaticColor();
						} else {
							Toast.makeText(ColorDirectActivity.this,
									"Please Input Correct Number",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(ColorDirectActivity.this,
								"Please Input Correct Number",
								Toast.LENGTH_SHORT).show();
					}

				}

				return false;

			}

		});

		// Same rules as the red field, applied to Global.BLUE.
		editBlue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					Log.i("TAG", "Enter pressed");

					try {
						int inputNumber_b = Integer.valueOf(editBlue.getText()
								.toString());

						if (inputNumber_b >= 0 && inputNumber_b <= 255) {
							Global.BLUE = inputNumber_b;

							changeSaveButtonColor(btnSave);

							changeSliderColor(19);

							setDirectStaticColor();
						} else {
							Toast.makeText(ColorDirectActivity.this,
									"Please Input Correct Number",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(ColorDirectActivity.this,
								"Please Input Correct Number",
								Toast.LENGTH_SHORT).show();
					}

				}

				return false;

			}

		});

		editWhite.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					Log.i("TAG", "Enter pressed");

					try {
						int inputNumber_w = Integer.valueOf(editWhite.getText()
								.toString());

						if (inputNumber_w >= 0 && inputNumber_w <= 255) {
							Global.WHITE = inputNumber_w;

							changeSaveButtonColor(btnSave);

							// For white, the default branch of changeSliderColor is what moves the
							// white slider, since it sets that slider from Global.WHITE.
							changeSliderColor(19);

							setDirectStaticColor();
						} else {
							Toast.makeText(ColorDirectActivity.this,
									"Please Input Correct Number",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(ColorDirectActivity.this,
								"Please Input Correct Number",
								Toast.LENGTH_SHORT).show();
					}

				}

				return false;

			}

		});
	}

	/**
	 * Example: RED 255, GREEN 128 and BLUE 0 give Color.rgb = 0xFFFF8000. White is not part of the
	 * tint. The result stored in mColorValue is what later gets written into an empty user slot.
	 */
	private void changeSaveButtonColor(Button btn) {
		mColorValue = Color.rgb(Global.RED, Global.GREEN, Global.BLUE);
		((GradientDrawable) btn.getBackground()).setColor(mColorValue);
	}

	/**
	 * Tints a button with any color, including 0 for transparent, without changing mColorValue.
	 */
	private void changeSettingButtonColor(Button btn, int color) {
		((GradientDrawable) btn.getBackground()).setColor(color);
	}

	// ChangeSliderColor(Based on clicking direct color button)
	private void changeSliderColor(int btnId) {

		// This starting value is replaced in every case, including the default.
		int colorValue = getResources().getColor(R.color.platte1);
		// Each case sets the white slider and field directly: 255 for cases 13, 14, 15 and 17, 0
		// for the other fixed cases, and Global.WHITE for 19 and any unknown id. Red, green and
		// blue always come from the chosen color below.
		switch (btnId) {

		case 1:
			colorValue = getResources().getColor(R.color.platte1);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;
		case 2:
			colorValue = getResources().getColor(R.color.platte2);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 3:
			colorValue = getResources().getColor(R.color.platte3);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 4:
			colorValue = getResources().getColor(R.color.platte4);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;
		case 5:
			colorValue = getResources().getColor(R.color.platte5);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 6:
			colorValue = getResources().getColor(R.color.platte6);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 7:
			colorValue = getResources().getColor(R.color.platte7);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 8:
			colorValue = getResources().getColor(R.color.platte8);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 9:
			colorValue = getResources().getColor(R.color.platte9);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;
		case 10:
			colorValue = getResources().getColor(R.color.platte10);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;
		case 11:
			colorValue = getResources().getColor(R.color.platte11);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;
		case 12:
			colorValue = getResources().getColor(R.color.platte12);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");
			break;

		case 13:
			colorValue = getResources().getColor(R.color.white1);

			seekBarWhite.setProgress(255);
			editWhite.setText("255");

			break;
		case 14:
			colorValue = getResources().getColor(R.color.white2);

			seekBarWhite.setProgress(255);
			editWhite.setText("255");

			break;
		case 15:
			colorValue = getResources().getColor(R.color.white3);

			seekBarWhite.setProgress(255);
			editWhite.setText("255");

			break;
		case 16:
			colorValue = getResources().getColor(R.color.white4);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;
		case 17:
			colorValue = getResources().getColor(R.color.white5);

			seekBarWhite.setProgress(255);
			editWhite.setText("255");

			break;
		case 18:
			colorValue = getResources().getColor(R.color.white6);

			seekBarWhite.setProgress(0);
			editWhite.setText("0");

			break;

		case 19:
		default: {
			// The globals are packed into one color so that the shared code below can split it
			// again. Red, green and blue therefore come back unchanged.
			colorValue = Color.rgb(Global.RED, Global.GREEN, Global.BLUE);
			
			seekBarWhite.setProgress(Global.WHITE);
			editWhite.setText(String.valueOf(Global.WHITE));
		}
		}

		// Extracts the channels from the ARGB int, ignoring alpha. For example, 0xFFFF8040 gives r
		// = 255, g = 128 and b = 64. getRedColor, getGreen and getBlue use the same shifts.
		int r = (colorValue >> 16) & 0xFF;
		int g = (colorValue >> 8) & 0xFF;
		int b = (colorValue >> 0) & 0xFF;

		seekBarRed.setProgress(r);
		seekBarGreen.setProgress(g);
		seekBarBlue.setProgress(b);

		editRed.setText(String.valueOf(r));
		editGreen.setText(String.valueOf(g));
		editBlue.setText(String.valueOf(b));

	}

	/**
	 * Builds the live color command from the four globals: the prefix S4000, then red, green, blue
	 * and white as two-digit uppercase hex, then a newline. For example, RED 10, GREEN 255, BLUE 0
	 * and WHITE 128 give a, ff, 0 and 80. Padded, these become 0A, FF, 00 and 80, so the result is
	 * S40000AFF0080 followed by a newline.
	 */
	private String getCommand() {
		String redColor = Integer.toString(Global.RED, 16);
		String greenColor = Integer.toString(Global.GREEN, 16);
		String blueColor = Integer.toString(Global.BLUE, 16);
		String whiteColor = Integer.toString(Global.WHITE, 16);

		// Padding adds one leading zero at most. The fixed width therefore holds only while every
		// channel stays within 0–255, the range the sliders and text fields accept.
		if (redColor.length() == 1) {
			redColor = "0" + redColor;
		}
		if (greenColor.length() == 1) {
			greenColor = "0" + greenColor;
		}
		if (blueColor.length() == 1) {
			blueColor = "0" + blueColor;
		}
		if (whiteColor.length() == 1) {
			whiteColor = "0" + whiteColor;
		}

		String colorCommandString = "S4000" + redColor.toUpperCase()
				+ greenColor.toUpperCase() + blueColor.toUpperCase()
				+ whiteColor.toUpperCase() + "\n";

		return colorCommandString;
	}

	/**
	 * Sends the current globals unless a preset click is in progress, and keeps the command in
	 * mSaveColorCmd.
	 */
	private void setDirectStaticColor() {
		if (!mClickPredefinedColor) {
			mSaveColorCmd = getCommand();
			MainApplication.getMainApplicationInstance()
					.getMainApplicationBleManager()
					.sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,
							Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mSaveColorCmd);
		}
	}

	/**
	 * Asks for confirmation before the save commands go to the devices. Answering No sends
	 * nothing.
	 */
	private void showSaveColorDialog() {

		new AlertDialog.Builder(ColorDirectActivity.this)
				.setTitle(R.string.dialog_save_color)
				.setMessage(R.string.txt_save_color)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// On Yes, four commands go out in this order: override enable, the
								// user-defined color command, a mode command chosen by mIsDMXMode,
								// and the current-mode power-up command. The string in
								// mSaveColorCmd is not part of this sequence.
								MainApplication
										.getMainApplicationInstance()
										.getMainApplicationBleManager()
										.sendCommandToActiveDevices(
												Global.MAIN_CMD_TYPE.SET,
												Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
												Global.SET_OVERRIDE_ENABLE_CMD);

								MainApplication
										.getMainApplicationInstance()
										.getMainApplicationBleManager()
										.sendCommandToActiveDevices(
												Global.MAIN_CMD_TYPE.SET,
												Global.SUB_CMD_TYPE.SET_USER_DEFINED_COLOR_CMD_TYPE,
												Global.SET_USER_DEFINED_COLOR_CMD);

								// True only if preset 18 was the last color button clicked, which
								// selects DMX512 mode. Otherwise the static color mode command is
								// sent.
								if (mIsDMXMode) {
									MainApplication
											.getMainApplicationInstance()
											.getMainApplicationBleManager()
											.sendCommandToActiveDevices(
													Global.MAIN_CMD_TYPE.SET,
													Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,
													Global.SET_MODE_NORMALDMX512_CMD);
								} else {
									MainApplication
											.getMainApplicationInstance()
											.getMainApplicationBleManager()
											.sendCommandToActiveDevices(
													Global.MAIN_CMD_TYPE.SET,
													Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,
													Global.SET_MODE_STATICCOLOR_CMD);
								}

								MainApplication
										.getMainApplicationInstance()
										.getMainApplicationBleManager()
										.sendCommandToActiveDevices(
												Global.MAIN_CMD_TYPE.SET,
												Global.SUB_CMD_TYPE.SET_CURRENT_MODE_POWERUP_CMD_TYPE,
												Global.SET_CURRENT_MODE_POWERUP_CMD);

								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Clears one user slot after confirmation. index must be 1–6 so that the key matches one of
	 * color1 to color6, which onClick and initDirectColorButtons read.
	 */
	private void showResetColorDialog(final Button btn, final int index) {

		new AlertDialog.Builder(ColorDirectActivity.this)
				.setTitle(R.string.dialog_reset_color)
				.setMessage(R.string.txt_reset_color)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Writing 0 marks the slot empty, so its next click stores the
								// current color instead of recalling one.
								CustomSharedPreferences.setPreferences(
										"color" + String.valueOf(index), 0);

								// The save button and the slot are both tinted 0, which is fully
								// transparent. The globals and sliders keep their values, and
								// nothing is sent.
								changeSettingButtonColor(btnSave, 0);

								btn.setText(R.string.btn_set);
								((GradientDrawable) btn.getBackground())
										.setColor(0);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * These channel getters use the same shifts as changeSliderColor, and each keeps eight bits.
	 * For 0xFF3366CC, blue is 204, green is 102 and red is 51.
	 */
	private int getBlue(int colorValue) {
		return (colorValue >> 0) & 0xFF;
	}

	private int getGreen(int colorValue) {
		return (colorValue >> 8) & 0xFF;
	}

	private int getRedColor(int colorValue) {
		return (colorValue >> 16) & 0xFF;
	}
}
