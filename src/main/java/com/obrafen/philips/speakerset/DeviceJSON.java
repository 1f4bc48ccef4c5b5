/*
 * Builds org.json payloads that describe the phone's screen, single speakers, groups and the
 * number of online speakers and groups. getSmartDeviceAndSpeakersAsString ties them together: it
 * adds a "devs" array of every online speaker to the caller's device object, serialises it, and
 * gzips the text. Builders catch their exceptions, print them, and return null instead of
 * throwing. The device object passed in is modified in place, not copied.
 */
package com.obrafen.philips.speakerset;

import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJSON {
	private static final String DEVICE = "dev";
	private static final String DEVICES = "devs";
	private static final String MAC = "mac";
	private static final String NAME = "name";
	private static final String MODEL = "mod";
	private static final String FWVERSION = "ver";
	private static final String RSSI = "rssi";
	private static final String NUMGROUPS = "numgrps";
	private static final String NUMSPEAKERS = "numdevs";
	private static final String NUMMEMBERS = "nummembers";
	private static final String DENSITY = "den";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String ORIENTATION = "o";
	
	/**
	 * Create JSONObject that contains smart device properties
	 */
	public static JSONObject getSmartDeviceJSON(String deviceDensity, String screenWidth, String screenHeight, String screenOrientation) {
		// Returns null if any put fails; the four values are stored as given, including null.
		JSONObject thisDevice = null;
		try {
			thisDevice = new JSONObject();
			thisDevice.put(DENSITY, deviceDensity);
			thisDevice.put(WIDTH, screenWidth);
			thisDevice.put(HEIGHT, screenHeight);
			thisDevice.put(ORIENTATION, screenOrientation);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			thisDevice = null;
		}
		
		return thisDevice;
	}

	/**
	 * Get JSONObject that contains speaker properties
	 */
	public static JSONObject getSpeakerJSON(AirDMR speaker) {
		if (speaker == null)
			return null;

		// Delegates to the component overload, which reads the name from the radio.
		return getSpeakerJSON(speaker.getComponent());
	}
	
	/**
	 * Get JSONObject that contains speaker properties
	 */
	public static JSONObject getSpeakerJSON(AirComponent speaker) {
		String name;

		if (speaker == null)
			return null;

		name = speaker.getDeviceNameFromRadio();
			
		return getSpeakerJSON(speaker, name);
	}

	/**
	 * Get JSONObject that contains speaker properties
	 */
	public static JSONObject getSpeakerJSON(AirComponent speaker, String name) {
		// MAC and RSSI stay null when unavailable; org.json then leaves those keys out.
		String mac = null, rssi = null;
		
		if (speaker == null)
			return null;

		if (speaker.isWifiMACaddressAvailable())
			mac = speaker.getWifiMACaddress();
		
		if (speaker.getRSSI() != null)
			rssi = speaker.getRSSI().getRSSIString();
			
		return createSpeakerObject(mac, name, speaker.getDeviceModel(), speaker.getFWVersion(), rssi);
	}
	
	/**
	 * Get JSONObject that contains group properties
	 */
	public static JSONObject getGroupJSON(String group, int numMembers) {
		
		if (group == null)
			return null;
		
		return createGroupObject(group, numMembers);
	}
	
	private static JSONObject createSpeakerObject(String macAddress, String name, String model, String version,
	String rssi) {
		try {
			JSONObject speaker = new JSONObject();
			speaker.put(MAC, macAddress);
			speaker.put(NAME, name);
			speaker.put(MODEL, model);
			if (version != null) {
				// The version is cut from its first uppercase 'V', e.g. "FW-V2.10" becomes
				// "V2.10"; with no 'V' the full string is kept, and with null the key is omitted.
				int versionIndex = version.indexOf('V');
				String shortVersion = versionIndex >= 0 ? version.substring(versionIndex) : null;
				if (shortVersion != null)
					speaker.put(FWVERSION, shortVersion);
				else 
					speaker.put(FWVERSION, version);
			}
			speaker.put(RSSI, rssi);
			return speaker;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private static JSONObject createGroupObject(String group, int numMembers) {
		try {
			JSONObject thisGroup = new JSONObject();
			// Negative counts are clamped, e.g. -3 is stored as 0.
			if (numMembers < 0)
				numMembers = 0;
			
			thisGroup.put(NAME, group);
			thisGroup.put(NUMMEMBERS, numMembers);
			return thisGroup;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static JSONObject getNetworkJSON() {
		try {
			// Counts come from the controller's current online lists, so they can change between
			// calls.
			int numSpeakers = AirController.instance().getOnlineDMRs().size();
			int numGroups = AirController.instance().getOnlineMasters().size();
			
			//create network properties JSON object
			JSONObject networkProps = new JSONObject();
			networkProps.put(NUMSPEAKERS, numSpeakers);
			networkProps.put(NUMGROUPS, numGroups);
			return networkProps;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static String getSmartDeviceAndSpeaker(JSONObject thisDevice, AirComponent speaker) {
		if (thisDevice != null) {
			try {
				// put returns the same object, so thisDevice gains a "dev" entry and is what gets
				// serialised.
				JSONObject o = thisDevice.put(DEVICE, DeviceJSON.getSpeakerJSON(speaker));
				return o.toString();
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	public static String getSmartDeviceAndSpeakersAsString(JSONObject thisDevice) {
		// Returns null if the device object is null or the JSON could not be built.
		JSONObject jsonObject = getSmartDeviceAndSpeakersJSON(thisDevice);
		String jsonString = jsonObject == null ? null : jsonObject.toString();
		if (jsonString != null) {
			try {
				return compress(jsonString);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static JSONObject getSmartDeviceAndSpeakersJSON(JSONObject thisDevice) {
		if (thisDevice == null)
			return null;
	    try {
	    	//create JSON 'speakers'
	    	JSONArray speakers = DeviceJSON.getSpeakersJSON();

			//Add speakers to this device
	    	thisDevice.put(DEVICES, speakers);
			return thisDevice;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static JSONArray getSpeakersJSON() {
		try {
			JSONArray speakers = new JSONArray();

			// Any exception while building an entry makes the whole array null rather than
			// partial.
			for (AirDMR knob : AirController.instance().getOnlineDMRs()) {
								
				//create JSON for speaker
				JSONObject speaker = DeviceJSON.getSpeakerJSON(knob.getComponent());

				//Add speaker to JSON list
				speakers.put(speaker);
			}
			return speakers;
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	// String compression to GZIP
  public static String compress(String str) throws IOException {
      // Null and empty strings are returned as is, without a gzip header.
      if (str == null || str.length() == 0) {
          return str;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(out);
      // The text is encoded with the platform default charset before compression.
      gzip.write(str.getBytes());
      gzip.close();
      // ISO-8859-1 maps each compressed byte to one char, so the bytes can be recovered with
      // getBytes("ISO-8859-1").
      return out.toString("ISO-8859-1");
  }
}
