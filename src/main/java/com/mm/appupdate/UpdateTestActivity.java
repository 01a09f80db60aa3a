/*
 * Runs an update check when created, and a manual check with a listener when the update button is
 * pressed. The listener turns status and download results into toasts. It also posts messages to a
 * main-thread Handler: 1 when the download starts, 2 when it ends. That Handler keeps the
 * isDownloading flag, which onKeyDown reads to block the back key while a download runs.
 */
package com.mm.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class UpdateTestActivity extends Activity {

	/**
	 * Written only by the Handler and read only by onKeyDown; both run on the main looper, because
	 * the Handler is created in onCreate.
	 */
	private boolean isDownloading = false;
	private Context context;
	private Handler handler;
	    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        MMUpdateAgent.setUpdateFreq(1L);
        MMUpdateAgent.update(this);
        
        context = this;
        
        Button btn = (Button)findViewById(R.id.update);
        
        // Listener callbacks do not touch the flag directly; they send message 1 (set) or 2
        // (clear) here, and any other message number leaves it unchanged.
        handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					isDownloading = true;
					break;
				}
				case 2: {
					isDownloading = false;
					break;
				}
				
				}

				super.handleMessage(msg);
			}
        	
        };
        
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				///设置成手动更新
				MMUpdateAgent.setUpdateAutoPopup(false);
				
				///注册监听器
				MMUpdateListener listener = new MMUpdateListener() {
					// Status 0 hands the response to showUpdateAlertDialog, 1 to 3 only toast, and
					// 4 toasts and marks the download as running; any other status does nothing.
					@Override
					public void onUpdateReturned(int status,
							MMUpdateResponse response) {
						switch (status) {
						case 1 : {
							Toast.makeText(context, "the newest version!", Toast.LENGTH_SHORT).show();
							break;
						}

						case 3 : {
							Toast.makeText(context, "network timeout!", Toast.LENGTH_SHORT).show();
							break;
						}
						case 0 : {
							MMUpdateAgent.showUpdateAlertDialog(response);
							break;
						}
						
						case 2 : {
							Toast.makeText(context, "no Wifi!", Toast.LENGTH_SHORT).show();
							break;
						}
						
						case 4 : {
							Toast.makeText(context, "downloading!", Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessage(1);
							break;
						}
						}
					}

					@Override
					public void onDownloadEnd(int result) {
						
						switch (result) {
						case 1 : {
							Toast.makeText(context, "download complete!", Toast.LENGTH_SHORT).show();
							break;
						}
						case 2 : {
							Toast.makeText(context, "download failed!", Toast.LENGTH_SHORT).show();
							MMUpdateAgent.hideDownloadDialog();
							break;
						}
						}
						// Sent after every result, including values other than 1 or 2, so the back
						// key is released whichever way the download ends.
						handler.sendEmptyMessage(2);
					}
				};
				
				///设置监听器
				MMUpdateAgent.setUpdateListener(listener);
				///更新
				MMUpdateAgent.update(context);
			}
		});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Returning true consumes the back press only while the flag is set; every other key, and
    	// back when idle, gets default handling.
    	if (isDownloading && keyCode == KeyEvent.KEYCODE_BACK) {
    		Toast.makeText(context, "downloading......!", Toast.LENGTH_SHORT).show();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

}
