package com.caltevan.mediaguru;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

public class Util {

	static DefaultHttpClient client = null;
	static final String tag = "Util";
	public static Uri chosenURI;
	public static Listener listenerCamera;

	public enum Toast_DisplayTime {
		LONG, SHORT
	}

	/*
	 * Get host name from URL
	 */
	public static String getDomainName(String url) throws URISyntaxException {
		URI uri = new URI(url);
		// getHost gives null when the URI has no host part, such as a relative path.
		String domain = uri.getHost();
		return domain;

	}

	/*
	 * Display custom toast with displaytime LONG or SHORT Default is short.
	 */
	public static void showToast(Context context, String message,
			Toast_DisplayTime time) {

		Toast toast;
		// Any value other than LONG, including null, gives a short toast.
		if (time == Toast_DisplayTime.LONG) {

			toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

		} else {
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		}

		toast.show();
	}

	/**
	 * Method that returns singleton instance of DefaultHttpClient
	 */
	public static DefaultHttpClient getDefaultHttpClient() {
		if (client == null)
			client = new DefaultHttpClient();

		return client;
	}

	public static String parseCmdsInHTML(Context m_Context, String htmlString) {
		String retString = null;;
		Log.d(tag, "widgetHTML2.parseCmdsInHTML");
		System.out.println("mumintrollet jakar!");
		retString = htmlString;
		if (retString.indexOf("{cmd:get_value(npr://") != -1) {
			Log.d(tag, "Caught cmd:get_value(npr://");

			int pos=retString.indexOf("{cmd:get_value(npr://");
			String cmd1=retString.substring(pos);
			Log.d(tag, "cmd1: "+cmd1);
			int pathStart=cmd1.indexOf("(npr://");
			int closePos=cmd1.indexOf(")");
			// closePos+2 also takes in the closing ")}", so the whole placeholder is replaced.
			String cmd2=cmd1.substring(0, closePos+2);
			String path=cmd1.substring(pathStart+7, closePos);
			Log.d(tag, "cmd2: "+cmd2);
			Log.d(tag, "path: "+path);

			String pathComponents[];
			pathComponents=path.split("/");

			String page, widget, scopeVariable, field;

			page=pathComponents[0];
			// The path needs at least two components; with exactly two, the widget component is
			// also used as the scope variable.
			widget=pathComponents[1];
			// This takes the fourth component, or the last one when there are fewer than four.
			scopeVariable=pathComponents[Math.min(3, pathComponents.length - 1)];

			field=page+"_"+widget+"_"+scopeVariable;
			Log.d(tag, "field to get: "+field);

			En_Content myContent;
			En_contentsManager myManager;

            if (m_Context==null) {
                Log.d(tag, "context was null");
            }

			myManager = new En_contentsManager(m_Context);
			myContent = myManager.getRow(field);
			if (myContent != null) {
				String source="";
				source=myContent.getBody();
				Log.d(tag, "source: "+source);
				retString = retString.replace(cmd2, source);
			} else {
				// A missing row becomes the literal text "undefined", whereas the generic pass
				// below uses "".
				retString = retString.replace(cmd2, "undefined");
			}
			myManager.close();
		}

		
		if (retString.indexOf("{cmd:get_value") != -1) {
			Log.d(tag, "Caught cmd:get_value");

			En_Content myContent;
			En_contentsManager myManager;
			myManager = new En_contentsManager(m_Context);

			// Group 2 is the text after the first comma up to the first ")", used as the row key;
			// "{cmd:get_value(x,page_w_f)}" looks up "page_w_f".
			Pattern p = Pattern.compile("\\{cmd:get_value\\((.*?),(.*?)\\)\\}");
			Matcher m = p.matcher(retString);
			// The matcher scans the string as it was before this loop, while each replacement goes
			// into retString, so every placeholder found is still replaced.
			while (m.find()) {
				myContent = myManager.getRow(m.group(2));
				if (myContent != null) {
					String source="";
					source=myContent.getBody();
					Log.d(tag, "replacing "+m.group(0)+" with "+source);
					retString = retString.replace(m.group(0), source);
				}  else {
					retString = retString.replace(m.group(0), "");
				}
			}
			myManager.close();
		}


		Log.d(tag, "retString is now string is: " + retString);

		// The string from the placeholder on is split on commas: the first part from "http" on is
		// the reference URL, and the third part is the row template, which therefore cannot
		// contain a comma.
		if (retString.indexOf("{cmd:getTableAsHTML") != -1) {
			Log.d(tag, "parseCmdsInHTML -> getTableAsHTML");

			int pos=retString.indexOf("{cmd:getTableAsHTML");
			String cmd=retString.substring(pos);
			String pathComponents[];
			pathComponents=cmd.split(",");

			String param1, param2, param3;

			param1=pathComponents[0];
			param2=pathComponents[1];
			param3=pathComponents[2];


			pos=param1.indexOf("http");
			param1=param1.substring(pos);

			// For " <tr>{name}</tr>)}</body>", dropping one leading character and the two before
			// "</body>" leaves "<tr>{name}</tr>".
			param3=param3.substring(1, param3.indexOf("</body>")-2);

			En_contentsManager myManager = new En_contentsManager(m_Context);
			List<En_Content> myContentList = new ArrayList<En_Content>(); 

			ArrayList<String> extIdList = myManager.getListOfIdsFromRefUrl(param1);
			String valueString="";

			// For each external id, one copy of the template is appended and each "{title}" in it
			// is filled with that row's body.
			for (String extId: extIdList) {
				valueString+=param3;
				myContentList = myManager.getRowsWithExtId(extId);
				for (En_Content en_content: myContentList) {
					String fieldName="{"+en_content.getTitle()+"}";
					valueString=valueString.replace(fieldName, en_content.getBody());
				}
			}
			// The whole string becomes the generated rows, so text around the placeholder is
			// dropped.
			retString=valueString;
			myManager.close();
		}
		
		if (retString.indexOf("input type=\"camera\"") != -1) {
			Log.d(tag,"parseCmdsInHTML. Caught: input type=\"camera\"");
			retString = inputTypeCamera(retString);
		}

		Log.d(tag, "returned string is: " + retString);
		return retString;

	}

	private static String inputTypeCamera(String input) {
		Log.d(tag, "inputTypeCamera()");
		int start = input.indexOf("<input type=\"camera\"");
		String temp = input.substring(start, input.length());
		// When the tag has no name="attachment", max keeps the search window at the tag's start.
		int end = Math.max(temp.indexOf("name=\"attachment\""), 0);

		// If "</input>" appears within 40 characters of that point, the tag ends after the first
		// "</input>"; otherwise it ends after the first "/>".
		if (temp.substring(end, Math.min(end+40, temp.length())).contains("</input>")) {
			end = temp.indexOf("</input>") + 8;
		} else {
			end = temp.indexOf("/>") + 2;
		}
		
		
		String strToReplace = temp.substring(0, end);
		
		String name = "attachment";
		String value = "loadImage";
		String cameraBtnPath = "\"file:///android_asset/camerabutton.png\"";
		String firstString = "<a href=\"npr://camera//pickimage\">";
		String secondString = "<img src=" + cameraBtnPath + " /></a>" + "<input type=\"hidden\" name=\"" + name
				+ "\" value=\"" + value + "\"/></input>";

		System.out.println("firstString&secondString \n: " + firstString
				+ secondString);
		return input.replace(strToReplace, firstString + secondString);

	}

}
