/*
 * Collects the speaker's new name and, on a secured home network, the Wi-Fi password. Next is
 * enabled only while these inputs pass the length rules. A background thread fills in the
 * speaker's MAC and current name. Pressing Next checks the password again, stores the name and
 * posts analytics. It then sends the home SSID and password through setScanAndConnectionDetails,
 * whose callback opens the completion or failure screen.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.philips.mrslib.Generation2.AirComponentSetWifiCallback;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.DeviceJSON;
import com.obrafen.philips.speakerset.R;

import org.json.JSONObject;

public class WifiSetupConfigureSpeakerWifiConfig extends WifiSetupFragmentSkeleton
{
	/**
	 * Passwords shorter than this are rejected both when enabling Next and inside onNextPressed.
	 */
	private static final int MIN_PASSWORD_LENGTH = 5;

	protected RelativeLayout layoutPassword;
	protected TextView txtPasswordInstruction, txtHomeNetwork, txtSpeakerMAC, txtShowPassword;
	protected EditText etPassword, etDeviceName;
	protected ToggleButton btnShowHidePassword;
	protected ImageButton btnClearName;
	protected WifiSetupDeviceManager mSetupDeviceManager;
	
	/**
	 * The speaker's name before any edits, written by the background loader. onNextPressed
	 * compares it with the field to detect a rename. It stays null if Next is pressed before the
	 * loader finishes.
	 */
	private String mSpkrNameBeforeSetup;
	/**
	 * Screen start time in epoch milliseconds, sent as text with the setup screen event.
	 */
	private String mStartTimestamp;

	public WifiSetupConfigureSpeakerWifiConfig()
	{
	}

	@Override
	public void onActivityCreatedInside()
	{
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		if (getParentActivity() != null)
		{
			getParentActivity().setBackButtonVisibility(View.INVISIBLE);
			getParentActivity().setNextButtonTitle(R.string.btn_done);
			// Starts disabled. The text watchers enable it, or the open-network branch below does
			// when a name is already there.
			getParentActivity().setNextButtonState(false);
		}

		mSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());

		btnShowHidePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					txtShowPassword.setText(getString(R.string.hide_password));
				}
				else
				{
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txtShowPassword.setText(getString(R.string.show_password));
				}
				// Puts the cursor back at the end of the text after the input type changes.
				etPassword.setSelection(etPassword.getText().length());
			}
		});

		// Any password edit recomputes whether Next is enabled.
		etPassword.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				setNextButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// Any name edit recomputes Next, including the name set by the loader and the clear
		// button.
		etDeviceName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				setNextButtonState();
			}
		});

		btnClearName.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Clearing the name fires the name watcher, which disables Next.
				etDeviceName.setText("");
				etDeviceName.requestFocus();
			}
		});

		txtHomeNetwork.setText(mSetupDeviceManager.getHomeNetworkSSID());

		// The device details are read on this thread, and the UI is updated through runOnUiThread.
		new Thread()
		{
			@Override
			public void run()
			{
				if (mSetupDeviceManager.getCurrentSetupDevice() != null)
				{
					final String mac = mSetupDeviceManager.getCurrentSetupDevice().getWifiMACaddress();
					final String name = mSetupDeviceManager.getCurrentSetupDevice().getDeviceNameFriendly();
					mSpkrNameBeforeSetup = name;
					Activity act = getParentActivity();
					if (act != null)
					{
						act.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (mac != null)
								{
									txtSpeakerMAC.setText(mac);
								}
								if (name != null)
								{
									etDeviceName.setText(name);
								}
							}
						});
					}

				}
			}
		}.start();

		// With no current home network, the password views keep the visibility they had when
		// inflated.
		if (mSetupDeviceManager.getCurrentHomeNetwork() != null)
		{
			if (mSetupDeviceManager.getCurrentHomeNetwork().isSecurityEnabled())
			{
				layoutPassword.setVisibility(View.VISIBLE);
				txtPasswordInstruction.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutPassword.setVisibility(View.GONE);
				txtPasswordInstruction.setVisibility(View.GONE);
				etDeviceName.requestFocus();

				if (getParentActivity() != null)
				{
					// The field may still be empty if the loader has not filled the name yet. Its
					// watcher then enables Next later.
					getParentActivity().setNextButtonState(etDeviceName.getText().length() > 0);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wifisetup_select_configuration_wifi_config, container, false);

		txtPasswordInstruction = (TextView) view.findViewById(R.id.txtPasswordInstruction);
		etPassword = (EditText) view.findViewById(R.id.etPassword);
		etDeviceName = (EditText) view.findViewById(R.id.etSpeakerName);
		txtHomeNetwork = (TextView) view.findViewById(R.id.txtHomeNetwork);
		txtSpeakerMAC = (TextView) view.findViewById(R.id.txtSpeakerMAC);
		layoutPassword = (RelativeLayout) view.findViewById(R.id.layoutPassword);
		btnShowHidePassword = (ToggleButton) view.findViewById(R.id.btnShowHidePassword);
		btnClearName = (ImageButton) view.findViewById(R.id.btnClearNewSpeakerName);
		txtShowPassword = (TextView)view.findViewById(R.id.txtShowPassword);

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onNextPressed()
	{
		boolean result = false;

		// isShown is also false when an ancestor is hidden. In that case the password is not
		// checked.
		if (layoutPassword != null && layoutPassword.isShown())
		{
			// Example: "abcd" has 4 characters, which is fewer than 5, so a toast appears, the
			// field takes focus and false is returned.
			if (etPassword.getText() == null || etPassword.getText().length() < MIN_PASSWORD_LENGTH)
			{
				Toast.makeText(getParentActivity(),
						getParentActivity().getString(R.string.min_pwd_length_error, MIN_PASSWORD_LENGTH), Toast.LENGTH_LONG).show();
				etPassword.requestFocus();
			}
			else
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}

		if (result)
		{
			// A rename event is posted only when there was a non-empty original name and the field
			// now differs from it.
			if (mSpkrNameBeforeSetup != null && mSpkrNameBeforeSetup.length() > 0
					&& !mSpkrNameBeforeSetup.equals(etDeviceName.getText().toString()))
			{
				/* analytics event */
				JSONObject JSONAttributes = DeviceJSON.getSpeakerJSON(mSetupDeviceManager.getCurrentSetupDevice(), etDeviceName.getText().toString());
				Analytics.instance().postUserActionEvent("setup", "modified", "speakername", JSONAttributes);
			}
			mSetupDeviceManager.setDeviceName(etDeviceName.getText().toString());
			/* analytics event */
			Analytics.instance().postScreenEvent("setup", "setupviawifi", mStartTimestamp);
			// The password field's text is sent even when the field is hidden, where it may be
			// empty.
			mSetupDeviceManager.setScanAndConnectionDetails(mSetupDeviceManager.getHomeNetworkSSID(),
					etPassword.getText().toString(), new AirComponentSetWifiCallback()
					{
						@Override
						public void SetWifiCallbackSuccess()
						{
							if (getParentActivity() != null)
							{
								getParentActivity().showSetupCompletedLayout();
							}
						}

						@Override
						public void SetWifiCallbackError(final AirComponentWifiError errorCode)
						{
							if (getParentActivity() != null)
							{
								getParentActivity().showStartFailedToFindAPLayout(errorCode);
							}
						}
					});
		}

		// True means the request was sent, not that the speaker accepted it. The callback reports
		// that later.
		return result;
	}

	/**
	 * Uses the same rules as onNextPressed. With the password shown, "secret" and "Kitchen" enable
	 * Next, and "abc" disables it. With the password hidden, only a non-empty name is needed.
	 */
	public void setNextButtonState()
	{
		if (layoutPassword != null && layoutPassword.isShown())
		{
			if (etPassword.getText().toString().length() >= WifiSetupConfigureSpeakerWifiConfig.MIN_PASSWORD_LENGTH && etDeviceName.getText().toString().length() > 0)
			{
				if (getParentActivity() != null)
				{
					getParentActivity().setNextButtonState(true);
				}
			}
			else
			{
				if (getParentActivity() != null)
				{
					getParentActivity().setNextButtonState(false);
				}
			}
		}
		else if (etDeviceName.getText().toString().length() > 0)
		{
			if (getParentActivity() != null)
			{
				getParentActivity().setNextButtonState(true);
			}
		}
		else
		{
			if (getParentActivity() != null)
			{
				getParentActivity().setNextButtonState(false);
			}
		}
	}
}
