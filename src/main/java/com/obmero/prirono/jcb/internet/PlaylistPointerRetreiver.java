/*
 * Fetches a plist for one playlist id and copies its hosts, filebase and xmlkey entries into the
 * shared UrlUtility singleton, then saves the singleton and clears the stored channels.
 * ChannelsRetriever reads these UrlUtility values in its constructor, so one created after this
 * task finishes uses the new settings. The plist URL is built from the base_domain and
 * playlist_path string resources. The listener, if one is given, is notified on the UI thread
 * whether or not the fetch succeeded.
 */
package com.obmero.prirono.jcb.internet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.UrlUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class PlaylistPointerRetreiver extends AsyncTask<Object, Object, Object>
{

	public interface PlaylistPointerRetreiverListener
	{
		void gotNewUrlUtils();
	}
	
	private String baseUrl;
	private String filePath; 
	private String extension;
	private String playlistId;
	private PlaylistPointerRetreiverListener callback;
	private Context context;
	
	public PlaylistPointerRetreiver(Context context, String playlistid, PlaylistPointerRetreiverListener callback) 
	{
		super();
		this.context = context;
		baseUrl = context.getString(R.string.base_domain);
		filePath = context.getString(R.string.playlist_path);
		extension = "/plist.xml";
		playlistId = playlistid;
		this.callback = callback;
	}

	private static String http = "http://";
	
	@Override
	protected Object doInBackground(Object... params) 
	{
		try 
		{
			String stringUrl = http + baseUrl + filePath + playlistId + extension;
			
			URL url = new URL(stringUrl);
			URLConnection conn = url.openConnection();
			
			// The stream is closed inside parse. If getInputStream throws, the catches below
			// handle it.
			parse(conn.getInputStream());
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		// Unlike the other tasks, a null listener is allowed here.
		if(callback != null)
			callback.gotNewUrlUtils();
		
		super.onPostExecute(result);
	}
	
	/**
	 * Buffers the whole response as UTF-8 text, because Plist.fromXml takes a string.
	 */
	private void parse(InputStream is)
	{		
		// A null stream leaves UrlUtility and the database untouched.
		if(is != null)
		{
			try
			{
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try
				{
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1)
					{
						writer.write(buffer, 0, n);
					}
				} 
				finally
				{
					// Closing here is possible because the full text has already been copied into
					// the writer.
					is.close();
				}
				
				// Set before the plist is parsed, so if parsing fails the in-memory singleton
				// keeps the new id, but save is not called.
				UrlUtility.getInstance().playlistid = playlistId;
				
				Map<String, Object> properties = Plist.fromXml(writer.toString());
				
				// Each key is applied only if it is present with the expected type; otherwise the
				// previous value stays.
				if(properties.get("hosts") instanceof ArrayList)
				{
					UrlUtility.getInstance().baseDomains = (ArrayList<String>) properties.get("hosts");
				}
				
				if(properties.get("filebase") instanceof String)
				{
					UrlUtility.getInstance().filepath = (String) properties.get("filebase");
				}
				
				if(properties.get("xmlkey") instanceof String)
				{
					UrlUtility.getInstance().xmlKey = (String) properties.get("xmlkey");
				}		
				
				// Saving and clearing the channels happen only when nothing above has thrown.
				UrlUtility.getInstance().save(context);
				
				clearChannels();
			}
			catch (XmlParseException e) 
			{			
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * commit writes the value synchronously under the key "channels" in the "settings"
	 * preferences.
	 */
	private void saveChannelsUrl(String channels) 
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("channels", channels);
		editor.commit();		
	}

	/**
	 * Uses the no-argument removeChannels, whereas ChannelsRetriever passes in a database it has
	 * opened itself.
	 */
	private void clearChannels() 
	{
		DatabaseHelper database = new DatabaseHelper(context);
		database.removeChannels();
		database.close();	
	}
}
