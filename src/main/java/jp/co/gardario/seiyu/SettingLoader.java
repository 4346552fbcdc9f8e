/*
 * When run, fetches the ad-weight XML from the URL in R.string.url_adweight and turns each setting
 * element into an AdweightSetting. Results are left in the public fields for the caller to read
 * after run returns: settings holds the parsed list or null, and adweightXml holds the raw text
 * only when that text parsed.
 */
package jp.co.gardario.seiyu;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 運営サーバーから広告の割合の設定を取得する.
 * 設定は &lt;adweights&gt;&lt;setting weekday="0" startHour="0" endHour="24" admob="0" mediba="1" nend="1" isJa="true"/&gt;...&lt;/adweights&gt; の形.
 * 
 */
public class SettingLoader implements Runnable {

	/** 取得できた設定のXML. 取得できなければnull */
	public String adweightXml;

	/** 取得できた設定. 取得できなければnull */
	public ArrayList<AdweightSetting> settings;

	private final String sourceURL;

	public SettingLoader(Context context) {
		sourceURL = context.getResources().getString(R.string.url_adweight);
	}

	/**
	 * A missing attribute gives defaultValue; a present value is trimmed and parsed, and a
	 * non-number throws NumberFormatException, which parseXml turns into a null result for the
	 * whole document.
	 */
	private static int intAttribute(XmlPullParser xpp, String name, int defaultValue) {
		String value = xpp.getAttributeValue(null, name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * 設定のXMLを読む.
	 * 
	 * @return 設定の一覧. 読めなければnull
	 */
	public ArrayList<AdweightSetting> parseXml(String xml) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(xml));
			ArrayList<AdweightSetting> result = new ArrayList<AdweightSetting>();
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && "setting".equals(xpp.getName())) {
					AdweightSetting s = new AdweightSetting();
					// Each default is the value AdweightSetting starts with, so an omitted
					// attribute keeps that field; a setting with only admob, mediba and nend keeps
					// its initial weekday and hours.
					s.weekday = intAttribute(xpp, "weekday", s.weekday);
					s.startHour = intAttribute(xpp, "startHour", s.startHour);
					s.endHour = intAttribute(xpp, "endHour", s.endHour);
					s.weightAdmob = intAttribute(xpp, "admob", s.weightAdmob);
					s.weightMediba = intAttribute(xpp, "mediba", s.weightMediba);
					s.weightNend = intAttribute(xpp, "nend", s.weightNend);
					// Anything but the exact string "false", a missing attribute included, marks
					// the setting as Japanese.
					s.isJa = !"false".equals(xpp.getAttributeValue(null, "isJa"));
					result.add(s);
				}
			}
			// A document with no setting tag gives an empty list, not null.
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void run() {
		try {
			String xml = ProRunCheck.readText(sourceURL, null);
			settings = parseXml(xml);
			// 読める設定だけを保存対象にする
			if (settings != null) {
				adweightXml = xml;
			}
		} catch (Exception e) {
			// A failed download sets settings to null and leaves adweightXml as it was.
			settings = null;
		}
	}
}
