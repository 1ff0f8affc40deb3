/*
 * Decides whether the Prirono EULA must be shown, and records acceptance. showEULA installs the
 * bundled assets and reads setup.xml from the eula directory. Unless the config element already
 * has EulaAccepted set to "true", it reads the text and version files for the given language and
 * shows a dialog. Accepting writes setup.xml through acceptEula and writeXML, then posts onAccept.
 * Cancel or dismissal posts onReject, as does a failure to install the assets or to read the EULA
 * files.
 */
package com.prirono.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.prirono.android.service.OctoInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Shows the Prirono EULA until accepted and records acceptance in prirono/eula/setup.xml under
 * the app's files directory.
 */
public class PrironoEulaInstaller {

	private static final String TAG = "OCTOEULA";
	/**
	 * Provides the files directory and the asset install, and shows the dialog on its UI thread.
	 */
	private Activity activity;

	/**
	 * Class that opens an EULA dialog for the application
	 * 
	 * @param activity
	 *            A Activity that is required to open the dialog and install the assets
	 */
	public PrironoEulaInstaller(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Show EULA for the application
	 * 
	 * @param onAccept
	 *            A Runnable that will be executed when the user click OK/ACCEPT
	 * @param onReject
	 *            A Runnable that will be executed when the user click CANCEL/REJECT
	 * @param language
	 *            The localized version code
	 */
	public void showEULA(final Runnable onAccept, final Runnable onReject, final String language) {
		try {
			// Assets are installed first; if that fails the EULA is rejected without checking
			// setup.xml.
			OctoInstaller.installFromAssets(activity);
		}
		catch (IOException e) {
			Log.e(TAG, "Failed to install assets", e);
			activity.runOnUiThread(onReject);
			return;
		}

		final File workingDir = new File(activity.getFilesDir(), "prirono/eula");
		// readXML returns null when setup.xml is missing or cannot be parsed, and a null document
		// always leads to the prompt.
		final Document setupXML = readXML(new File(workingDir, "setup.xml"));
		if (requireEULAPrompt(workingDir, setupXML)) {
			try {
				// Files are chosen by language, so "de" reads EULA_de.txt and EULA_de.version; a
				// missing file ends in the FileNotFoundException branch.
				InputStream is = new FileInputStream(new File(workingDir, "EULA_" + language + ".txt"));
				// Read InputStream to String
				final String txtEULA = convertStreamToString(is);
				Log.d(TAG, txtEULA);

				InputStream is1 = new FileInputStream(new File(workingDir, "EULA_" + language + ".version"));
				// Read InputStream to String
				final String txtEULAVERSION = convertStreamToString(is1);
				is1.close();
				// The dialog is built inside runOnUiThread, so showEULA can be called from any
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(activity);
						eulaBuilder.setTitle("PRIRONO EULA");
						eulaBuilder.setMessage(txtEULA);
						eulaBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// onAccept is posted only after setup.xml has been written; on
									// any of the caught errors neither callback is posted.
									acceptEula(setupXML, workingDir, txtEULAVERSION);
									new Handler().post(onAccept);
								}
								catch (ParserConfigurationException e) {
									Log.e(TAG, "Could not create new setup.xml", e);
								}
								catch (FileNotFoundException e) {
									Log.e(TAG, "Could not create new setup.xml", e);
								}
								catch (TransformerException e) {
									Log.e(TAG, "Could not create new setup.xml", e);
								}
							}
						});
						eulaBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Handler().post(onReject);
							}
						});
						// Cancelling the dialog counts as a rejection, just like the Cancel
						// button.
						eulaBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								new Handler().post(onReject);
							}
						});
						eulaBuilder.create().show();
					}
				});
			}
			catch (FileNotFoundException e) {
				Log.e(TAG, "Could not find: EULA files in asset folder", e);
				activity.runOnUiThread(onReject);
			}
			catch (IOException e) {
				Log.e(TAG, "EULA_" + language + " exist but can't read from files", e);
				activity.runOnUiThread(onReject);
			}

		} else {
			// EULA already accepted in setup.xml, start directly
			activity.runOnUiThread(onAccept);
		}
	}

	/**
	 * Serialises the whole DOM with an identity Transformer, replacing the file's content. The
	 * stream is closed in finally even when the transform fails, and an IOException is rethrown
	 * wrapped as a TransformerException.
	 */
	public void writeXML(File file, Document doc) throws FileNotFoundException, TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		FileOutputStream out = new FileOutputStream(file);
		try {
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
			out.close();
		} catch (IOException e) {
			throw new TransformerException(e);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				Log.w(TAG, "Could not close: " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads the whole file into a string and parses that. A missing or unreadable file returns
	 * null at once, and a parse failure is logged and also returns null.
	 */
	public Document readXML(File file) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations to prevent external entity resolution, where supported
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parsing still goes ahead with the factory's default settings.
			Log.w(TAG, "XML parser does not support disabling DOCTYPE declarations");
		}
		DocumentBuilder db;
		InputSource input = new InputSource();

		Document doc = null;
		String xmlSetup = null;
		try {
			InputStream is = new FileInputStream(file);
			xmlSetup = convertStreamToString(is);
			Log.d(TAG, xmlSetup);
		} catch (IOException e) {
			Log.w(TAG, "First SUA start? Could not open: " + file.getAbsolutePath());
			return null;
		}
		try {
			db = dbf.newDocumentBuilder();
			input.setCharacterStream(new StringReader(xmlSetup));
			doc = db.parse(input);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "Error reading xml from:  " + file.getAbsolutePath(), e);
		} catch (SAXException e) {
			Log.e(TAG, "Error reading xml from:  " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			Log.w(TAG, "Error reading xml from:  " + file.getAbsolutePath());
		}
		return doc;
	}

	/**
	 * Decodes the stream as UTF-8 in 2048-char chunks and closes it in finally, so the stream is
	 * closed even when reading throws.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		Writer writer = new StringWriter();

		char[] buffer = new char[2048];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return writer.toString();
	}

	/**
	 * A null document, or one without a config element, gets a new config root with the three
	 * attributes. Otherwise the first config element is updated.
	 */
	public boolean acceptEula(Document document, File workingDir, String txtEulaVersion) throws ParserConfigurationException, FileNotFoundException, TransformerException {
		// item(0) on an empty NodeList returns null, which is how a document without a config
		// element is detected.
		if (document == null || document.getElementsByTagName("config").item(0) == null) {
			// create new setup.xml with "EULA accepted"
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder;
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();

			// create first element in doc
			Element rootElement = document.createElement("config");
			rootElement.setAttribute("EulaAccepted", "true");
			rootElement.setAttribute("EulaId", txtEulaVersion);
			rootElement.setAttribute("EulaMethod", "installerapplet");
			document.appendChild(rootElement);
		} else {
			// correct existing xml config element
			// check "EulaAccepted attribute
			Node config = document.getElementsByTagName("config").item(0);
			NamedNodeMap attributes = config.getAttributes();
			Node EulaAccepted = attributes.getNamedItem("EulaAccepted");
			if (EulaAccepted == null) {
				// create new attribute
				Attr att = document.createAttribute("EulaAccepted");
				att.setValue("true");
				attributes.setNamedItem(att);
			} else if (!EulaAccepted.getNodeValue().equals("true")) {
				EulaAccepted.setNodeValue("true");
			}
			if(attributes.getNamedItem("EulaId") != null){
				attributes.getNamedItem("EulaId").setNodeValue(txtEulaVersion);
			} else {
				Attr att = document.createAttribute("EulaId");
				att.setValue(txtEulaVersion);
				attributes.setNamedItem(att);
			}

			if(attributes.getNamedItem("EulaMethod") != null){
				attributes.getNamedItem("EulaMethod").setNodeValue("installerapplet");
			} else {
				Attr att = document.createAttribute("EulaMethod");
				att.setValue("installerapplet");
				attributes.setNamedItem(att);
			}

		}
		// Overwrites setup.xml in full; the method always returns true, and failures surface only
		// as exceptions.
		writeXML(new File(workingDir,"setup.xml"), document);
		return true;
	}

	public boolean requireEULAPrompt(File workingDir, Document setupXML) {
		// Check EULA accept in setup.xml, EULA may be accepted already
		boolean askForEula = true;
		// Returns false only when the first config element has EulaAccepted exactly "true". A null
		// document, no config element, a missing attribute, or any other value such as "TRUE"
		// keeps the prompt.
		if (setupXML != null) {
			Node config = setupXML.getElementsByTagName("config").item(0);
			if (config != null) { // null if setup.xml has no config element
				Node EulaAccepted = config.getAttributes().getNamedItem("EulaAccepted");
				if (EulaAccepted != null && EulaAccepted.getNodeValue().equals("true")) {
					askForEula = false;
				}
			}
		}
		return askForEula;
	}
	
}
