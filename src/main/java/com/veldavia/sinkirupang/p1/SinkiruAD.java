/*
 * Shows the ad image for the company selected in shared preferences and lets the user call that
 * company, open its web address or close the screen. Each company value is read from a key with
 * the stored "main_sn_idx" value appended, so one preferences file holds entries for many
 * companies. The image comes from a cached file in the app's files folder when present, otherwise
 * from a bundled drawable. HttpReqTask, loadWebImage, downloadFile and GetImageFromURL fetch
 * images over the network into mBmp, which the task then shows on the image view.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.veldavia.sinkirupang.p1.common.CommonData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SinkiruAD extends Activity implements View.OnClickListener {

	BitmapDrawable dr;
	ImageView image;
	Activity act;
	View.OnClickListener clicker;
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	Bitmap mBmp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_ad);

		act = this;
		clicker = this;

		// Same preferences file and key scheme that onClick reads, so the screen and its buttons
		// refer to the same company.
		share = getSharedPreferences("com.veldavia.sinkirupang.p1",MODE_PRIVATE);
		edit = share.edit();

		CommonData.getView(act, R.id.ad_tel).setOnClickListener(clicker);
		CommonData.getView(act, R.id.ad_url).setOnClickListener(clicker);
		CommonData.getView(act, R.id.ad_back).setOnClickListener(clicker);

		image = (ImageView) findViewById(R.id.imageView2);

		String nosn= share.getString("main_sn_idx", "");
		String type = share.getString("company_type"+nosn, "");
		String ldate= share.getString("company_ldate"+nosn, "");
		
		// The cache name joins type and ldate with no separator, so type "3" and ldate "7" give
		// "37.jpg".
		String ffileName = type+ldate+".jpg";
	
		// Where openFileOutput writes (SinkiruIntro's download), the app's own files folder, prefixed "imgadv".
		String filePath1 = getFilesDir().getAbsolutePath() + "/" +"imgadv"+ ffileName ;
		
		File files = new File(filePath1);
		
		// Show the cached ad image if present, otherwise the bundled default
		if(files.exists())
		{
			mBmp = BitmapFactory.decodeFile(filePath1);
			image.setImageBitmap(mBmp);
		}
		else
		{
			image.setImageResource(R.drawable.img);
		}
	}

	/**
	 * With one parameter the URL is decoded straight into mBmp; with two, the URL is saved to a
	 * file named by the second parameter and then decoded from disk. A non-empty result marks
	 * success, and onPostExecute sets the bitmap on the UI thread only then.
	 */
	private class HttpReqTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			boolean result;
			if(params.length==1) {
				result =  loadWebImage(params[0]);
			} else {
				result =  downloadFile(params[0], params[1]);
				if(result) {
					String sdRootPath = Environment.getDataDirectory().getAbsolutePath(); 
					// Rebuilds the path of a file written by openFileOutput for this package, so
					// the decode reads the file downloadFile just saved.
					String filePath = sdRootPath + "/data/com.veldavia.sinkirupang.p1/files/" + params[1];
					mBmp = BitmapFactory.decodeFile(filePath);					
				}
			}
			return result ? "True" : "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(result.length()>0) {
				image.setImageBitmap(mBmp);
			}
		}
	}

	/**
	 * Returns true once decodeStream returns, even when it yields null for data it cannot decode;
	 * any exception leaves the result false and the stream is still closed.
	 */
	public boolean loadWebImage(String strUrl) {
		boolean success = false;
		InputStream is = null;
		try {

			URL aURL = new URL(strUrl);

			is = aURL.openStream();
			mBmp = BitmapFactory.decodeStream(is);
			success = true;
		} catch (Exception e) {
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) {}
		}
		return success;
	}

	/**
	 * Copies the response body in 1024-byte chunks into a private app file, replacing any existing
	 * file of that name. It returns true only when the whole copy finishes; every stream and the
	 * connection are released in finally.
	 */
	boolean downloadFile(String strUrl, String fileName) {
		boolean success = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL aURL = new URL(strUrl);
			conn = (HttpURLConnection)aURL.openConnection();

			is = conn.getInputStream();
			fos = openFileOutput(fileName,Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int count;
			// read returns -1 at end of stream, which ends the loop.
			while((count=is.read(buf))>0) {
				fos.write(buf, 0, count);
			}
			// Closing here lets a failed close skip the success flag; the second close in finally
			// then has no effect.
			fos.close();
			success = true;
		} catch (Exception e) {
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) {}
			try { if (fos != null) fos.close(); } catch (IOException e) {}
			if (conn != null) conn.disconnect();
		}
		return success;
	}
	/**
	 * Returns null after printing the stack trace if connecting or decoding throws.
	 */
	private Bitmap GetImageFromURL(String strImageURL) {
		Bitmap imgBitmap = null;
		try {
			URL url = new URL(strImageURL);

			URLConnection conn = url.openConnection();
			conn.connect();

			int nSize = conn.getContentLength();

			// The buffer size comes from Content-Length, which is -1 when the server omits it; then the default size is used.
			BufferedInputStream bis = nSize > 0 ? new BufferedInputStream(conn.getInputStream(), nSize) : new BufferedInputStream(conn.getInputStream());

			imgBitmap = BitmapFactory.decodeStream(bis);

			bis.close();

		}catch(Exception e) {
			e.printStackTrace();
		}
		return imgBitmap;
	}

	@Override
	public void onClick(View v) {
		// Read on every click so the buttons follow the current selection.
		String nosn= share.getString("main_sn_idx", "");
		
		switch (v.getId()) {
		case R.id.ad_tel:
			// The CALL action places the call directly rather than opening the dialer, which needs
			// the CALL_PHONE permission.
			Intent intent = new Intent("android.intent.action.CALL"); 
			intent.setData(Uri.parse("tel:"+ share.getString("company_phone"+nosn, ""))); 
			act.startActivity(intent); 
			break;
		case R.id.ad_url:
			intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(share.getString("company_url"+nosn, "")));
			act.startActivity(intent);
			break;
		case R.id.ad_back:
			finish();
			break;
		}
	}
}
