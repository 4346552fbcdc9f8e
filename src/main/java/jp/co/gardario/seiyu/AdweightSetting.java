/*
 * One ad-weight rule: three ad weights that apply when the locale flag matches and the current
 * weekday and hour fall inside its window. isNowOnTime checks the window against the device's
 * local calendar.
 */
package jp.co.gardario.seiyu;

import java.util.GregorianCalendar;

/***
 * 広告の割合を定義したクラス.
 *
 */
public class AdweightSetting{

    /** 有効となる曜日.[1-7] 0の場合はすべての曜日が有効 */
    public int weekday     = 0;
    /**
     * 開始時刻。終了時刻: 次の条件が有効となる時刻: 0 - X[hours]
     * startHour、endHourともに含む
     */
    public int startHour   = 0;
    /**
     * Compared inclusively against HOUR_OF_DAY (0-23), so the default 0-24 covers every hour;
     * startHour 9 with endHour 17 matches from 9:00 to 17:59.
     */
    public int endHour     = 24;
    /** 次の各広告表示の割合 */
    public int weightAdmob = 0;
    public int weightMediba = 0;
    public int weightNend  = 0;
    /**
     * この設定が日本ユーザー向けならtrue、海外ユーザ向けならfalse
     */
    public boolean isJa = true;

    /***
     * 今、この瞬間がこの設定の適用時刻内か
     * @return はいならtrue、いいえならfalse
     */
    public boolean isNowOnTime() {
        GregorianCalendar now = new GregorianCalendar();
        /* DAY_OF_WEEKは日曜日が1、土曜日が7 */
        return (weekday == 0 || now.get(GregorianCalendar.DAY_OF_WEEK) == weekday) &&
                now.get(GregorianCalendar.HOUR_OF_DAY) >= startHour &&
                now.get(GregorianCalendar.HOUR_OF_DAY) <= endHour;
    }
}
