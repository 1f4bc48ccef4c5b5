/*
 * Help screen with a single button that opens a FAQ web page in whichever app handles ACTION_VIEW
 * for the URL. The page is picked by query parameters built from the device's default locale at
 * click time, so a locale change takes effect on the next press.
 */
package com.obrafen.philips.speakerset.ews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

import java.util.Locale;

public class WifiSetupHelpFragment extends WifiSetupFragmentSkeleton {
	private Button mHelpButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetuphelp, container, false);

		mHelpButton = (Button) aView.findViewById(R.id.fragment_wifisetuphelp_bn);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		if (mHelpButton != null) {
			mHelpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {					
					// getISO3Language gives a three-letter code, for example "eng" rather than
					// "en". getCountry can return an empty string, which leaves scy empty in the
					// URL.
					String lg = Locale.getDefault().getISO3Language();
					String cy = Locale.getDefault().getCountry();

					// Open the FAQ page for the user's country and language
					String url = "http://www.help.example/cgi-bin/cpindex.pl?ctn=AW3000/10&hlt=Link_FAQs&mid=Link_FAQs&scy=" + cy + "&slg=" + lg;

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}
		
	}
	
	@Override
	public boolean onNextPressed() {
		return true;
	}
}
