/*
 * Lets the user pick a colour for a group of BLE lamps and sends it to them as it changes.
 * onCreate reads the group id and name from the intent, builds the UI, then has the app's BLE
 * manager set up and connect that group's devices. Wheel touches and changes on the white and
 * brightness bars all go through setCustomStaticColor, which picks the channels to send from
 * mColorMode. Static colour fields in Global carry the colour to ColorDirectActivity and back. The
 * save button asks for confirmation, then sends commands that store the colour and make it the
 * power-up mode.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;
import com.valvito.luxiumApp.view.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

public class ColorControlActivity extends Activity implements View.OnClickListener{

	private final String TAG = ColorControlActivity.class.getSimpleName();
	private ImageView imgViewBack,imgViewForward;
	private TextView txtViewTitle,txtViewBack,txtViewForward;
	private TextView txtViewFunction;
	
	private TextView txtViewBright,txtViewWeight;
	private SeekBar seekBarBright,seekBarWhite;
	
	private ImageView imgViewLeftPlatte,imgViewRightPlatte;
	
	private List<SignalHolder> holderList;
	private ColorPickerView colorPicker;
    private RelativeLayout relativeInfo;
    private TextView txtViewRGBColor;
    
    private Button btnSave;
    /**
     * Stay -1 and empty when the intent has no extras; the id picks the devices to connect and is
     * forwarded to the palette and sequence screens.
     */
    private int mGroupId = -1;
    private String mGroupName = "";
    
    private int COLOR_MODE_CUSTOM = 0;
    private int COLOR_MODE_WHITE= 1;
    private int COLOR_MODE_BRIGHT = 2; 
    
    /**
     * Selects which channels setCustomStaticColor sends; it is white or bright only while the
     * matching bar is being dragged, and custom otherwise.
     */
    private int mColorMode = COLOR_MODE_CUSTOM;
    
    /**
     * Time of the last wheel-driven send, used to throttle writes; starting at 0 means the first
     * touch always sends.
     */
    private long lastWriteTime = 0;
    
    /**
     * While true, the next setCustomStaticColor first sends the selector, mode and override-enable
     * setup commands; onStart and onResume set it again so setup is re-sent on returning to this
     * screen.
     */
    private boolean localFirstTouchColorWheel = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_control);
		
		// Extras are read before initUI because initUI puts mGroupName in the title; if extras
		// exist without "groupId", getInt yields 0.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			mGroupId = extras.getInt("groupId");
			mGroupName = extras.getString("groupName");
		}
		
		initUI();
		Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
		// Order matters: reset the active device set, fill it with mGroupId's devices, then
		// connect them; later sendCommandToActiveDevices calls go to this set.
		MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();
		MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveGroupDevices(mGroupId);
		MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		localFirstTouchColorWheel = true;
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		
		localFirstTouchColorWheel = true;
		// The registered listener offers a reconnect dialog when a device disconnects.
		registerCommunicationListener();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 is the one used to launch ColorDirectActivity; that screen leaves its result in
		// Global. Setting the white bar runs its listener, which recomputes Global.WHITE and sends
		// a command if the value changed: WHITE 128 gives 128/255*100 = 50.19, so progress 50,
		// then 50*255/100 = 127.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) { 
			colorPicker.setColor(Color.rgb(Global.RED, Global.GREEN, Global.BLUE));
			((GradientDrawable) btnSave.getBackground()).setColor(Color.rgb(Global.RED, Global.GREEN, Global.BLUE));
			seekBarWhite.setProgress((int)((double)(Global.WHITE/255.0f)*100));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
		case R.id.txt_back:
			Global.gFirstTouchColorWheel = false;
			startActivity(new Intent(ColorControlActivity.this, GroupActivity.class));
			break;
			
		case R.id.img_forward:
		case R.id.txt_forward:
			Global.gFirstTouchColorWheel = false;
			startActivity(new Intent(ColorControlActivity.this, ConnectActivity.class));
			break;
		
		// The wheel colour and current white are copied to Global and passed as extras, and the
		// screen is started for result so onActivityResult can apply the returned colour.
		case R.id.img_left_platte:
			Global.RED = Color.red(colorPicker.getColor());
			Global.GREEN = Color.green(colorPicker.getColor());
			Global.BLUE = Color.blue(colorPicker.getColor());
			
			Intent mainColorIntent = new Intent(ColorControlActivity.this,ColorDirectActivity.class);
			mainColorIntent.putExtra("red", Global.RED);
			mainColorIntent.putExtra("green", Global.GREEN);
			mainColorIntent.putExtra("blue", Global.BLUE);
			mainColorIntent.putExtra("white", Global.WHITE);
			
			mainColorIntent.putExtra("groupId", mGroupId);
			mainColorIntent.putExtra("groupName", mGroupName);
			startActivityForResult(mainColorIntent,100);
			break;
			
		// The sequence screen only needs the group; no result is expected back.
		case R.id.img_right_platte:
			Intent mainSequenceIntent = new Intent(ColorControlActivity.this,SequenceActivity.class);
			mainSequenceIntent.putExtra("groupId", mGroupId);
			mainSequenceIntent.putExtra("groupName", mGroupName);
			startActivity(mainSequenceIntent);
			break;
			
		case R.id.btn_color_save:
			showSaveColorDialog();
			break;
	
		default:
			break;
		}
	}
	
	private void initUI() {
		Global.hideStatusbar(this);
		
		imgViewBack = (ImageView) findViewById(R.id.img_back);
		imgViewBack.setOnClickListener(this);
		txtViewBack = (TextView) findViewById(R.id.txt_back);
		txtViewBack.setText(R.string.txt_move_to_group);
		txtViewBack.setOnClickListener(this);
		
		txtViewTitle = (TextView) findViewById(R.id.txt_title);
		txtViewTitle.setText(mGroupName);
		
		imgViewForward = (ImageView) findViewById(R.id.img_forward);
		imgViewForward.setOnClickListener(this);
		txtViewForward = (TextView) findViewById(R.id.txt_forward);
		txtViewForward.setText(R.string.txt_move_to_connect);
		txtViewForward.setOnClickListener(this);
		
		seekBarWhite = (SeekBar) findViewById(R.id.seekbar_weight);
		
		seekBarBright = (SeekBar) findViewById(R.id.seekbar_bright);
		
		txtViewBright = (TextView) findViewById(R.id.txt_bright);
		txtViewWeight = (TextView) findViewById(R.id.txt_weight);
		
		btnSave = (Button) findViewById(R.id.btn_color_save);
		btnSave.setOnClickListener(this);
		
		// Both bars run 0 to 100 percent; brightness starts at full.
		seekBarBright.setMax(100);
		seekBarWhite.setMax(100);
		
		seekBarBright.setProgress(100);
		
		// Dragging the white bar sends white-only commands; releasing returns to custom mode.
		seekBarWhite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mColorMode = COLOR_MODE_WHITE;
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mColorMode = COLOR_MODE_CUSTOM;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for programmatic setProgress, such as the wheel listener resetting
				// the bar, so those resets send a command in whatever mode is current.
				txtViewWeight.setText(String.valueOf(progress)+"%");
				// Percent to byte: progress 60 gives 15300/100 = 153, hex 99.
				Global.WHITE = (int)((double)(progress*255)/100);
				setCustomStaticColor();
			}
		});
		
		seekBarBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mColorMode = COLOR_MODE_BRIGHT;
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mColorMode = COLOR_MODE_CUSTOM;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				txtViewBright.setText(String.valueOf(progress)+"%");
				
				// Integer math: 50 percent gives 12750/100 = 127.
				Global.BRIGHT = progress*255/100;
				
				// The swatch shows the wheel colour without brightness applied.
				int currentColor = Color.rgb(Color.red(colorPicker.getColor()),Color.green(colorPicker.getColor()), Color.blue(colorPicker.getColor()));
	        	((GradientDrawable) btnSave.getBackground()).setColor(currentColor);
				
	        	setCustomStaticColor();
			}
		});
		
		imgViewLeftPlatte = (ImageView) findViewById(R.id.img_left_platte);
		imgViewRightPlatte = (ImageView) findViewById(R.id.img_right_platte);
		imgViewLeftPlatte.setOnClickListener(this);
		imgViewRightPlatte.setOnClickListener(this);
		
		holderList = new ArrayList<SignalHolder>();
		colorPicker = (ColorPickerView) findViewById(R.id.colorMulti);
		
		txtViewRGBColor = (TextView) findViewById(R.id.txtRGBColor);
        relativeInfo = (RelativeLayout) findViewById(R.id.relInfoMulti);
        txtViewFunction = (TextView) findViewById(R.id.txtMultiFunction);

        // Each wheel touch resets white to 0 and brightness to 100; if either value changes, its
        // listener sends a command too.
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
				txtViewRGBColor.setText("R: " + String.valueOf(Color.red(colorPicker.getColor())) + " G: " + String.valueOf(Color.green(colorPicker.getColor())) + " B:" + String.valueOf(Color.blue(colorPicker.getColor())));
				seekBarWhite.setProgress(0);
				seekBarBright.setProgress(100);
	        	((GradientDrawable) btnSave.getBackground()).setColor(colorPicker.getColor());
	        	
	        	long tempTime = System.currentTimeMillis();
				
				// Throttle color writes to the devices to one every 200 ms; the lift always sends,
				// so the lamps end on the colour shown.
				if (tempTime > (lastWriteTime+200) || event.getAction() == MotionEvent.ACTION_UP) {
					lastWriteTime = tempTime;
					setCustomStaticColor();
				}
                // Returning false lets the view's own touch handling run after this listener.
                return false;
            }
        });
        
        // Label and swatch start from the picker's initial colour.
        txtViewRGBColor.setText("R: " + String.valueOf(Color.red(colorPicker.getColor())) + " G: " + String.valueOf(Color.green(colorPicker.getColor())) + " B:" + String.valueOf(Color.blue(colorPicker.getColor())));
        ((GradientDrawable) btnSave.getBackground()).setColor(colorPicker.getColor());
	}
	
	private class SignalHolder {
		public ImageView mImage;
		public TextView mName;
		public LinearLayout mLayoutSignal;
	}
	
	private void registerCommunicationListener() {
        // Only the disconnect callback acts; the others just log. OK in its dialog retries
        // connectActiveDevices for the whole active set, while Ignore leaves the devices
        // disconnected.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().registerCommunicationListener(new CommunicationListener() {
			@Override
			public void onGATTConnecting(String deviceName) {
				Log.d(TAG, "onGATTConnecting device:"+deviceName);
			}

			@Override
			public void onGATTConnected(String deviceName) {
				Log.d(TAG, "onGATTConnected device:"+deviceName);
			}

			@Override
			public void onGATTDisconnecting(String deviceName) {
				Log.d(TAG, "onGATTDisconnecting device:"+deviceName);
			}

			@Override
			public void onGATTDisconnected(String deviceName) {
				Log.d(TAG, "onGATTDisconnected device:"+deviceName);
				
				new AlertDialog.Builder(ColorControlActivity.this)
						.setTitle(R.string.dialog_connection_problem)
				        .setMessage(R.string.txt_connection_problem)
				        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
				        {
				            public void onClick(DialogInterface dialog, int which)
				            {	
				            	MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
				            	dialog.dismiss();
				            }
				         })
				         .setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener()
				         {
				             public void onClick(DialogInterface dialog, int which)
				             {
				            	 dialog.dismiss();
				             }
				         })
				         .show();
			}

			@Override
			public void onGATTServicesDiscovered(String deviceName) {
				Log.d(TAG, "onGATTServicesDiscovered device:"+deviceName);
			}
			
			@Override
			public void onCharacteristicRead(String deviceName, byte[] data) {
				// new String(data) decodes the bytes with the platform default charset, for
				// logging only.
				Log.d(TAG, "onCharacteristicRead device:"+deviceName+" data:"+(new String(data)));
			}

			@Override
			public void onCharacteristicWriteCompleted(String deviceName, byte[] data) {
				Log.d(TAG, "onCharacteristicWriteCompleted device:"+deviceName+" data:"+(new String(data)));
			}

			@Override
			public void onDescriptorWriteCompleted(String deviceName) {
				Log.d(TAG, "onDescriptorWriteCompleted device:"+deviceName);
			}

			@Override
			public void onCharacteristicChanged(String deviceName, byte[] data) {
				Log.d(TAG, "onCharacteristicChanged device:"+deviceName+" data:"+(new String(data)));
			}
		});
	}
	
	/**
	 * Builds an ASCII override command from hex bytes. In custom mode, wheel colour (255, 10, 0)
	 * gives "ff", "a", "0", padded and upper-cased to "S4000FF0A0000\n" with white "00". In bright
	 * mode at BRIGHT 127, red 255 becomes 255*127/255.0 = 127, hex 7F. In white mode, WHITE 153
	 * gives "S300099\n".
	 */
	private void setCustomStaticColor() {
		String r,g,b,w;
		
		// Global.BRIGHT/255.0 is a double ratio in 0 to 1, so each channel stays within 0 to 255.
		if (mColorMode == COLOR_MODE_BRIGHT) {
			// In bright mode the picked colour's red, green and blue are scaled by the brightness
			// level, so the hue stays and only its intensity changes.
			r = Integer.toString((int)(Color.red(colorPicker.getColor())*(Global.BRIGHT/255.0)),16);
			g = Integer.toString((int)(Color.green(colorPicker.getColor())*(Global.BRIGHT/255.0)),16);
			b = Integer.toString((int)(Color.blue(colorPicker.getColor())*(Global.BRIGHT/255.0)),16);
			w = Integer.toString(Global.WHITE,16);
		} else if (mColorMode == COLOR_MODE_WHITE) {
			r = "00";
			g = "00";
			b = "00";
			w = Integer.toString(Global.WHITE,16);
		} else {
			r = Integer.toString(Color.red(colorPicker.getColor()),16);
			g = Integer.toString(Color.green(colorPicker.getColor()),16);
			b = Integer.toString(Color.blue(colorPicker.getColor()),16);
			w = "00";
		}
		
		// The setup commands go out once, before the first colour command, and run in this order:
		// selector, static-colour mode, override enable.
		if (localFirstTouchColorWheel) {
			MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_STATIC_COLOR_SELECTOR_CMD_TYPE,Global.SET_STATIC_COLOR_SELECTOR_CMD);
			MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,Global.SET_MODE_STATICCOLOR_CMD);
			MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,Global.SET_OVERRIDE_ENABLE_CMD);
			localFirstTouchColorWheel = false;
		}
		
		String cmd = "";
		
		// Integer.toString with radix 16 gives lowercase digits without a leading zero, so values
		// 0 to 15 come out as one digit; padding to two keeps the fields fixed-width, e.g. 10
		// becomes "0A".
		if(w.length()==1) {
			w = "0"+w;
		}
		
		// Custom and bright share the "S4000" RGBW format; they differ only in whether the
		// channels were scaled.
		if ((mColorMode == COLOR_MODE_CUSTOM) || (mColorMode == COLOR_MODE_BRIGHT)) {
			if(r.length()==1) {
				r = "0"+r;
			}
			
			if(g.length()==1) {
				g = "0"+g;
			}
			
			if(b.length()==1) {
				b = "0"+b;
			}
			
			cmd = "S"+"4000"+r.toUpperCase()+g.toUpperCase()+b.toUpperCase()+w.toUpperCase()+"\n";
			
			MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,cmd);
		} else if (mColorMode == COLOR_MODE_WHITE) {
			// The white-only command carries just the white byte, two hex digits as above.
			cmd = "S"+"3000"+w.toUpperCase()+"\n";
			MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,cmd);
		} 
	}
	
	/**
	 * Yes sends override enable, user-defined colour, static-colour mode and power-up mode, in
	 * that order, all with Global's command strings rather than one built from the current colour.
	 * No only closes the dialog.
	 */
	private void showSaveColorDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_save_color)
        .setMessage(R.string.txt_save_color)
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {	
            	MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,Global.SET_OVERRIDE_ENABLE_CMD);
            	MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_USER_DEFINED_COLOR_CMD_TYPE,Global.SET_USER_DEFINED_COLOR_CMD);
            	MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,Global.SET_MODE_STATICCOLOR_CMD);
            	MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_CURRENT_MODE_POWERUP_CMD_TYPE,Global.SET_CURRENT_MODE_POWERUP_CMD);
            	
            	dialog.dismiss();
            }
         })
         .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int which)
             {
            	 dialog.dismiss();
             }
         })
         .show();
	}
}
