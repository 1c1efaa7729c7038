/*
 * Works out six launch settings once, at construction: the download folder, auto start, remote id,
 * company id, key and the update-defaults flag. Each setting except the last comes from the
 * launching Intent's string extra when present, otherwise from the private shared preferences,
 * otherwise from the field default. When the Intent carries the update-defaults extra, those five
 * resolved values are written back to preferences, so later launches without extras reuse them.
 * The getters only return what was resolved; nothing reloads after the constructor.
 */
package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Class to load application params from Intent and Preferences files
 */
public class AppParams
{
    public static final String PARAM_UPDATE_DEFAULTS    = "UpdateDefaults";
    public static final String PARAM_DOWNLOAD_FOLDER    = "DownloadFolder";
    public static final String PARAM_AUTO_START         = "AutoStart";
	public static final String PARAM_REMOTE_ID          = "RemoteID";
	public static final String PARAM_COMPANY_ID			= "CompanyID";
	public static final String PARAM_KEY				= "Key";

	/**
	 * Name of the preferences store; values saved here survive between launches.
	 */
	private static final String PROPS_FILE_NAME     = "CardDownloader.properties";
	private static final String DEFAULT_DOWNLOAD_FOLDER = "Driver Cards";
	private static final Boolean DEFAULT_AUTO_START = false;
	private static final String DEFAULT_REMOTE_ID = "";

	private Activity activity;

	private boolean updateDefaults = false;
	private boolean autoClose = false;
	private String  downloadFolder = DEFAULT_DOWNLOAD_FOLDER;
	private Boolean autoStart = DEFAULT_AUTO_START;
	private String remoteId = DEFAULT_REMOTE_ID;
	private Integer companyId = 0;
	private String key = "";

	/**
	 * Loads at once, so the activity must already hold its launching Intent when this runs.
	 */
	AppParams(Activity activity)
	{
		this.activity = activity;
		loadParams();
	}

	/**
	 * Load application params from Intent data and Preferences data, each params can be updated
	 * @return success
	 */
	private boolean loadParams()
	{
		Intent intent = activity.getIntent();

		SharedPreferences preferences = null;
		// If the store cannot be opened, preferences stays null: each setting then comes from its
		// extra or its field default, and nothing is saved.
		try
		{
			preferences = activity
					.getSharedPreferences(PROPS_FILE_NAME, Activity.MODE_PRIVATE);
		}
		catch (Exception e) { e.printStackTrace(); }

		if ( intent.hasExtra( PARAM_DOWNLOAD_FOLDER) )
			this.downloadFolder = intent.getStringExtra( PARAM_DOWNLOAD_FOLDER);
		else
		{
			if (preferences != null)
				downloadFolder = preferences.getString(PARAM_DOWNLOAD_FOLDER, downloadFolder);
		}

		if ( intent.hasExtra( PARAM_AUTO_START) )
			this.autoStart = Boolean.parseBoolean(intent.getStringExtra( PARAM_AUTO_START));
		else
		{
			if(preferences != null)
				autoStart = preferences.getBoolean(PARAM_AUTO_START, autoStart);
		}

		if(intent.hasExtra(PARAM_REMOTE_ID))
			this.remoteId = intent.getStringExtra(PARAM_REMOTE_ID);
		else
		{
			if(preferences != null)
				remoteId = preferences.getString(PARAM_REMOTE_ID, remoteId);
		}

		if(intent.hasExtra(PARAM_COMPANY_ID))
			this.companyId = Integer.parseInt(intent.getStringExtra(PARAM_COMPANY_ID));
		else
		{
			if(preferences != null)
				companyId= preferences.getInt(PARAM_COMPANY_ID, 0);
		}

		if(intent.hasExtra(PARAM_KEY))
			this.key = intent.getStringExtra(PARAM_KEY);
		else
		{
			if(preferences != null)
				key = preferences.getString(PARAM_KEY, "");
		}

		// The extra's presence alone turns on update mode; its value only decides autoClose, so
		// "true" keeps the activity open and "false" or any other text closes it.
		if ( intent.hasExtra( PARAM_UPDATE_DEFAULTS) )
		{
			updateDefaults = true;
			autoClose = !Boolean.parseBoolean(intent.getStringExtra( PARAM_UPDATE_DEFAULTS));

			// Save parameters to file to be reloaded next time
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString( PARAM_DOWNLOAD_FOLDER, this.downloadFolder);
				editor.putBoolean( PARAM_AUTO_START, this.autoStart);
				editor.putString( PARAM_REMOTE_ID, this.remoteId);
				editor.putInt( PARAM_COMPANY_ID, this.companyId);
				editor.putString( PARAM_KEY, this.key);

				// apply writes the store in the background and does not report failure.
				editor.apply();
			}
		}

		return true;
	}

	String getDownloadFolder()
	{
		return this.downloadFolder;
	}

	String getRemoteId()
	{
		return this.remoteId;
	}

	boolean isAutoStart()
	{
		return this.autoStart;
	}

	boolean isUpdateDefaults()
	{
		return this.updateDefaults;
	}

	boolean isAutoClose()
	{
		return this.autoClose;
	}

	Integer getCompanyId()
	{
		return this.companyId;
	}

	String getKey(){ return this.key;}
}
