/*
 * Shows a settings screen that loads each stored option from the shared CardProperties, shows only
 * the sections that fit the device kind and hardware, and writes every user change straight back
 * into props through listeners. A table of attendance-machine serial numbers is kept in rows, and
 * each row flips between bound and unbound through the application's listenRecord and
 * removeListenRecord. Bluetooth device picking runs in two steps. A discovery callback builds an
 * array of BluetoothItem and posts it through mHandler. searchResult then shows a choice dialog
 * and passes the pick to selectBodyTemp or selectNFCReceiver, according to the type tag in the
 * message.
 */
package com.selderix.tool.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.card.R;
import com.velderex.card.obj.Grade;
import com.velderex.card.utils.BluetoothHandle;
import com.velderex.card.utils.CardProperties;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.LEBluetoothHandle;
import com.velderex.card.utils.NEBluetoothHandle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class PreferenceActivity extends Activity implements Constants {
	
	/**
	 * Type tags stored under the "type" key of the search message, so that searchResult knows
	 * which selector should handle the user's pick.
	 */
	private static final int TYPE_BODY_TEMP = 0;
	private static final int TYPE_NFC_RECEIVER = 1;
	private static final String TAG = "PreferenceActivity";

	/**
	 * The application object and its CardProperties are fetched once in onCreate, and every
	 * listener below reads and writes this same props instance.
	 */
	private MyApplication app;
	private CardProperties props;
	
	private EditText serialNoText;
	/**
	 * Kept as fields because selectBodyTemp, selectNFCReceiver and showGrades update these labels
	 * later from dialog callbacks, after the init methods have returned.
	 */
	private TextView bodyTempOptionText;
	private TextView nfcReceiverOptionText;
	private TextView gradeOptionText;
	
	/**
	 * Maps a machine serial number to its inflated table row, so calling initMachine again for the
	 * same serial updates that row instead of adding a duplicate.
	 */
	private Map<String, View> rows = new HashMap<String, View>();
	/**
	 * Holds the latest "searching" dialog; both search flows overwrite it, and searchResult or the
	 * unsupported-mode branch dismisses it.
	 */
	private AlertDialog bluetoothDialog;
	
	private static final int MSG_BLUETOOTH_SEARCH = 1;
	
	/**
	 * Any message code other than MSG_BLUETOOTH_SEARCH is ignored, and so is a search result that
	 * arrives after the screen was destroyed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BLUETOOTH_SEARCH:
				// Showing a dialog on an activity whose window is gone fails, so results that
				// arrive late are dropped here instead.
				if (!isDestroyed())
					searchResult(msg);
				break;

			default:
				break;
			}
		}
	};

    /**
     * Builds only the sections that suit the current device kind and hardware. Each init call
     * (except initNFCReceiverSelect, which shows its section only in Bluetooth receiver mode)
     * makes its own section visible and writes every change straight into props.
     */
    @Override
	@SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (MyApplication) getApplication();
        props = app.getProps();
        
    	setContentView(R.layout.preference);
    	
    	serialNoText = (EditText) findViewById(R.id.edittext_serial_no);
    	LinearLayout globalSettingLayout = (LinearLayout) findViewById(R.id.layout_global_settion);
    	
    	// These device checks are not exclusive; initCameraRotate sits in two branches, and if
    	// both conditions hold it runs twice, which only re-reads props and replaces the same
    	// listener.
    	if (app.isBigPAD()) {
    		initSchoolStyle();
    		initShowVideo();
    	}
    	initHelloVoice();
    	initUserVoice();
    	
    	if (app.isBigPAD() || app.isOnPAD()) {
        	initSchoolUser();
    		initCameraRotate();
    		initCameraSize();
    	}

    	// initNFCReceiverType must run before the user can switch modes, because its listener
    	// toggles the card_address_layout that initNFCReceiverSelect sets up right after it.
    	if (app.isMobile() || app.isPAD()) {
        	initSwingMode();
        	initCameraEnable();
        	initCameraRotate();
        	initNFCReceiverType();
        	initNFCReceiverSelect();
    	}

    	// getDefaultAdapter returns null on hardware without Bluetooth, so the Bluetooth mode and
    	// thermometer sections stay hidden there.
    	if (BluetoothAdapter.getDefaultAdapter() != null) {
    		initBluetoothMode();
    		initBodyTempSelect();
    	}
    	
		if (app.isTV()) {
			initGrade();
		}
    	
    	globalSettingLayout.setVisibility(View.VISIBLE);
    	
    	// Machine rows and the add button are set up for every device kind, unlike the option
    	// sections above.
    	initMachineList();
    	initListener();
    }
    
    private void initHelloVoice() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.hello_voice_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.hello_voice_group);
    	RadioButton normalButton = (RadioButton) findViewById(R.id.hello_voice_normal);
    	RadioButton goodbyeButton = (RadioButton) findViewById(R.id.hello_voice_goodbye);
    	int helloVoice = props.getHelloVoice();
    	// A stored value that matches neither constant leaves both buttons unchecked. The listener
    	// is attached only after this initial check, so restoring the saved value does not trigger
    	// a write back.
    	if (helloVoice == HELLO_VOICE_NORMAL) {
    		normalButton.setChecked(true);
    	} else if (helloVoice == HELLO_VOICE_GOODBYE) {
    		goodbyeButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			// getCheckedRadioButtonId gives the same id as checkedId here; any id outside the
    			// two known buttons writes nothing.
    			int radioButtonId = group.getCheckedRadioButtonId();
    			if (radioButtonId == R.id.hello_voice_normal) {
                	props.setHelloVoice(HELLO_VOICE_NORMAL);
    			} else if (radioButtonId == R.id.hello_voice_goodbye) {
                	props.setHelloVoice(HELLO_VOICE_GOODBYE);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initUserVoice() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.user_voice_layout);
    	CheckBox showGradeVoiceCheck = (CheckBox) findViewById(R.id.show_grade_voice);
    	showGradeVoiceCheck.setChecked(props.isShowGradeVoice());
    	showGradeVoiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowGradeVoice(isChecked);
			}
		});
    	
    	CheckBox showNameVoiceCheck = (CheckBox) findViewById(R.id.show_name_voice);
    	showNameVoiceCheck.setChecked(props.isShowNameVoice());
    	showNameVoiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowNameVoice(isChecked);
			}
		});
    	
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initSwingMode() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.swing_card_mode_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.swing_card_mode_group);
    	RadioButton checkingButton = (RadioButton) findViewById(R.id.swing_card_checking);
    	RadioButton tempButton = (RadioButton) findViewById(R.id.swing_card_temp);
    	// Same pattern as the voice group: restore the check first, then attach a listener that
    	// maps the button id back to the stored constant.
    	int swingMode = props.getSwingCardMode();
    	if (swingMode == SWING_CARD_MODE_CHECKING) {
    		checkingButton.setChecked(true);
    	} else if (swingMode == SWING_CARD_MODE_TEMP) {
    		tempButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			int radioButtonId = group.getCheckedRadioButtonId();
    			if (radioButtonId == R.id.swing_card_checking) {
                	props.setSwingCardMode(SWING_CARD_MODE_CHECKING);
    			} else if (radioButtonId == R.id.swing_card_temp) {
                	props.setSwingCardMode(SWING_CARD_MODE_TEMP);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }

    private void initNFCReceiverType() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.nfc_receiver_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.nfc_receiver_group);
    	RadioButton baseButton = (RadioButton) findViewById(R.id.nfc_receiver_base);
    	RadioButton bluetoothButton = (RadioButton) findViewById(R.id.nfc_receiver_bluetooth);
    	int type = props.getNFCReceiverType();
    	if (type == NFC_RECEIVER_BASE) {
    		baseButton.setChecked(true);
    	} else if (type == NFC_RECEIVER_BLUETOOTH) {
    		bluetoothButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			int radioButtonId = group.getCheckedRadioButtonId();
    			// Switching the receiver type also shows or hides the receiver-select section, so
    			// the address picker is only reachable in Bluetooth receiver mode.
    			LinearLayout selectLayout = (LinearLayout) findViewById(R.id.card_address_layout);
    			if (radioButtonId == R.id.nfc_receiver_base) {
                	props.setNFCReceiverType(NFC_RECEIVER_BASE);
                	selectLayout.setVisibility(View.GONE);
    			} else if (radioButtonId == R.id.nfc_receiver_bluetooth) {
                	props.setNFCReceiverType(NFC_RECEIVER_BLUETOOTH);
                	selectLayout.setVisibility(View.VISIBLE);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initBluetoothMode() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.bluetooth_mode_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.bluetooth_mode_group);
    	RadioButton neButton = (RadioButton) findViewById(R.id.bluetooth_ne);
    	RadioButton leButton = (RadioButton) findViewById(R.id.bluetooth_le);
    	// An unknown stored mode leaves both buttons unchecked, and showBodyTempDialog then
    	// refuses to search until one is picked here.
    	int bluetoothMode = props.getBluetoothMode();
    	if (bluetoothMode == BLUETOOTH_MODE_NE) {
    		neButton.setChecked(true);
    	} else if (bluetoothMode == BLUETOOTH_MODE_LE) {
    		leButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			int radioButtonId = group.getCheckedRadioButtonId();
    			if (radioButtonId == R.id.bluetooth_ne) {
                	props.setBluetoothMode(BLUETOOTH_MODE_NE);
    			} else if (radioButtonId == R.id.bluetooth_le) {
                	props.setBluetoothMode(BLUETOOTH_MODE_LE);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initSchoolStyle() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.school_style_layout);
    	LinearLayout optionLayout = (LinearLayout) findViewById(R.id.school_style_option);
    	final TextView optionText = (TextView) findViewById(R.id.school_style_option_value);
    	final String[] items = getResources().getStringArray(R.array.school_layout_item);
    	int schoolStyle = props.getSchoolStyle();
    	// The stored style is used directly as an index into school_layout_item, so it must lie
    	// between 0 and the array length minus one. Picks made in showSchoolStyle always keep it
    	// in that range, because they store the dialog position.
    	optionText.setText(items[schoolStyle]);
    
    	layout.setVisibility(View.VISIBLE);
    	optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSchoolStyle(optionText, items);
			}
		});
    }
    
    private void showSchoolStyle(final TextView schoolStyleOptionText, final String[] items) {
        new AlertDialog.Builder(this)
        .setTitle("请点击选择")
        .setItems(items, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	// which is the tapped row's position, so the stored style is simply its index in
            	// items. The toast asks the user to reopen the app for the change to take effect.
            	props.setSchoolStyle(which);
            	schoolStyleOptionText.setText(items[which]);
            	Toast.makeText(PreferenceActivity.this, "宣传页界面风格已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
            }  
        })  
        .show();
    }

    private void initCameraEnable() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.camera_enable_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.camera_enable_group);
    	RadioButton trueButton = (RadioButton) findViewById(R.id.camera_enable_true);
    	RadioButton falseButton = (RadioButton) findViewById(R.id.camera_enable_false);
    	// A boolean maps onto two buttons, so exactly one is always checked at start.
    	boolean cameraEnable = props.isCameraEnable();
    	if (cameraEnable) {
    		trueButton.setChecked(true);
    	} else {
    		falseButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			int radioButtonId = group.getCheckedRadioButtonId();
    			if (radioButtonId == R.id.camera_enable_true) {
                    props.setCameraEnable(true);
    			} else if (radioButtonId == R.id.camera_enable_false) {
                    props.setCameraEnable(false);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initCameraRotate() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.camera_rotate_layout);
    	RadioGroup group = (RadioGroup) findViewById(R.id.camera_rotate_group);
    	RadioButton noneButton = (RadioButton) findViewById(R.id.camera_rotate_none);
    	RadioButton leftButton = (RadioButton) findViewById(R.id.camera_rotate_left);
    	RadioButton rightButton = (RadioButton) findViewById(R.id.camera_rotate_right);
    	int cameraRotate = props.getCameraRotate();
    	// The buttons map to the stored values 0, 3 and 1, and the listener writes back those same
    	// numbers. Any other stored value leaves all three unchecked.
    	if (cameraRotate == 0) {
    		noneButton.setChecked(true);
    	} else if (cameraRotate == 3) {
    		leftButton.setChecked(true);
    	} else if (cameraRotate == 1) {
    		rightButton.setChecked(true);
    	}
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			int radioButtonId = group.getCheckedRadioButtonId();
    			if (radioButtonId == R.id.camera_rotate_none) {
                    props.setCameraRotate(0);
    			} else if (radioButtonId == R.id.camera_rotate_left) {
                    props.setCameraRotate(3);
    			} else if (radioButtonId == R.id.camera_rotate_right) {
                    props.setCameraRotate(1);
    			}
    		}
    	});
    	layout.setVisibility(View.VISIBLE);
    }

    private void initCameraSize() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.camera_size_layout);
    	LinearLayout optionLayout = (LinearLayout) findViewById(R.id.camera_size_option);
    	final TextView optionText = (TextView) findViewById(R.id.camera_size_option_value);
    	final String[] items = getResources().getStringArray(R.array.camera_size_item);
    	int cameraSize = props.getCameraSize();
    	// The label shows the stored number itself, not an array entry, so a stored size that is
    	// missing from camera_size_item is still displayed.
    	optionText.setText(String.valueOf(cameraSize));
    
    	layout.setVisibility(View.VISIBLE);
    	optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCameraSizeDialog(optionText, items);
			}
		});
    }
    
    /**
     * Every camera_size_item entry must parse as an integer. A non-numeric entry makes
     * Integer.parseInt throw NumberFormatException when it is picked.
     */
    private void showCameraSizeDialog(final TextView cameraSizeOptionText, final String[] items) {
        new AlertDialog.Builder(this)
        .setTitle("请点击选择")
        .setItems(items, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	String selected = items[which];
            	props.setCameraSize(Integer.parseInt(selected));
            	// The label takes the picked string, while props gets its parsed integer.
            	cameraSizeOptionText.setText(selected);
            	Toast.makeText(PreferenceActivity.this, "考勤照片尺寸已选定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
            }  
        })  
        .show();
    }

    private void initBodyTempSelect() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.body_temp_layout);
    	LinearLayout optionLayout = (LinearLayout) findViewById(R.id.body_temp_option);
    	bodyTempOptionText = (TextView) findViewById(R.id.body_temp_option_value);
    	// The label starts with the stored thermometer name; selectBodyTemp replaces it after a
    	// successful pick.
    	bodyTempOptionText.setText(props.getBluetoothName());
    
    	layout.setVisibility(View.VISIBLE);
    	optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBodyTempDialog();
			}
		});
    }
    
    private void initNFCReceiverSelect() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.card_address_layout);
    	LinearLayout optionLayout = (LinearLayout) findViewById(R.id.card_address_option);
    	nfcReceiverOptionText = (TextView) findViewById(R.id.card_address_option_value);
    	nfcReceiverOptionText.setText(props.getNFCReceiverName());
    
    	// The section is shown only when Bluetooth receiver mode is already stored; otherwise it
    	// stays as the layout declares it until the type listener reveals it.
    	if (props.getNFCReceiverType() == NFC_RECEIVER_BLUETOOTH) {
    		layout.setVisibility(View.VISIBLE);
    	}
    	optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNFCReceiverDialog();
			}
		});
    }
    
	private void initGrade() {
    	LinearLayout gradeLayout = (LinearLayout) findViewById(R.id.grade_layout);
    	LinearLayout gradeOption = (LinearLayout) findViewById(R.id.grade_option);
    	gradeOptionText = (TextView) findViewById(R.id.grade_option_value);
    	
    	int gradeId = props.getGradeId();
    	// A stored id of 0 or less skips the lookup, and so does an id with no matching record. In
    	// both cases the label keeps its layout text.
    	if (gradeId > 0) {
    		Grade grade = app.getRecordDao().getGradeById(gradeId);
    		if (grade != null) {
    			gradeOptionText.setText(grade.getName());
    		}
    	}
    	
    	gradeLayout.setVisibility(View.VISIBLE);
    	gradeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGrades();
			}
		});
    }

    private void initShowVideo() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.show_video_layout);
    	CheckBox showVideoCheck = (CheckBox) findViewById(R.id.show_video);
    	CheckBox showVideoVolumeCheck = (CheckBox) findViewById(R.id.show_video_volume);
    	
    	showVideoCheck.setChecked(props.isShowVideo());
    	showVideoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowVideo(isChecked);
			}
		});
    	
    	showVideoVolumeCheck.setChecked(props.isShowVideoVolume());
    	showVideoVolumeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowVideoVolume(isChecked);
			}
		});
    	layout.setVisibility(View.VISIBLE);
    }
    
    private void initSchoolUser() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.school_user_layout);
    	CheckBox showUserImageCheck = (CheckBox) findViewById(R.id.show_user_image);
    	CheckBox showRelationImageCheck = (CheckBox) findViewById(R.id.show_relation_image);
    	CheckBox showUserVoiceCheck = (CheckBox) findViewById(R.id.show_user_voice);
    	CheckBox showUnpayVoiceCheck = (CheckBox) findViewById(R.id.show_unpay_voice);
    	
    	showUserImageCheck.setChecked(props.isShowUserImage());
    	showUserImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowUserImage(isChecked);
			}
		});
    	
    	showRelationImageCheck.setChecked(props.isShowRelationImage());
    	showRelationImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowRelationImage(isChecked);
			}
		});
    	
    	showUserVoiceCheck.setChecked(props.isShowUserVoice());
    	showUserVoiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowUserVoice(isChecked);
			}
		});
    	
    	showUnpayVoiceCheck.setChecked(props.isShowUnpayVoice());
    	showUnpayVoiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setShowUnpayVoice(isChecked);
			}
		});
    	layout.setVisibility(View.VISIBLE);
    }

    private void initMachineList() {
    	// Every serial the application already listens to starts as a bound row.
    	Iterator<String> it = app.getListenMachines().iterator();
    	while (it.hasNext()) {
			initMachine(it.next(), true);
    	}
    }
    
    private void initMachine(final String srcSN, boolean bindFlag) {
        TableLayout machineListLayout = (TableLayout) findViewById(R.id.layout_machine_list);
        
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Reusing the row from rows lets bind and unbind clicks redraw the same row in place. Only
    	// a serial not seen before is inflated and appended to the table.
    	View row = rows.get(srcSN);
    	if (row == null) {
	        row = layoutInflater.inflate(R.layout.machine_item, null);
	        rows.put(srcSN, row);
	        machineListLayout.addView(row);
    	}
    	TextView serialText = (TextView) row.findViewById(R.id.machine_serial_no);
        serialText.setText(srcSN);
        
    	TextView statusText = (TextView) row.findViewById(R.id.machine_status);
        final TextView optText = (TextView) row.findViewById(R.id.machine_operate);
        // The click handler on each row calls initMachine again with the flag flipped. Unbinding
        // therefore leaves the row visible as unbound, so it can be added back. A failed call
        // keeps the row as it is and shows a toast with the serial.
        if (bindFlag) {
        	statusText.setTextColor(getResources().getColor(R.color.blue));
        	statusText.setText("已绑定");
        	optText.setText("取消");
        	optText.setCompoundDrawables(getBoundedDrawable(R.drawable.minus_32), null, null, null);
        	optText.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (app.removeListenRecord(srcSN)) {
    					initMachine(srcSN, false);
    				} else {
    		        	Toast.makeText(PreferenceActivity.this, "解除绑定失败！" + srcSN, Toast.LENGTH_LONG).show();
    				}
    			}
    		});
        } else {
        	statusText.setTextColor(getResources().getColor(R.color.red));
        	statusText.setText("未绑定");
        	optText.setText("添加");
        	optText.setCompoundDrawables(getBoundedDrawable(R.drawable.plus_32), null, null, null);
        	optText.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (app.listenRecord(srcSN)) {
    					initMachine(srcSN, true);
    				} else {
    		        	Toast.makeText(PreferenceActivity.this, "绑定失败！" + srcSN, Toast.LENGTH_LONG).show();
    				}
    			}
    		});
        }
    }
    
	private Drawable getBoundedDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables draws nothing unless the drawable already has bounds, so they are
		// set here to its minimum width and height.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
	}
    
    private void initListener() {
        Button addButton = (Button) findViewById(R.id.button_machine_add);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed first, so a blank or spaces-only entry gets the prompt toast
				// instead of a bind attempt.
				String srcSN = serialNoText.getText().toString().trim();
				if (srcSN.equals("")) {
		        	Toast.makeText(PreferenceActivity.this, "请输入考勤机序列号！", Toast.LENGTH_LONG).show();
				} else {
    				// On success, a new serial gets a fresh bound row, and a serial already in the
    				// table has its row flipped to bound. The text box is cleared only on success,
    				// so a failed entry can be corrected.
    				if (app.listenRecord(srcSN)) {
						initMachine(srcSN, true);
						serialNoText.setText("");
    				} else {
    		        	Toast.makeText(PreferenceActivity.this, "绑定失败！" + srcSN, Toast.LENGTH_LONG).show();
    				}
				}
			}
		});
	}
	
	private void showGrades() {
		final List<Grade> grades = app.getRecordDao().getGrades();
		// The extra Grade with id 0 goes in at position 0, so dialog positions line up with list
		// indexes. For example, three DAO grades give four entries: tapping 0 stores id 0, and
		// tapping 2 stores the second DAO grade's id.
		grades.add(0, new Grade(app.getRecordDao(), 0, "全校", "", 0));
		final String[] items = getGradeNames(grades);
        new AlertDialog.Builder(this)
        .setTitle("请点击选择")
        .setItems(items, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	Grade grade = grades.get(which);
            	props.setGradeId(grade.getId());
            	gradeOptionText.setText(grade.getName());
            	Toast.makeText(PreferenceActivity.this, "班级已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
            }  
        })  
        .show();
    }
	
	private String[] getGradeNames(List<Grade> grades) {
		// Names come out in list order, which is what lets showGrades map a tapped position back
		// to grades.get(which).
		String[] names = new String[grades.size()];
		int i = 0;
		for (Grade grade : grades) {
			names[i++] = grade.getName();
		}
		return names;
	}
	

	/**
	 * The progress dialog is shown before the mode check. It is dismissed when searchResult runs,
	 * or at once when the mode is neither 0 nor 1.
	 */
	private void showBodyTempDialog() {
		bluetoothDialog = new AlertDialog.Builder(this).setTitle("正在搜索蓝牙设备，请稍候...").show();
		BluetoothHandle bluetoothHandle;
		// The discovery handle follows the stored Bluetooth mode, so the thermometer search uses
		// whichever mode initBluetoothMode last saved.
		if (props.getBluetoothMode() == BLUETOOTH_MODE_NE) {
			bluetoothHandle = new NEBluetoothHandle(this);
		} else if (props.getBluetoothMode() == BLUETOOTH_MODE_LE) {
			bluetoothHandle = new LEBluetoothHandle(this);
		} else {
			bluetoothDialog.dismiss();
        	Toast.makeText(PreferenceActivity.this, "请先设置体温计蓝牙模式。", Toast.LENGTH_LONG).show();
			return;
		}
		bluetoothHandle.discoverDevice(new BluetoothHandle.DiscoverListener() {
			@Override
			public void onDiscover(List<BluetoothDevice> devices) {
				// Slot 0 is always the "not used" entry, which has an empty address, so discovered
				// devices shift up by one. With two devices the array has length 3, and device i =
				// 1 lands at index 2.
				BluetoothItem[] items = new BluetoothItem[devices.size() + 1];
				items[0] = new BluetoothItem(0, "不使用", "");
				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					int index = i + 1;
					String name = device.getName();
					String address = device.getAddress();
					// A null device name is replaced with a fixed placeholder, so the later string
					// building and name checks never see null.
					items[index] = new BluetoothItem(index, name != null ? name : "Unknow" , address);
				}
				Message msg = new Message();
				msg.what = MSG_BLUETOOTH_SEARCH;
				Bundle data = new Bundle();
				data.putSerializable("devices", items);
				data.putInt("type", TYPE_BODY_TEMP);
				msg.setData(data);
				// Posting through mHandler moves the dialog work onto the thread that owns the
				// handler (the one that created this activity), whichever thread onDiscover runs
				// on.
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Unlike the thermometer search, this one always uses LEBluetoothHandle, whatever the stored
	 * Bluetooth mode is.
	 */
	private void showNFCReceiverDialog() {
		bluetoothDialog = new AlertDialog.Builder(this).setTitle("正在搜索蓝牙设备，请稍候...").show();
		BluetoothHandle bluetoothHandle = new LEBluetoothHandle(this);
		bluetoothHandle.discoverDevice(new BluetoothHandle.DiscoverListener() {
			@Override
			public void onDiscover(List<BluetoothDevice> devices) {
				BluetoothItem[] items = new BluetoothItem[devices.size() + 1];
				items[0] = new BluetoothItem(0, "不使用", "");
				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					int index = i + 1;
					String name = device.getName();
					String address = device.getAddress();
					// Built the same way as in showBodyTempDialog: slot 0 is "not used", and
					// devices follow from index 1 with a placeholder for null names.
					items[index] = new BluetoothItem(index, name != null ? name : "Unknow" , address);
				}
				Message msg = new Message();
				msg.what = MSG_BLUETOOTH_SEARCH;
				Bundle data = new Bundle();
				data.putSerializable("devices", items);
				data.putInt("type", TYPE_NFC_RECEIVER);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		});
	}
	
	private void searchResult(Message msg) {
		// The searching dialog is closed before the choice dialog opens. The null and isShowing
		// checks cover a dialog the user already dismissed.
		if (bluetoothDialog != null && bluetoothDialog.isShowing()) 
			bluetoothDialog.dismiss();
		Bundle data = msg.getData();
		final BluetoothItem[] items = (BluetoothItem[]) data.get("devices");
		final int type = data.getInt("type");
		String[] itemNames = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String address = items[i].address;
			String itemName = items[i].name;
			// Entries with an address show it in parentheses, so name N with address A becomes
			// "N(A)". The "not used" entry has an empty address and shows its name alone.
			if (address != null && !address.isEmpty()) {
				itemName += "(" + items[i].address + ")";
			}
			itemNames[i] = itemName;
		}
		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this).setTitle("请选择要使用的蓝牙设备");
		bluetoothBuilder.setItems(itemNames, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	            	// which indexes items directly, because itemNames was built in the same order.
	            	BluetoothItem item = items[which];
	            	// Dispatch uses the type tag set by whichever search produced this message.
	            	if (type == TYPE_NFC_RECEIVER) {
	            		selectNFCReceiver(item);
	            	} else if (type == TYPE_BODY_TEMP) {
	            		selectBodyTemp(item);
	            	} else {
	            		Log.i(TAG, "not support");
	            	}
	            }  
	        });
		bluetoothBuilder.show();
	}
	
	private void selectBodyTemp(BluetoothItem item) {
		// The "not used" entry (empty address) is always accepted and stores an empty address. Any
		// other device is accepted only if its name equals one of a fixed list of model names,
		// ignoring case. On rejection, props and the label stay unchanged.
		if ("".equals(item.address) 
				|| "BF4030".equalsIgnoreCase(item.name) 
				|| "bf4030-iphone".equalsIgnoreCase(item.name) 
				|| "bf4030-android".equalsIgnoreCase(item.name)
				|| "FSRKB-EWQ01".equalsIgnoreCase(item.name)
				|| "YNF-BT".equalsIgnoreCase(item.name)
				) {
			// Name and address are saved together, so the stored pair always comes from the same
			// list entry.
			props.setBluetoothName(item.name);
			props.setBluetoothAddress(item.address);
			bodyTempOptionText.setText(item.name);
        	Toast.makeText(PreferenceActivity.this, "体温计已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
        	Toast.makeText(PreferenceActivity.this, "设置失败，" 
        		+ "目前系统只支持【BF4030】【FSRKB-EWQ01】【YNF-BT】型号的温枪，请重新设定。", Toast.LENGTH_LONG).show();
		}
	}
	
	private void selectNFCReceiver(BluetoothItem item) {
		// Unlike the thermometer check, this one matches case-sensitive name prefixes, so any name
		// that begins with an accepted model string passes. The empty-address "not used" entry is
		// also accepted.
		if ("".equals(item.address) 
				|| item.name.startsWith("BLE_NFC") 
				|| item.name.startsWith("ACR1255U-J1")) {
			props.setNFCReceiverAddress(item.address);
			props.setNFCReceiverName(item.name);
			nfcReceiverOptionText.setText(item.name);
        	Toast.makeText(PreferenceActivity.this, "NFC读卡器已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
        	Toast.makeText(PreferenceActivity.this, "目前系统只支持【BLE_NFC】【ACR1255U-J1】型号的NFC读卡器，请重新设定。", Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Serializable so the array can travel in the message Bundle through putSerializable and come
	 * back in searchResult.
	 */
	private class BluetoothItem implements Serializable {
		private int index;
		private String name;
		private String address;
		public BluetoothItem(int index, String name, String address) {
			this.index = index;
			this.name = name;
			this.address = address;
		}
	}

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
