package com.allaria.alarmservices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.allaria.gamedoithuong.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Shows a due ad (SSchedulingService, types 3 and 5): its image, the one SAlarmReceiver.setAlarm
// cached or else the one at imgurl, opening the ad's link when tapped. A type 5 ad has no image
// and opens the link at once.
public class AdActivity extends Activity {
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the type 5 check because openLink uses it on both paths.
		link = getIntent().getStringExtra("link");
		// A type 5 ad never sets a layout. It hands the link to a viewer and finishes.
		if (getIntent().getBooleanExtra("type5", false)) {
			openLink();
			return;
		}
		setContentView(R.layout.adactivity);
		final ImageView image = (ImageView) findViewById(R.id.adimg);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink();
			}
		});

		// The same place and name as the cached image. For id 7 the file is adimg7.jpg under
		// /appdata/<package with dots as underscores>/cachedimg/.
		String cachedPath = "/appdata/" + getPackageName().replace('.','_') + "/cachedimg/";
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cachedPath, "adimg" + getIntent().getIntExtra("id", 0) + ".jpg");
		if (file.exists()) {
			image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			return;
		}
		final String imgurl = getIntent().getStringExtra("imgurl");
		// The download runs on its own thread because network reads are not allowed on the main
		// thread. Only the view update is posted back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imgurl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							image.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// On failure the view stays empty, and tapping it still opens the link.
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void openLink() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		finish();
	}
}
