/*
 * Finds a site's RSS or Atom feed by fetching its HTML and scanning each line for a link tag with
 * a feed type. inWebSite reads line by line until a feed is found or a line contains </head>,
 * handing each line to findFeedSiteURL. That method takes the first href inside the first matching
 * tag and turns it into an absolute URL against the page's protocol, authority and path. Any
 * failure in fetching or parsing yields null.
 */
package jp.co.gardario.seiyu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * サイトにアクセスしてそのサイトの先頭(head)に書かれたrssやatom
 * フィードへのリンクの記述を、正規表現で探してリンクを特定するクラス.
 */

public class DetectFeedSite {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    public static final int TIMEOUT_MILSEC = 3000;

    /**
     * 行の中のフィードへのリンクを探し、絶対URLにして返す。なければnull。
     *
     * @param websiteURL 読み込んだサイトのURL
     * @param line       サイトのHTMLの1行
     * @return フィードのURL。特定できなければnull
     */
    private static String findFeedSiteURL(URL websiteURL, String line) {
        //RSSとATOMと両方を指定しないと片方の記述でないときに限りフィードが検知されなくなる。

        String patternsStr[] ={
                "(?i)<[^>]*type=\"application/rss\\+xml\"[^>]*>", //一切改行を含まない属性中にあるとき
                "(?i)<[^>]*type=\"application/atom\\+xml\"[^>]*>" };
        String rss_raw = null;
        // RSS is tried first; Atom is tried only when no RSS tag with an href is found on the
        // line. A tag split across lines is not matched.
        for(String p_str: patternsStr){
            Pattern p=Pattern.compile(p_str);
            Matcher m=p.matcher(line);
            if(m.find()){
                // Only the matched tag is searched, so another tag's href on the same line is not
                // taken.
                Pattern p2=Pattern.compile("(?i).*href=\"([^\"]+)\".*");
                Matcher m2=p2.matcher(m.group(0));
                if(m2.find()){
                    rss_raw = m2.group(1);
                    break;
                }
            }
        }
        String result_url=null;
        // Three cases: absolute http(s) links are kept, "/"-rooted links get protocol and
        // authority, and anything else is joined to the page's directory.
        if (rss_raw == null){
            result_url=null;
        }else if (rss_raw.matches("(?i)^https?://.*")){
            result_url = rss_raw;
        }else if ( rss_raw.matches("^/.+") ){
            //http://(ホスト名)/(相対URL)
            result_url = String.format("%s://%s",websiteURL.getProtocol(),websiteURL.getAuthority()) + rss_raw;
        }else{
            //http://(ホスト名)/(URLのパス)/(相対URL) かもしれない
            String urlPath = websiteURL.getPath();
            if(! urlPath.matches(".*/$")){
                //URLのパスの最後の/より後ろ(ファイル名)を除き、/で終了することとする
                urlPath = urlPath.replaceAll("/[^/]*$", "") + "/";
            }
            result_url = String.format("%s://%s%s",websiteURL.getProtocol(),
                    websiteURL.getAuthority(), urlPath)
                    + rss_raw;
        }
        return result_url;
    }

    /**
     * ウェブサイトにアクセスしてそのサイト中にフィードの案内が無いかを確認する.
     * 
     * </head>までの行を読み、最初に見つかったフィードのURLを返す。なければnull。
     * 
     * @param urlString
     *            調べるURL文字列
     * @param userAgent
     *            requestProperty("User-Agent", ...)に指定する文字列
     */
    public static URL inWebSite(String urlString, String userAgent) {
        URL result_url = null;
        try {
            // 既定のUser-Agentを空にする
            System.setProperty("http.agent", "");
            URL websiteUrl = new URL(urlString);
            URLConnection conn = websiteUrl.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILSEC);
            conn.setReadTimeout(TIMEOUT_MILSEC);
            conn.setRequestProperty("User-Agent", userAgent);
            InputStream in = conn.getInputStream();
            InputStreamReader r = new InputStreamReader(in);
            BufferedReader buf = new BufferedReader(r);
            String line;
            String found;
            // The feed check runs before the </head> check, so a feed tag on the same line as
            // </head> is still found.
            while ((line = buf.readLine()) != null) {
                found = findFeedSiteURL(websiteUrl, line);
                if (found != null){
                    result_url = new URL(found);
                    break;
                }else if (line.matches("(?i).*</head>.*")){
                    break;
                }
            }
            r.close();
        } catch (Exception e) {
            result_url = null;
        }
        return result_url;
    }
}
