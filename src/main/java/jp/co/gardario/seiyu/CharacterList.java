/*
 * Process-wide list of characters read from a bundled XML asset. factory fills the shared instance
 * on first use while holding its lock and returns it on every call. Lookups by id, file name or
 * index return clones, so callers never hold the list's own elements.
 */
package jp.co.gardario.seiyu;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/***
 * キャラクターの種類のListクラス.
 * 
 * 
 * 
 */
public class CharacterList extends ArrayList<Character> {

    /** キャラクタの所属リソースフォルダ */
    public static final String IMAGE_DIR  = "character";
    /** キャラクタ分のメタデータとして用意したXML */
    public static final String NAMES_XML  = IMAGE_DIR + "_names.xml";

    /**
     * singletonインスタンス.
     */
    private static CharacterList instance = new CharacterList();

    /**
     * XMLファイルとして同梱しているキャラクタの画像ファイルのリストを読み込む.
     * 
     * 
     */
    private static void loadCharacters(AssetManager am, CharacterList result) {
        // Cleared first so a retry after a failed or partial load starts empty.
        result.clear();

        try {
            InputStream is = am.open(NAMES_XML);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(is, "UTF-8");
            int event_type = parser.getEventType();
            // IDs follow the order of item tags from 0, so an ID equals its list position.
            int count = 0;
            while (event_type != XmlPullParser.END_DOCUMENT) {
                switch (event_type) {
                case XmlPullParser.START_TAG: {
                    if ("item".equals(parser.getName())) {
                        // Stored with the directory prefix; a missing filename attribute gives the
                        // path "character/null".
                        String filename = IMAGE_DIR + "/"
                                + parser.getAttributeValue(null, "filename");
                        String name_en = parser.getAttributeValue(null, "nameEN");
                        String name_ja = parser.getAttributeValue(null, "nameJA");
                        result.add(new Character(count, filename, name_en, name_ja));
                        count += 1;
                    }
                    break;
                }
                default:
                    break;
                }
                event_type = parser.next();
            }
            // Only closed on success; on a parse or I/O error the items added so far remain in the
            // list.
            is.close();
        } catch (XmlPullParserException e) {
            /* ここで何もしない */
        } catch (IOException e) {
            /* ここで何もしない */
        }
    }

    public static CharacterList factory(AssetManager am) {
        // Locking the instance lets one thread load at a time; if the load adds nothing, the next
        // call tries again.
        synchronized(instance) {
            if (instance.size() < 1) {
                loadCharacters(am, instance);
            }
        }
        return instance;
    }

    /**
     * キャラクターのIDからキャラクター情報を取得.
     * 
     * @param ID
     * @return
     */
    public Character getByID(int ID) {
        for (Character c : this) {
            if (c.ID == ID) {
                return c.clone();
            }
        }
        return null;
    }

    /**
     * キャラクターのファイル名からキャラクター情報を取得.
     * この場合は第一引数でDIR名は渡されないので、当クラスで同じ定数を参照してつなげる
     * @param fileName
     * @return
     */
    public Character getByFileName(String fileName) {
        // Takes a bare file name and prefixes the directory, matching how loadCharacters stores
        // paths.
        String fileName_full = IMAGE_DIR + "/" + fileName;
        for (Character c : this) {
            if (fileName_full.equals(c.fileName)) {
                return c.clone();
            }
        }
        return null;
    }
    
    @Override
    public Character get(int index) {
        // Returns a copy, so changes to the returned object do not reach the shared list.
        return super.get(index).clone();
    }
}
