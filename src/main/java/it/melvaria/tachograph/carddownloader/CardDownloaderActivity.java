/*
 * Screen that reads a card through one USB reader on a background thread and hands the outcome
 * back to its caller through setResult. onCreate loads AppParams and then either just saves
 * defaults, or takes the first attached USB device, asks for permission and registers
 * mUsbReceiver. The receiver, auto start and the button all go through buttonStartDownloadOnClick,
 * which builds CardTerminal and ReadCard and starts the thread. ReadCard reports back through the
 * listener methods (updated, log, finished), and every view change goes through UpdateUI. The
 * device field is shared by the receiver, the click handler and finished.
 */
package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class CardDownloaderActivity extends Activity implements ProcessEventListener
{
	/**
	 * Request code and custom action of the permission PendingIntent; the receiver matches on this
	 * action.
	 */
	private static final int REQUEST_ACTION_USB_PERMISSION = 1;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private UpdateUI updateUI;
	private Button buttonStartDownload;
	private Button buttonQuit;
	private ArcProgress progressBar;
	private RelativeLayout progressBarContainer;
	private LogViewer logViewer;
	private PendingIntent mPermissionIntent;
	private UsbManager manager;
	private UsbDevice device;
	/**
	 * Set whenever mUsbReceiver is registered; onCreate checks it so the attach/detach filter is
	 * registered only once.
	 */
	public boolean isRegistered;
	private AppParams appParams;

	/**
	 * One Intent kept as the activity result; finished overwrites its extras.
	 */
	Intent responseData;

	BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Taken from every broadcast, so a permission broadcast also replaces device with the
			// device the permission was asked for.
			device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			if( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) )
			{
				// Starts in auto mode right after the request, without waiting for the grant
				// broadcast.
				manager.requestPermission(device, mPermissionIntent);

				if( appParams.isAutoStart() ) buttonStartDownloadOnClick.onClick( buttonStartDownload );
				else updateUI.setEnabled(buttonStartDownload, true);
			}
			else if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) )
			{
				// Disable buttonStartDownload
				updateUI.setEnabled(buttonStartDownload, false);

				// With device cleared, a later click only logs "CARD READER NOT CONNECTED", and
				// finished leaves the start button disabled.
				device = null;
			}
			else if( ACTION_USB_PERMISSION.equals(action) && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) )
			{
				buttonStartDownloadOnClick.onClick( buttonStartDownload );
			}
		}
	};

	View.OnClickListener buttonQuitOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	View.OnClickListener buttonStartDownloadOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (device == null)
			{
				log(LogViewer.ERROR, "CARD READER NOT CONNECTED");
				return;
			}

			// Hide download button...
			updateUI.setVisibility(buttonStartDownload, View.GONE);

			// ... and show progress bar
			updateUI.setVisibility(progressBarContainer, View.VISIBLE);
			updateUI.setVisibility(progressBar,View.VISIBLE);

			// Disable user interaction
			updateUI.setEnabled(buttonStartDownload,false);
			// Quit stays disabled until finished turns it back on, so the button cannot close the
			// screen mid-download.
			updateUI.setEnabled(buttonQuit,false);

			// Clear log window
			updateUI.logViewerClear(logViewer);

			// Reset progress bar percentage
			updateUI.setProgress(progressBar,0);

			// Start thread to download cards
			CardTerminal cardTerminal = new CardTerminal(manager, device);
			// The listener is registered before the thread starts, so the task's first events
			// reach this activity.
			ReadCard readCard = new ReadCard(Util.getWifiMacAddress(CardDownloaderActivity.this), cardTerminal,appParams.getDownloadFolder(), appParams.getRemoteId(),
					appParams.getCompanyId(), appParams.getKey());
			readCard.registerListener(CardDownloaderActivity.this);
			Thread thread = new Thread(readCard);
			thread.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_downloader);

		// Sets a result up front, so closing before any download still returns RESULT_OK with this
		// preset extra.
		responseData = new Intent();
		responseData.putExtra("result", 14);
		this.setResult( RESULT_OK, responseData);

		// Set up the log view
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( CardDownloaderActivity.this, R.layout.log_list_item, android.R.id.text1);
		adapter.setNotifyOnChange(true);
		ListView logListView = findViewById(R.id.log_view);
		logListView.setAdapter(adapter);
		logViewer = new LogViewer(LogViewer.INFO, adapter);

		progressBar = findViewById(R.id.progress_bar);
		progressBarContainer = findViewById(R.id.progress_bar_container);

		buttonStartDownload = findViewById(R.id.button_start_download);
		buttonStartDownload.setOnClickListener(buttonStartDownloadOnClick);

		buttonQuit = findViewById(R.id.button_quit);
		buttonQuit.setOnClickListener(buttonQuitOnClick);

		// Built before AppParams because the update-defaults branch below logs through it.
		updateUI = new UpdateUI(this);

		// Load parameters...
		appParams = new AppParams(this);

		// ...and update main view
		TextView subtitleTextView = findViewById(R.id.text_view_subtitle);
		subtitleTextView.setText(appParams.getDownloadFolder() + "\n" + appParams.getRemoteId());

		String version = "1.8.0";
		setTitle("CardDownloader " + version + " (" + (appParams.isAutoStart() ? "Automatic" : "Manual" ) + ")" );

		// Some param tells you not to start process
		if( appParams.isUpdateDefaults() || appParams.isAutoStart()) updateUI.setVisibility(buttonStartDownload, View.INVISIBLE);

		// Update-defaults mode never sets up USB monitoring; with autoClose it finishes right
		// after logging.
		if( appParams.isUpdateDefaults() )
		{
			log(LogViewer.INFO, "Defaults updated.");
			if( appParams.isAutoClose() ) CardDownloaderActivity.this.finish();
		}
		else
		{
			// Set up the USB device monitoring
			mPermissionIntent = PendingIntent.getBroadcast(this, REQUEST_ACTION_USB_PERMISSION, new Intent(ACTION_USB_PERMISSION), 0);
			manager = (UsbManager) getSystemService(Context.USB_SERVICE);
			if (manager == null) Log.d("", "mUsbManager is null");

			// Detect already connected Card Reader
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			for (UsbDevice value : deviceList.values())
			{
				device = value;
				manager.requestPermission(device, mPermissionIntent);
				updateUI.setEnabled(buttonStartDownload, true);
				break;
			}

			// Listen for any further Card Reader connection
			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// Auto start clicks at once, or when the user grants the reader's USB permission; with no
			// reader found it only logs. Later attachments start nothing in this mode.
			if (appParams.isAutoStart())
			{
				updateUI.setVisibility(buttonStartDownload, View.GONE);
				// Waits for the grant broadcast only when a device was found without permission;
				// otherwise it clicks now, and with no device that just logs the error.
				if (device != null && !manager.hasPermission(device))
				{
					isRegistered = true;
					registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
				}
				else buttonStartDownloadOnClick.onClick(buttonStartDownload);
			}
			else
			{
				if (!isRegistered)
				{
					isRegistered = true;
					registerReceiver(mUsbReceiver, filter);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Throws IllegalArgumentException when the receiver was never registered, as in
			// update-defaults mode or an auto start that did not wait for permission, hence the catch.
			unregisterReceiver(mUsbReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Card presence changes have no effect on this screen.
	 */
	@Override
	public void cardStateChanged(boolean present)
	{
	}

	@Override
	public void finished(int result, String message)
	{
		// The outcome replaces the preset extras; the task's message is stored under "fileName".
		responseData.putExtra("result", result);
		responseData.putExtra("fileName", message);
		this.setResult(RESULT_OK, responseData);

		// Reenable user interaction
		if (device != null) updateUI.setEnabled(buttonStartDownload,true);
		updateUI.setEnabled(buttonQuit,true);

		// Show download button again, or close when started automatically
		if(!appParams.isAutoStart())
		{
			updateUI.setVisibility(progressBarContainer, View.GONE);
			updateUI.setVisibility(buttonStartDownload, View.VISIBLE);
		}
		else
		{
			updateUI.setVisibility(progressBar, View.GONE);
			CardDownloaderActivity.this.finish();
		}
	}

	@Override
	public void updated(int progress, int max)
	{
		// The percentage is progress/max×100 in double and then cut to int: 3 of 12 gives 25. With
		// max 0, 0/0 gives NaN and casts to 0, while a positive progress gives Infinity and casts
		// to Integer.MAX_VALUE.
		updateUI.setProgress(progressBar, (int)((double)progress/max*100));
	}

	@Override
	public void log(byte level, String msg)
	{

		updateUI.log(logViewer, level, msg);
	}

	@Override
	public void log(byte level, String msg, Throwable e)
	{
		updateUI.log(logViewer, level, msg, e);
	}
}
