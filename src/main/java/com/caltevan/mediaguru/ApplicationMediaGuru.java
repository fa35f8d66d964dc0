/*
 * Holds the parsed configuration and language data for the whole app. onCreate derives the storage
 * directory, the config URL and the local XML file name. setXmlFileName can repoint the URL later
 * and must run before LoadConf for the change to apply. LoadConf parses the configuration from one
 * of three sources: the cached file when offline, a downloaded zip unpacked to storage, or the
 * cache after refreshing it when the online copy has a newer timestamp. LoadLanguage parses a
 * language file from internal storage. Activities read the results through GetConf, GetLanguage
 * and Translate.
 */
package com.caltevan.mediaguru;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caltevan.mediaguru.SAX.SaxParserConfig;
import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserLanguageXML;
import com.caltevan.mediaguru.SAX.SaxParserLanguageXMLData;
import com.caltevan.mediaguru.SAX.XmlHandlerQuick;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.lindab.taksystem2.R;

public class ApplicationMediaGuru extends Application 
{
	static final String tag = "ApplicationMediaGuru";
	
	/**
	 * Null until LoadConf parses successfully.
	 */
	private SaxParserConfigData				m_Configuration;
	/**
	 * Null until LoadLanguage parses a file; Translate checks for that.
	 */
	private LinkedList<SaxParserLanguageXMLData> 	m_Language;
	
		
	/**
	 * URL of the configuration XML or zip; xmlName is always derived from it.
	 */
	String xmlUrlPath;

	/**
	 * Local file name under sdPath for the cached configuration.
	 */
	String xmlName;
	String languageXMLName;
	String sdPath;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.d(tag, " Application is starting..");
		
		FormCache.createInstance(this.getApplicationContext());

		// File names are appended straight onto sdPath, so the sdPath resource must begin and end
		// with a path separator.
		this.sdPath = Environment.getExternalStorageDirectory() + getResources().getString(R.string.sdPath);
		this.xmlUrlPath = getResources().getString(R.string.ConfigXmlpath); 
		// getXmlFileName reads xmlUrlPath, so the line above has to run first.
		this.xmlName = getXmlFileName();
		
