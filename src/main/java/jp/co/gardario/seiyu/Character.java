/*
 * Immutable record of one character: an id, an asset path and two names. getBitmap opens and
 * decodes the asset on each call and returns null when opening or reading throws. clone builds a
 * new instance from the same final fields, which CharacterList relies on to hand out copies
 * instead of its stored elements.
 */
package jp.co.gardario.seiyu;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * キャラクター情報を保持するクラス.
 * 
 */
public class Character implements Cloneable {

    /** キャラクターのID. */
    public final int ID;
    /**
     * アセットフォルダ内のファイル名。ディレクトリ名を含めて
     * 当クラスで保持する
     */
    public final String fileName;
    public final String nameEN;
    public final String nameJA;

    /**
     * シンプル・コンストラクタ.
     * 
     * @param id
     * @param fileName
     */
    public Character(int id, String fileName, String nameEN, String nameJA) {
        this.ID = id;
        this.fileName = fileName;
        this.nameEN = nameEN;
        this.nameJA = nameJA;
    }

    /**
     * アセットから画像を読み込む. 失敗した場合はnull.
     */
    public Bitmap getBitmap(AssetManager am) {
        Bitmap bmp = null;
        try {
            // The path already includes the directory, as built by CharacterList.
            InputStream is = am.open(this.fileName, AssetManager.ACCESS_BUFFER);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {

        }
        return bmp;
    }

    /**
     * Cloneメソッド
     * 
     */
    @Override
    public Character clone() {
        // Fields are final and set only through the constructor, so copying them into a new object
        // gives an equal, independent instance.
        Character clone = new Character(this.ID, this.fileName, this.nameEN, this.nameJA);
        return clone;
    }
}
