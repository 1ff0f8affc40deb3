/*
 * Downloads the channel list XML from a URL built from the shared UrlUtility singleton, parses it
 * on the worker thread into Channel objects, and replaces the stored channels in the database with
 * them. Channels are read only from channelsection elements named Radio, Video on Demand or Live,
 * and other sections are skipped. The listener is notified on the UI thread once the task ends,
 * whether or not the download and parse succeeded. If the parse fails, the database is left as it
 * was.
 */
package com.obmero.prirono.jcb.internet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.holder.UrlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChannelsRetriever extends AsyncTask<Object, Object, Object>
{
	private static final String TAG = "octoplayer";
	
	public interface ChannelsRetrieverListener
	{
		void gotChannelsList();
	}
	
	/**
	 * Rebuilt from scratch by each parse and then read by insertToDatabase.
	 */
	private ArrayList<Channel> channels;
	
	private String channelXmlUrl;
	private ChannelsRetrieverListener callback;
	private Context context;
	
	public ChannelsRetriever(Context c, ChannelsRetrieverListener l)
	{
		super();
		// The URL is fixed here, so a later change to UrlUtility has no effect on this instance;
		// an empty baseDomains list makes get(0) throw.
		channelXmlUrl = getChannelsUrl(c);
		callback = l;
		context = c;
	}

	private static String http = "http://";
	
	private String getChannelsUrl(Context context) 
	{
		String channels = http
						+ UrlUtility.getInstance().baseDomains.get(0)
						+ UrlUtility.getInstance().filepath
						+ UrlUtility.getInstance().xmlKey;
		
		return channels;
	}

	/**
	 * An IOException from connecting or reading is only logged. The finally block closes the
	 * stream even if parse throws.
	 */
	@Override
	protected Object doInBackground(Object... arg0) 
	{
		try 
		{
			URL url = new URL(channelXmlUrl);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			try
			{
				parse(is);
			}
			finally
			{
				is.close();
			}
		} 
		catch (IOException e) 
		{
			Log.d(TAG, "ChannelsRetriever exception: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Runs on the UI thread. The callback is called without a null check, so the listener given to
	 * the constructor must not be null.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		callback.gotChannelsList();
		
		super.onPostExecute(result);
	}
	
	/**
	 * Parses the whole document first and writes to the database only after every section has been
	 * read.
	 */
	private void parse(InputStream is)
	{
		channels = new ArrayList<Channel>();
		
		DocumentBuilderFactory builderFactory =
			      DocumentBuilderFactory.newInstance();
		// do not expand entity references from the downloaded document
		builderFactory.setExpandEntityReferences(false);

			    DocumentBuilder builder;
			    Document document;
			    try 
			    {
			      builder = builderFactory.newDocumentBuilder();
			      document = builder.parse(is);
			      
			      // Owner comes from the first channelset element; if there is none, item(0) is
			      // null and the cast fails into the catch below, so nothing is stored.
			      NodeList channelset = document.getDocumentElement().getElementsByTagName("channelset");
			      String owner = ((Element) channelset.item(0)).getAttribute("name");		      

			      // getElementsByTagName searches all descendants, not just direct children.
			      NodeList elements = 
			        document.getDocumentElement().getElementsByTagName("channelsection");

			      for (int i = 0; i < elements.getLength(); i++) 
			      {    	  
					int type;
			    	Element node = (Element) elements.item(i);
			        
			        // 1 = radio, 2 = video on demand, 3 = live
			        String nameAttribute = node.getAttribute("name");
			        // Names are matched case-insensitively; any other section name skips the whole
			        // section.
			        if(nameAttribute.equalsIgnoreCase("Radio"))
			        	type = Channel.AUDIO;
			        else if(nameAttribute.equalsIgnoreCase("Video on Demand"))
			        	type = Channel.VIDEO;
			        else if(nameAttribute.equalsIgnoreCase("Live"))
			        	type = Channel.LIVE;
			        else
			        	continue;
			        	
			        NodeList channelsNode = node.getElementsByTagName("channel");
			        
			        for (int k = 0; k < channelsNode.getLength(); k++)
			        {
			        	Element channelNode = (Element) channelsNode.item(k);		        	
			        	// Only the first logo descendant is used; with no logo the icon URL is
			        	// null.
			        	Element iconNode = (Element) channelNode.getElementsByTagName("logo").item(0);
			        	
			        	String name = channelNode.getAttribute("name");
			        	String link = channelNode.getAttribute("link");
			        	String desc = channelNode.getAttribute("desc");
			        	String bitrate = channelNode.getAttribute("bitrate");
			        	// Built like the channel list URL but with the logo's id attribute in
			        	// place of xmlKey.
			        	String iconUrl = 
			        			iconNode != null ? 
			        					http
			        					+ UrlUtility.getInstance().baseDomains.get(0)
			        					+ UrlUtility.getInstance().filepath
			        					+ iconNode.getAttribute("id")
			        					: null;
			        	
			        	Channel channel = new Channel(name, owner, link, iconUrl, desc, bitrate, type);			        	
			        	channels.add(channel);
			        }			        
			      }
			    }
			    catch (Exception e) 
			    {
			      e.printStackTrace();
			      return;
			    }
			    
			  // Reached only after the whole document parsed without error.
			  insertToDatabase();			    
			  prepareStreams();
	}

	/**
	 * Removes all stored channels before inserting the new list, so the table holds only this
	 * download's channels. Both the database and the helper are closed afterwards.
	 */
	private void insertToDatabase() 
	{
		DatabaseHelper database = new DatabaseHelper(context);
		SQLiteDatabase db = database.getWritableDatabase();
				
		database.removeChannels(db);
		database.insertChannels(db, channels);
		
		db.close();
		database.close();	
	}

	private void prepareStreams() 
	{
	}
}