		this.languageXMLName = "languageXML.xml";

	}
		
	
	/**
	 * Returns false when offline with no cached file, when the unzip fails, or on any caught parse
	 * or I/O exception; m_Configuration then keeps its previous value.
	 */
	public Boolean LoadConf()
	{
		try 
		{
			SaxParserConfig dataHandler = new SaxParserConfig();
				
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(dataHandler);
								
			InputSource inputSource;
			InputStream inputStream;
													
			//Get the xml from file
			if (checkInternetConnection(1) == false)
			{
				// No internet connection, load from file
				Log.d(tag," Internet Connection? NO. Loading from saved XML if available");
				
				// Offline, only the previously cached file can be used.
				File file = new File(sdPath+xmlName);
		        if(file.isFile())
		        {
		        	inputStream = new BufferedInputStream(new FileInputStream(file));
					inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
					xr.parse(inputSource);
					inputStream.close();
		        }
		        else return false;
			}
			else
			{
				//If the file is zipped, download and unzip it, otherwise update the saved xml when needed
				if(xmlUrlPath.endsWith(".zip"))
				{
					//Load the xml file and unzip it. Internet connection available.
					Log.v(tag," hamo Internet connection? YES. Zipped? YES. Downloading, unzipping & saving it.");
					// The zip URL maps to an .xml name, e.g. ".../config.zip" becomes
					// "config.xml", which is where the unzip writes.
					String fileName = getXmlFileName();
					boolean success = unzipAndSaveXmlToSdCard(fileName, xmlUrlPath);
					if(success == false) return false;
					
					File file = new File(sdPath+fileName);
			        inputStream = new BufferedInputStream(new FileInputStream(file));
					inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
					
					Log.d(tag, "Beginning to read "+sdPath+fileName);
				}
				else
				{
					// Zipped file is false and we have internet connection, check if a new file is available, if it is, load it
					Log.d(tag," Internet Connection? YES. Zipped? NO. Checking if saved xml needs to be updated");
					
					Log.d(tag,"Beginning to read "+xmlUrlPath);
					
					// saveXmlToSdCard only logs download failures, so parsing continues with
					// whatever cached file already exists.
					if(isNewXmlVersionAvailable())
					{
						Log.d(tag, "Found new XML-version? YES. Saving it to file prior to parsing it.");
						//Save xml to SD card.
						saveXmlToSdCard();
					}
					else
					{
						Log.d(tag, "Found new XML-version? NO. Parsing the saved xml from file.");
					}
					
					//Read the xml from file.
					File file = new File(sdPath+xmlName);
			        // xmlName is read after isNewXmlVersionAvailable, which may have repointed it
			        // to a language URL, so this may open a different file than before the check.
			        inputStream = new BufferedInputStream(new FileInputStream(file));
					inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));					
					
				}
				// A missing cached file surfaces here as FileNotFoundException, caught below as an
				// IOException so LoadConf returns false.
				xr.parse(inputSource);
				inputStream.close();
			}
			
			//Read data
			Long startTime = System.currentTimeMillis();
			
			Log.d(tag, "hamo Finished reading configuration: " + (System.currentTimeMillis() - startTime) + " ms");
						
			//Get data
			this.m_Configuration = dataHandler.GetData();
			
			Log.d(tag, "getting data is done!");
		}
		catch(Resources.NotFoundException e)
		{
			Log.e(tag,"NotFound: " + e.toString());
			return false;
		}
		catch(IOException e)
		{
			Log.e(tag,"IOException: " + e.toString());
			return false;
		}
		catch(ParserConfigurationException e)
		{
			Log.e(tag,"ParseException: " + e.toString());
			return false;
		}
		catch (SAXException e)
		{
			Log.e(tag,"SAXException: " + e.toString());
			return false;
		}
		
		Log.d(tag, "done in loadConf()");
		return true;
	}
	
	/**
	 * Returns true on every path, including a missing file and parse errors, so a failure only
	 * leaves m_Language unchanged.
	 */
	public Boolean LoadLanguage()
	{
		try 
		{
			SaxParserLanguageXML dataHandler = new SaxParserLanguageXML();
				
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(dataHandler);
								
			InputSource inputSource;
			InputStream inputStream;
			
			// First check if connected to a network
			if (checkInternetConnection(2) == false)
			{
				Log.d(tag, "no internet connection, trying to get LanguageXML from local file");
				
				// Language data lives in the app's internal files directory, not under sdPath.
				File file = new File(getBaseContext().getFilesDir()+"/"+languageXMLName);
		        if(file.isFile())
		        {
		        	inputStream = new BufferedInputStream(new FileInputStream(file));
					inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
					xr.parse(inputSource);
					inputStream.close();
		        }
		        else return true;
			}
			else
			{
				Log.d(tag, "internet connection, trying to get LanguageXML from internet file: " +  getBaseContext().getFilesDir()+"/"+languageXMLName);
						
				// The online branch also reads the local file, and a missing file throws here
				// instead of being skipped.
				File file = new File(getBaseContext().getFilesDir()+"/"+languageXMLName);
		        inputStream = new BufferedInputStream(new FileInputStream(file));
				inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
				xr.parse(inputSource);
				inputStream.close();
			}
			
			//Read data
			Long startTime = System.currentTimeMillis();
			
			Log.d(tag, "Finished reading language configuration: " + (System.currentTimeMillis() - startTime) + " ms");
						
			//Get data
			this.m_Language = dataHandler.getData();
		}
		catch(Resources.NotFoundException e)
		{
			Log.e(tag,"NotFound: " + e.toString());
			return true;
		}
		catch(IOException e)
		{
			Log.e(tag,"IOException: " + e.toString());
			return true;
		}
		catch(ParserConfigurationException e)
		{
			Log.e(tag,"ParseException: " + e.toString());
			return true;
		}
		catch (SAXException e)
		{
			Log.e(tag,"SAXException: " + e.toString());
			return true;
		}
		
		Log.d(tag, "done in loadLanguage()");
		return true;
	}
	
	
	public SaxParserConfigData GetConf()
	{
		return this.m_Configuration;
	}

	public LinkedList<SaxParserLanguageXMLData> GetLanguage()
	{
		return this.m_Language;
	}
	
	//Translate string
	public String Translate(String translateString)
	{
		// Linear scan that returns the value of the first entry whose name equals the input; with
		// no match or no list the input comes back unchanged. The input must be non-null whenever
		// the list has entries.
		Log.d(tag,"TranslateString: " + translateString);
		
		//Check if the language file is empty
		if(this.m_Language != null) 
			for(int i=0; i<this.m_Language.size(); ++i)
				if(translateString.equals(this.m_Language.get(i).getName()))
				{
					translateString = this.m_Language.get(i).getValue();
					return translateString;
				}

		return translateString;
	}
	
	
	/**
	 * mkdirs also creates missing parent directories; its result is ignored.
	 */
	public void checkAndCreateDirectory(String dirName)
	{
		File new_dir = new File( dirName );
	    if( !new_dir.exists() ) 
	    {
	       new_dir.mkdirs();
	    }
	}
	
	/**
	 * Takes the last path segment, and split drops trailing empty parts, so ".../dir/" yields
	 * "dir". A name containing ".zip" loses its last four characters and gains ".xml".
	 */
	public String getXmlFileName()
	{
		String[] components = xmlUrlPath.split("/");
		int last = components.length-1;
		String filename = components[last];
		
		//If zipped, change extension
		if(filename.contains(".zip"))
		{
			filename = filename.substring(0, filename.length()-4);
			filename += ".xml";
		}
		
		Log.d(tag,"getXmlFileName: "+filename);
		
		return filename;
		
	}
	
	/**
	 * Keeps the URL and the cached file name in step; isNewXmlVersionAvailable also calls this.
	 */
	public void setXmlFileName(String newPath)
	{
		Log.d(tag,"setXmlFileName: "+newPath);
		xmlUrlPath=newPath;
		xmlName = getXmlFileName();
	}
	
	/**
	 * The id is used only in the log line. A network must exist, be available and be connected for
	 * this to return true.
	 */
	public boolean checkInternetConnection(int id)
	{
		Log.d(tag,"checkInternetConnection() started "+id);
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) 
		{
		        Log.d(tag,"Internet connection is active!");
		        return true;
		} 
		
		Log.d(tag, "Internet connection is INACTIVE");
		return false;
		
	}
	
	/**
	 * Downloads a zip, writes its entries to sdPath plus fileName, and returns false on any
	 * exception while reading or writing.
	 */
	public Boolean unzipAndSaveXmlToSdCard(String fileName, String url)
	{

		Log.d(tag,"unzipXML. fileName: "+fileName);
		Log.d(tag,"unzipXML. url to the zipped xml: "+url);
		
	    URL xmlUrl = null;
		try {
			xmlUrl = new URL(url);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
	    
	    // An I/O failure while opening leaves is null; the read in the try below then fails and
	    // the method returns false.
	    InputStream is = null;
		try {
			is = xmlUrl.openStream();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.d(tag,"is: "+is);
				
	    checkAndCreateDirectory(sdPath);

	    try 
	    {
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
	
			
			ZipEntry entry; 
			
			// Every entry is written to the same target file
			while((entry = in.getNextEntry()) != null) 
			{
				byte data[] = new byte[1000];
				// Each entry reopens and truncates the same file, so only the last entry's bytes
				// remain.
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(sdPath+fileName), 1000);
		        // Keep on writing untill the end of the file
				while (true)
				{
					// read returns -1 at the end of the current entry, not the whole archive.
					int count = in.read(data, 0, 1000);
					if (count == -1) break;
					out.write(data, 0, count);
				}
				out.flush();
				out.close();
			}			
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    	return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Reads the whole response into memory byte by byte, then writes it to sdPath/xmlName; an
	 * IOException is only logged, leaving any earlier file in place.
	 */
	private void saveXmlToSdCard()
	{
		
	    try {
	        Log.v(tag,"saveXmlToSdCard. downloading file: "+xmlName);
	        URL url = new URL(xmlUrlPath);
	            
	        checkAndCreateDirectory(sdPath);
	        /* Open a connection to that URL. */
	        long startTime = System.currentTimeMillis();
	               
	        URLConnection ucon = url.openConnection();
	        
	        /*
	         * Define InputStreams to read from the URLConnection.
	         */
	        InputStream is = ucon.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	            
	        /*
	         * Read bytes to the Buffer until there is nothing more to read(-1).
	         */
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);
	            
	        int current = 0;
	        while ((current = bis.read()) != -1) {
	               baf.append((byte) current);
	        }
	            
	        /* Write the bytes read to the file. */
	        FileOutputStream fos = new FileOutputStream(new File(sdPath,xmlName));
	        fos.write(baf.toByteArray());
	        fos.close();
	        
	        Log.v(tag, "saveXmlToSdCard. Download Completed in: " + ((System.currentTimeMillis() - startTime) / 1000) + " sec.");

	    } 
	    catch (IOException e) 
	    {
	        Log.v(tag, "saveXmlToSdCard. Error during download of file: "+xmlUrlPath + ". error: "+ e.toString());
	    }		
	}

	
	/**
	 * Returns true when no cached file exists or the online timestamp is later than the cached
	 * one, and false when they are equal or older, or on any caught exception. It may also repoint
	 * the URL and record burn mode in the default preferences.
	 */
	private boolean isNewXmlVersionAvailable()
	{
		//Check current times
		//No need to check if the filelength is the same, since the timestamp needs to be updated in the xml whenever something is changed.

		//Check if there is any old xml available
		File aFile = new File(sdPath+xmlName);
		boolean fileExists = true;
        if(!aFile.isFile())
        {
        	Log.v(tag, "isNewXmlVersionAvailable. No old xml available. Returning true as in \"should download xml\"");
        	fileExists = false;
        }
        
        //Find out revisionTime from both xml
		try 
		{	
	        //InputStream (and URL+URLConnection to the new version) - It will be used during the parse to get an updated xml
			Log.v(tag, "appmode isNewXmlVersionAvailable: " + xmlUrlPath);
			InputStream is = new URL(xmlUrlPath).openConnection().getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	            
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);
	            
	        int current = 0;
	        for(int i=0; i<100; ++i) baf.append((byte) current);
	        
	        /* Get a SAXParser from the SAXPArserFactory. */
	        XmlHandlerQuick xmlHandlerQuick = new XmlHandlerQuick();
			xmlHandlerQuick.setLangURL(xmlUrlPath);
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        
	        SAXParser saxParser = spf.newSAXParser();
	        				
			// Parse the xml
			saxParser.parse(bis, xmlHandlerQuick);
			
			//Check if there is a language URL, then grab the timeStamp from that as well
			String langURL = xmlHandlerQuick.getLangURL();
			// A non-empty language URL repoints the app to it and parses that document with the
			// same handler, so the timestamp read below is whatever the handler holds after this
			// second parse.
			if(langURL!=null && !langURL.equals(""))
			{
				
				setXmlFileName(langURL);
				//Parse the new localized xml
		        InputStream is2 = new URL(langURL).openConnection().getInputStream();
		        BufferedInputStream bis2 = new BufferedInputStream(is2);
		            
		        ByteArrayBuffer baf2 = new ByteArrayBuffer(50);
		            
		        int current2 = 0;
		        for(int i=0; i<100; ++i) baf2.append((byte) current2);
		        
		        xmlHandlerQuick.setLangURL(xmlUrlPath);
		        SAXParserFactory spf2 = SAXParserFactory.newInstance();   
		        spf2.setNamespaceAware(true);
		        SAXParser saxParser2 = spf2.newSAXParser();
		        				
				// Parse the xml
				saxParser2.parse(bis2, xmlHandlerQuick);
			}		 
			
			//Den är bara false om det är samma :)
			if(!fileExists) return true;
			
			String timeStamp = xmlHandlerQuick.getTimeStamp();
			String appmode = xmlHandlerQuick.getAppMode();
			
			// Burn mode stores the current URL, possibly the language URL just set, as burnedxml;
			// ActivityTestFlight.onCreate reads it on a later start. This runs only when a cached
			// file exists, because the missing-file case returned earlier.
			if(appmode.equals("burn"))
			{
				//Looks like the app has burn mode enabled, write this to the preferences and handle the burn in onCreate()
				String burnedxml = xmlUrlPath;

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor spe = settings.edit();
				spe.putString("appmode", "burn");
				spe.putString("burnedxml", xmlUrlPath);
				spe.commit();
				Log.d(tag, "cuvam "+burnedxml);
			}
			
	        // An online timestamp that does not parse becomes the epoch.
	        Date newDate = getDateFromString(timeStamp);
	        
	        
	        
	        //Parse the old xml
			File file = new File(sdPath+xmlName);
	        if(file.isFile())
	        {
	        	InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
				InputSource inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));

				// Reuses the parser and handler, so the timestamp read next is taken as the cached
				// copy's.
				saxParser.parse(inputSource, xmlHandlerQuick);
				

				
				timeStamp = xmlHandlerQuick.getTimeStamp();
				appmode = xmlHandlerQuick.getAppMode();
				
	        	Date oldDate = getDateFromString(timeStamp);
	        	
	        	
	        	//Do the comparison
	        	if(true)
	        	{
	        		// If neither timestamp parses, both dates are Date(0) and equal, so false is
	        		// returned and nothing is downloaded.
	        		if(newDate.equals(oldDate))
	        		{
	        			Log.v(tag,"result: The dates are equal. Returning false");
	        			return false;
	        		}
	        		else if(newDate.after(oldDate))
	        		{
	        			Log.v(tag, "result: The newDate is newer than oldDate. Returning true");
	        			return true;
	        		}
	        		else if(newDate.before(oldDate))
	        		{
	        			Log.v(tag, "result: The newDate is actually older than the oldDate. Shouldn't happen. Returning false anyways.");
	        			return false;
	        		}
	        	}
	        	return true;
	        }

	        // Reached only when the cached file disappeared after the first check.
	        return true;
			
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
		}
		
		// After any caught exception LoadConf treats the cached file as current.
		return false;
	}
	
	/**
	 * Parses with the default time zone on both sides, so the online and cached timestamps compare
	 * consistently.
	 */
	private Date getDateFromString(String timestamp)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(0); // a time stamp that does not parse counts as the oldest
		
		try 
		{
			d = sdf.parse(timestamp);
		}
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		d.getTime();
		
		return d;
	}

	

}
