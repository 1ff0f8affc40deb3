/*
 * Keeps one shared set of playlist settings (file path, playlist id, xmlKey and base domains)
 * mirrored in the private SharedPreferences file "settings". load reads the fields, falling back
 * to string resources; save writes them back; reset restores the resource defaults and saves. The
 * fields are public and unsynchronized, and the base domains are stored as a single ";"-joined
 * string.
 */
package com.obmero.prirono.jcb.holder;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmero.prirono.jcb.R;

import java.util.ArrayList;

public class UrlUtility {
	/**
	 * Created eagerly, but its fields stay null and the list stays empty until init or load runs.
	 */
	private static UrlUtility singleton = new UrlUtility();
	public String filepath;
	public String playlistid;
	public String xmlKey;
	public ArrayList<String> baseDomains = new ArrayList<String>();
	
	
	public static UrlUtility getInstance(){
		return singleton;
	}
	
	public static void init(Context context){
		getInstance().load(context);
	}
	
	public void load(Context context){
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
		// The default path joins playlist_path, the default playlist id and "/"; it does not use
		// any stored playlistid.
		filepath = sharedPrefs.getString("filepath", context.getString(R.string.playlist_path)+context.getString(R.string.default_playlist_id)+"/");
		xmlKey = sharedPrefs.getString("xmlkey", context.getString(R.string.default_xml_key));
		playlistid = sharedPrefs.getString("playlistid", context.getString(R.string.default_playlist_id));
		// Splits on ";", e.g. "a;b" gives [a, b]. String.split drops trailing empty strings, so
		// "a;" gives [a].
		String[] domains = sharedPrefs.getString("basedomains", context.getString(R.string.default_basedomain)).split(";");
		
		// Clearing first makes a repeated load replace the list rather than append to it.
		baseDomains.clear();
		for(int i=0;i<domains.length;i++){
			baseDomains.add(domains[i]);
		}
		
	}
	
	public void save(Context context){
		SharedPreferences sharedPrefs = context.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		editor.putString("filepath", filepath);
		editor.putString("xmlkey", xmlKey);
		editor.putString("playlistid", playlistid);
		editor.putString("filepath", filepath);
		
		// An empty list is saved as the default domain. One entry is saved as is, and more are
		// joined, e.g. [a, b, c] becomes "a;b;c", the format load splits.
		if(baseDomains.size() == 0){
			editor.putString("basedomains", context.getString(R.string.default_basedomain));
		}else if (baseDomains.size() == 1){
			editor.putString("basedomains", baseDomains.get(0));
		} else {
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<baseDomains.size();i++){
				if(first){
					sb.append(baseDomains.get(i));
					first = false;
				}else {
					sb.append(";"+baseDomains.get(i));
				}
				
			}
			editor.putString("basedomains", sb.toString());
		}
		
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}
	
	public void reset(Context context){
		filepath =context.getString(R.string.playlist_path)+context.getString(R.string.default_playlist_id)+"/";
		xmlKey = context.getString(R.string.default_xml_key);
		playlistid = context.getString(R.string.default_playlist_id);
		baseDomains.clear();
		baseDomains.add(context.getString(R.string.default_basedomain));
		save(context);
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i =0; i<baseDomains.size(); i++){
			sb.append(baseDomains.get(i)+" ");
		}
		sb.append(" " + filepath);
		sb.append(" " + xmlKey);
		return sb.toString();
		
	}

}
