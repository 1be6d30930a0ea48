/*
 * Lets the user pick low or high quality for streaming and for downloads through two radio groups,
 * filled in from QualitySettingsUtils when the screen opens. Save writes both choices back and
 * leaves; Cancel leaves without writing, so radio changes are dropped. Both exits go through
 * LibraryActivityGroup.group.back().
 */
package com.bravelix.activity.library;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.reader.Quality;
import com.bravelix.utils.QualitySettingsUtils;

public class SettingsScreen extends LibraryBaseActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.library_settings);
		
		// Set Version number
		try {
			// Any exception while reading the version leaves the version text as the layout set
			// it.
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			final TextView ver = (TextView)this.findViewById(R.id.versionNumber);			
			ver.setText("version " + versionName);
		} catch (Exception nameVersionException) { }
		
		// Set Radio Group Stream
		final RadioGroup stream = (RadioGroup)this.findViewById(R.id.radio_group_stream);
		Context ctxt = getApplicationContext();
		Quality stream_quality = QualitySettingsUtils.getStreamingQuality(ctxt);
		// Only SMALL selects the low button; any other stored quality selects high.
		if (stream_quality == Quality.SMALL) {
			stream.check(R.id.radio_stream_low);
		} else {
			stream.check(R.id.radio_stream_high);
		}
		
		// Set Radio Group Download
		final RadioGroup download = (RadioGroup)this.findViewById(R.id.radio_group_dowmload);
		Quality download_quality = QualitySettingsUtils.getDownloadQuality(ctxt);
		if (download_quality == Quality.SMALL) {
			download.check(R.id.radio_download_low);
		} else {
			download.check(R.id.radio_download_high);
		}

		final Button saveSettings = (Button)this.findViewById(R.id.saveSettings);
		saveSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndQuit();
			}
		});
		
		final View cancel = this.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LibraryActivityGroup.group.back();
			}
		});
	}
	
	public void saveAndQuit() {
		RadioGroup stream = (RadioGroup)this.findViewById(R.id.radio_group_stream);
		RadioGroup download = (RadioGroup)this.findViewById(R.id.radio_group_dowmload);
		
		// Low maps to SMALL and anything else to NORMAL, so a stored quality other than these two
		// is written as NORMAL once the user saves.
		QualitySettingsUtils.setStreamingQuality(stream.getCheckedRadioButtonId() == R.id.radio_stream_low ? Quality.SMALL : Quality.NORMAL, getApplicationContext());
		QualitySettingsUtils.setDownloadQuality(download.getCheckedRadioButtonId() == R.id.radio_download_low ? Quality.SMALL : Quality.NORMAL, getApplicationContext());
		
		LibraryActivityGroup.group.back();
	}

}
