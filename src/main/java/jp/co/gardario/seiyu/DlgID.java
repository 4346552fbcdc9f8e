/*
 * Integer ids for the app's dialogs: 1-3 for selection lists, 11-14 for steps of the user or
 * bookmark selection flow, and 21 for registration. Every value is distinct, so they can share one
 * switch.
 */
package jp.co.gardario.seiyu;

/**
 * Dialog_IDを定義する定数群.
 * 
 */
public final class DlgID {
  // Dialogで使っている定数群
  public static final int DIALOG_SELECT_CATEGORY = 1; // ルートカテゴリの選択リスト
  public static final int DIALOG_SELECT_FEED     = 2; // フィードの選択リスト
  public static final int DIALOG_SELECT_USER     = 3; // Twitterの選択リスト

  public static final int DIALOG_SELECT_USERBOOKMARK       =11;//ユーザIDかページURLか選ぶ場合のリスト
  public static final int DIALOG_SELECT_USERBOOKMARK_ERROR =12;//ユーザ選択リストのロード時にエラーが発生した時のエラーか
  public static final int DIALOG_SELECT_USERBOOKMARK_WAIT  =13;//ユーザ選択リストのロード時に何か重たい処理をターゲット・サイトごとで行う場合のWaitダイアログ用
  public static final int DIALOG_SELECT_USERBOOKMARK_ROWSELECT =14; //ユーザ選択リストのロード時に行選択された

  public static final int DIALOG_REGISTER = 21;
}
