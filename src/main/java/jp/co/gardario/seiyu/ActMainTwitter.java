/*
 * Shows the latest tweet for each configured Twitter user, an admin message balloon, a character
 * image and one randomly weighted ad. The static preferences object is created once in onCreate,
 * and every resume reloads it. On each resume, updateViews waits for earlier tweet workers, starts
 * one worker per user and fills that user's row from a shared Handler callback. Each user's tweet
 * list is also cached to a private file. updateViews then fetches admin messages; afterwards
 * onResume may refresh the preset user list and always reloads the ad settings before inflating
 * one ad layout.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import mediba.ad.sdk.android.openx.MasAdView;

/**
 * 本体アプリのTwitter系Activity. Activityの
 * onResumeのタイミングで、Twitterへの最新情報取得に必要な処理を行う。 また、Preferencesを渡り歩くデータである
 * {@link Preferences}のstaticインスタンスへの 初期化もこのクラスで行う。
 */
public class ActMainTwitter extends Activity {

    /**
     * Name of the private SharedPreferences file; getSharedPrefs is the only place it is opened.
     */
    public static final String SHARED_PREFS_KEY = "adswitch";

    /**
     * Key for the last downloaded ad-weight XML, kept as a fallback for when a later download
     * yields no parsed settings.
     */
    public static final String SHARED_PREFS_FIELD_XML = "xml";

    /**
     * Static, so it outlives a single activity instance; onCreate creates it only while it is
     * still null, and it is passed to the preset-list worker.
     */
    public static Preferences preferences;

    /**
     * Last admin message result; null until the first fetch returns at least one message, and read
     * by showAdminMessage to pick an older message.
     */
    private WorkerGetAdminMsg.Result adminMessages;

    /**
     * Slot i holds the worker fetching user i, or null; updateViews replaces the whole array only
     * after joining the previous workers.
     */
    private WorkerGetTweet[] threadGetTweet;

    /**
     * Per user index, the timeline URL of the user whose tweet last loaded here; a later failed
     * fetch for the same user then keeps the old row instead of showing an error.
     */
    private String[] lastMessageSourceURL = new String[Preferences.MAX_TWITTERUSERS];

    private void debugPrint(String tag, String xml) {
    }

    private SharedPreferences getSharedPrefs() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Runs SettingLoader on a new thread and blocks until it ends, then prefers freshly parsed
     * settings. Otherwise it parses the cached XML; it returns null when neither exists, and the
     * caller then uses the locale defaults.
     */
    private ArrayList<AdweightSetting> loadSettings() {
        ArrayList<AdweightSetting> settings = null;

        SettingLoader loader = new SettingLoader(this);
        Thread t = new Thread(loader);
        t.start();
        // This waits on the calling thread until the loader ends, so onResume does not continue
        // until the settings download has finished or failed.
        while (t.isAlive()) {
            // 終わらない限り待つ
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }

        // The raw text is cached whenever the loader produced any, independently of whether
        // loader.settings was filled.
        if (loader.adweightXml != null) {
            SharedPreferences.Editor editor = getSharedPrefs().edit();
            editor.putString(SHARED_PREFS_FIELD_XML, loader.adweightXml);
            editor.commit();

            debugPrint("Load xml below from server", loader.adweightXml);
        }
        if (loader.settings != null) {
            settings = loader.settings;
        } else {
            // On a first run without a usable download, nothing is cached, so settings stays null.
            String xml = getSharedPrefs().getString(SHARED_PREFS_FIELD_XML, null);
            if (xml != null) {
                debugPrint("Load xml below from SharePreferences", xml);
                settings = loader.parseXml(xml);
            }
        }

        return settings;
    }

    /**
     * Clears the ad area and picks default weights by locale. It overrides them with matching
     * settings, rolls a die and inflates at most one of three ad layouts.
     */
    private void inflateParticularAd(ArrayList<AdweightSetting> settings) {

        ViewGroup adSpace = (ViewGroup) findViewById(R.id.ad_space);
        // onResume calls this on every resume; without clearing, each resume would stack another
        // ad view.
        adSpace.removeAllViews();

        // 出現率は以下の数値で決まる
        // - 表示されるべきリストの全てのweightの和をtotalとする
        // - 0<=rand<totalであるような乱数を発生する
        // - 0<=rand<weightAdmobとなっていればAdmob枠, weightAdmob<=rand<weightAdmob+weightMedibaならばMediba枠,....
        boolean isJa = getResources().getConfiguration().locale.getLanguage().equals("ja");
        int weightAdmob = isJa ? 0:4;
        int weightMediba = 1;
        int weightNend = isJa ? 1:0;

        // A null list keeps the locale defaults set just above.
        if (settings != null) {
            // 条件に合う設定のうち最後のものが採用される
            for (AdweightSetting setting : settings) {
                // A setting applies only where its isJa matches whether the locale is Japanese.
                if (setting.isJa != getResources().getConfiguration().locale.getLanguage().equals("ja")) {
                    continue; // 言語設定が一致しない場合はシカト
                }
                // Each later entry that matches replaces the weights again, so the order of
                // entries in the XML decides which one wins.
                if (setting.isNowOnTime()) {
                    weightAdmob = setting.weightAdmob;
                    weightMediba = setting.weightMediba;
                    weightNend = setting.weightNend;
                }
            }
        }

        // Random.nextInt needs a positive bound, so a matching setting with all weights zero
        // leaves dice at 0 and no ad is picked. With the Japanese defaults 0/1/1 the total is 2:
        // dice 0 picks mediba and dice 1 picks nend. Elsewhere 4/1/0 gives a total of 5: dice 0
        // to 3 picks admob and dice 4 picks mediba.
        final int total = weightAdmob + weightMediba + weightNend;
        final int dice = total > 0 ? new Random().nextInt(total) : 0;
        int layoutToShow = -1;
        int counter = 0;

        counter += weightAdmob;
        if (dice < counter) {
            // admobを使う
            layoutToShow = R.layout.ad_admob;
        } else {
            counter += weightMediba;
            if (dice < counter) {
                // medibaを使う
                layoutToShow = R.layout.ad_mediba;
            } else {
                counter += weightNend;
                if (dice < counter) {
                    // nendを使う
                    layoutToShow = R.layout.ad_nend;
                }
            }
        }
        // With a positive total, dice is always below the final counter, so one layout is picked;
        // a total of zero leaves the -1 start value.
        if (layoutToShow >= 0) {
            debugPrint("SelectedAD is ", String.valueOf(layoutToShow));

            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutToShow, adSpace);

            // Only the mediba layout needs setup after inflation: its view gets its id and is
            // started.
            if (layoutToShow == R.layout.ad_mediba) {
                MasAdView mad = (MasAdView) findViewById(R.id.ad_mediba);
                mad.setAuid("147544");
                mad.start();
            }
            // Wrap-content height is applied only when a layout was inflated; with no ad, the area
            // keeps its layout-defined height.
            adSpace.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * The URL is captured when the listener is bound; a later call on the same view replaces the
     * earlier listener, so the last binding wins.
     */
    private void setOnClickListenerToStartBrowser(View v, final String urlString) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(urlString);
                // ACTION_VIEW resolves by URI scheme: http links open a browser, and the
                // custom-scheme row URLs go to whichever component declares that scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    private void showCharacterImage() {
        ImageView characterView = (ImageView) findViewById(R.id.character);
        // Decodes the current character's bitmap from assets on every call, so a character changed
        // in settings appears on the next update.
        characterView.setImageBitmap(preferences.getCharacter().getBitmap(this.getAssets()));
    }

    /**
     * Hides the balloon first and shows the stored message only if it is marked to be shown.
     * Otherwise it picks a random older message from the last fetch, and it leaves the balloon
     * hidden when there is nothing to show.
     */
    private void showAdminMessage() {
        View balloon = findViewById(R.id.balloon_and_adminmessage);
        TextView tx = (TextView) findViewById(R.id.admin_message);
        balloon.setVisibility(View.INVISIBLE);
        balloon.setClickable(false);
        tx.setClickable(false);

        AdminMessage msg = preferences.getAdminMessage();
        if (msg == null || !msg.isToBeShown()) {
            // At least two messages are needed, because index 0 is excluded from the random pick.
            if (this.adminMessages == null || this.adminMessages.size <= 1) {
                return;
            }
            Random random = new Random();
            // Example: with size 4, nextInt(3) yields 0 to 2, and adding 1 gives index 1 to 3.
            int index = random.nextInt(this.adminMessages.size - 1) + 1; // 0番目は最新なの除外
            String url = this.adminMessages.URLs.get(index);
            String message = this.adminMessages.messages.get(index);
            msg = new AdminMessage(message, url);
        }
        tx.setText(msg.getMessage());
        balloon.setVisibility(View.VISIBLE);
        // setOnClickListener makes the views clickable again after the setClickable(false) calls
        // above, so clicks work only when a URL exists.
        if (msg.getRelatedURL() != null) {
            setOnClickListenerToStartBrowser(tx, msg.getRelatedURL().toString());
            setOnClickListenerToStartBrowser(balloon, msg.getRelatedURL().toString());
        }
    }

    /**
     * Waits for earlier tweet workers, then toggles the start dialog and redraws the character. It
     * starts one worker per configured user when online, shows offline errors otherwise, and
     * finally fetches admin messages.
     */
    private void updateViews() {
        // Tweet取得スレッドが動作中だったら終了を待つ
        for (WorkerGetTweet worker : this.threadGetTweet) {
            if (worker != null && worker.isAlive()) {
                while (worker.isAlive()) {
                    // 終了するまで待つ
                    try {
                        worker.join();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        this.threadGetTweet = new WorkerGetTweet[Preferences.MAX_TWITTERUSERS];

        View start_dialog = findViewById(R.id.start_dialog);
        // The start dialog is visible only while no Twitter user is configured.
        if (preferences.hasNoTwitterUser()) {
            start_dialog.setVisibility(View.VISIBLE);
        } else {
            start_dialog.setVisibility(View.GONE);
        }

        // 現在のキャラクター画像を描画する
        showCharacterImage();

        // 取得スレッドに渡すため、現在のTwitterUserを複製しておく
        TwitterUser[] users = new TwitterUser[Preferences.MAX_TWITTERUSERS];
        // Null slots stay null and get no worker below; the copies keep later edits to preferences
        // from changing what a running worker fetches.
        for (int i = 0; i < users.length; i++) {
            TwitterUser user = preferences.getTwitterUser(i);
            if (user != null) {
                users[i] = new TwitterUser(user);
            } else {
                users[i] = null;
            }
        }

        // These arrays are index-aligned with the user index: element i belongs to the row for
        // user i.
        final TextView[] tx_screenname = new TextView[]{
                (TextView) findViewById(R.id.message_screenname1),
                (TextView) findViewById(R.id.message_screenname2),
                (TextView) findViewById(R.id.message_screenname3),
        };
        final TextView[] tx_bodies = new TextView[]{
                (TextView) findViewById(R.id.message_body1),
                (TextView) findViewById(R.id.message_body2), (TextView) findViewById(R.id.message_body3),
        };
        final TextView[] tx_date = new TextView[]{
                (TextView) findViewById(R.id.message_date1),
                (TextView) findViewById(R.id.message_date2), (TextView) findViewById(R.id.message_date3),
        };
        final ImageView[] img_prof = new ImageView[]{
                (ImageView) findViewById(R.id.twitter_icon1),
                (ImageView) findViewById(R.id.twitter_icon2), (ImageView) findViewById(R.id.twitter_icon3),
        };
        final RelativeLayout[] tweet_row = new RelativeLayout[]{
                (RelativeLayout) findViewById(R.id.relativeLayout1),
                (RelativeLayout) findViewById(R.id.relativeLayout2),
                (RelativeLayout) findViewById(R.id.relativeLayout3),
        };

        // The Handlers are built on the thread running updateViews, so this callback runs on that
        // thread's looper and may touch views. Each message carries site_index and the fetched
        // list.
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                int siteIndex = data.getInt("site_index");
                @SuppressWarnings("unchecked")
                List<TweetMessage> tweetList = (List<TweetMessage>) data.getSerializable("message_list");

                // Example: site index 2 uses msgtw-2.tmp. An empty or null result deletes the
                // file, so an outdated cache is not left behind.
                String filename = String.format("msgtw-%d.tmp", siteIndex);
                if (tweetList == null || tweetList.size() < 1) {
                    // tweetがなければ削除
                    deleteFile(filename);
                } else {
                    // tweetがあれば更新
                    try {
                        FileOutputStream fileStream = openFileOutput(filename, Context.MODE_PRIVATE);
                        BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
                        ObjectOutputStream oos = new ObjectOutputStream(bufferedStream);
                        // The list is written through Java serialization, and close flushes the
                        // buffer; on an exception the trace is printed and close is skipped.
                        oos.writeObject(tweetList);
                        oos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Preferences is checked again here, because the user may have been removed while
                // the worker was running.
                if (preferences.getTwitterUser(siteIndex) != null) {
                    TextView screenname = tx_screenname[siteIndex];
                    TextView body = tx_bodies[siteIndex];
                    TextView date = tx_date[siteIndex];
                    ImageView prof = img_prof[siteIndex];
                    RelativeLayout row = tweet_row[siteIndex];
                    // All three fields are cleared first, so a row never mixes old and new tweet
                    // data.
                    screenname.setText("");
                    body.setText("");
                    date.setText("");
                    if (tweetList != null && tweetList.size() >= 1) {
                        // 最新のメッセージ表示を更新する
                        TweetMessage tweet = tweetList.get(0);
                        screenname.setText(tweet.getScreenName());
                        body.setText(tweet.getText());
                        if (tweet.getDate() != null) {
                            // Types 1 to 3 show the interval number plus a unit string, type 4
                            // shows the absolute date in the resource-defined format, and any
                            // other type leaves the date empty.
                            int dtype = tweet.getDateIntervalType();
                            long d = tweet.getDateInterval(dtype);
                            switch (dtype) {
                            case 1: // 秒
                                date.setText(Long.toString(d) + getResources().getString(R.string.string_twitter_date_sec));
                                break;
                            case 2: // 分
                                date.setText(Long.toString(d) + getResources().getString(R.string.string_twitter_date_min));
                                break;
                            case 3: // 時間
                                date.setText(Long.toString(d) + getResources().getString(R.string.string_twitter_date_hour));
                                break;
                            case 4: // 日付
                                SimpleDateFormat form = new SimpleDateFormat(
                                        getResources().getString(R.string.string_twitter_date_format));
                                date.setText(form.format(tweet.getDate()));
                                break;
                            default:
                                date.setText("");
                                break;
                            }
                        }
                        String url = String.format("jp.co.gardario.seiyu.twitter://%d", siteIndex);
                        setOnClickListenerToStartBrowser(row, url);

                        // The profile icon loads asynchronously into this row's ImageView.
                        DownloadTask task = new DownloadTask(prof);
                        task.execute(tweet.getProfileImageUrl());

                        // Recording the URL marks this user as loaded successfully, which
                        // suppresses error text on later failures for the same user.
                        lastMessageSourceURL[siteIndex] = Preferences.TWITTER_TIMELINE_URL
                                + preferences.getTwitterUser(siteIndex).getScreenName();
                    } else {
                        // 取得に失敗した場合。同じユーザーで前回取得に成功していれば
                        // エラー表示はしない
                        if (preferences.getTwitterUser(siteIndex) == null) {
                            // 何もしない
                        } else if ((Preferences.TWITTER_TIMELINE_URL
                                + preferences.getTwitterUser(siteIndex).getScreenName())
                                .equals(lastMessageSourceURL[siteIndex])) {
                            // 何もしない
                        } else {
                            // Twitterのオリジナルサイトに飛ぶ
                            final String url = "http://twitter.com/"
                                    + preferences.getTwitterUser(siteIndex).getScreenName();
                            // Error text is rendered grey through an HTML font tag.
                            body.setText(Html.fromHtml(String.format("<font color=\"#999999\">%s</font>",
                                    getResources().getString(R.string.error_not_parsable_tweet))));
                            setOnClickListenerToStartBrowser(row, url);
                            screenname.setText(preferences.getTwitterUser(siteIndex).getScreenName());
                        }
                    }
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing here.
                return false;
            }
        };

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Workers start only when an active network reports itself available.
        if (info != null && info.isAvailable()) {
            for (int i = 0; i < Preferences.MAX_TWITTERUSERS; i++) {
                if (users[i] != null) {
                    // Each worker gets its own Handler, but all of them share the one callback,
                    // which dispatches on site_index.
                    this.threadGetTweet[i] = new WorkerGetTweet(i, users[i], new Handler(handlerCallback));
                    this.threadGetTweet[i].start();
                    try {
                        // Worker starts are spaced 100 ms apart, which holds the calling thread
                        // for up to 100 ms per user.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } else {
            // オフライン時はエラーメッセージだけ、Handlerは作らない
            for (int i = 0; i < Preferences.MAX_TWITTERUSERS; i++) {
                // Offline, the same rule as a failed fetch applies: a user who already loaded here
                // keeps the shown tweet, and the others get a server-unreachable message.
                if (preferences.getTwitterUser(i) == null) {
                    // 何もしない
                } else if ((Preferences.TWITTER_TIMELINE_URL + preferences
                        .getTwitterUser(i).getScreenName()).equals(lastMessageSourceURL[i])) {
                    // 何もしない
                } else {
                    TextView screenname = tx_screenname[i];
                    TextView body = tx_bodies[i];
                    screenname.setText(preferences.getTwitterUser(i).getScreenName());
                    body.setText(Html.fromHtml(String.format(
                            "<font color=\"#999999\">%s</font>",
                            getResources().getString(R.string.error_not_reach_server)
                            )));
                }
            }
        }

        //
        // 管理者から配信されるメッセージを表示するコード
        //
        String source_url = getResources().getString(R.string.url_adminmessage_source);
        // The callback drops empty results and stores the newest message when its text differs
        // from the saved one. It then keeps the whole list so showAdminMessage can choose among
        // older entries.
        WorkerGetAdminMsg work_a = new WorkerGetAdminMsg(source_url, new WorkerGetAdminMsg.UITasks() {
            @Override
            public void onPostExecute(WorkerGetAdminMsg.Result result) {
                if (result == null || result.size < 1) {
                    return;
                }

                AdminMessage now = preferences.getAdminMessage();
                // Only the text is compared, so the same text with a different URL is not stored
                // again.
                if (now == null || !now.getMessage().equals(result.messages.get(0))) {
                    AdminMessage new_msg = new AdminMessage(result.messages.get(0),
                            result.URLs.get(0));
                    preferences.setAdminMessage(new_msg);
                    // Saving right away persists the new message before the balloon is redrawn.
                    preferences.saveAllTwitter();
                }
                // This must be set before showAdminMessage runs, since that method reads it for
                // the random fallback.
                adminMessages = result;

                // 新しいメッセージを吹き出しに反映させる
                showAdminMessage();
            }
        });
        work_a.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the shared preferences once and loads them, prepares an empty worker array and
        // wires the top button.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_twitter);

        // 初回はpreferences = null
        if (preferences == null) {
            // Preferencesをstaticに生成
            preferences = new Preferences(this);
        }
        preferences.loadAllTwitter();

        // updateViews iterates this array, so it must exist before the first onResume.
        this.threadGetTweet = new WorkerGetTweet[Preferences.MAX_TWITTERUSERS];

        ImageButton topBlogButton = (ImageButton) findViewById(R.id.top_blog_button);
        topBlogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActMainに移動
                Intent i = new Intent(getApplicationContext(), ActMain.class);
                // CLEAR_TOP returns to an existing ActMain instance, closing the activities above
                // it instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onPause() {
        // On every pause, this notifies any receiver registered for this action so it can update.
        Intent intent = new Intent(
                "jp.co.gardario.seiyu.ACTION_WIDGET_UPDATE");
        sendBroadcast(intent);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Preferenceからのデータ読み込み
        preferences.loadAllTwitter();

        //
        // twitterユーザがpreferencesに書き込まれたことを検知したら
        // その画像を反映させる
        //
        updateViews();

        // Twitterのリスト展開
        // - インターネット接続ができているか?
        // - 前回のTwitterリスト登録から3日経ってたら一回だけリロードする
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        Date now = new Date();
        long lastCheck = preferences.getLastTweetListCheck();
        // Three days is 259,200,000 ms, so the preset list is fetched only when online and the
        // last check is older than that.
        if (info != null && info.isAvailable()
                && (now.getTime() - 3 * 24 * 60 * 60 * 1000 > lastCheck)) {
            // パラメータをセットする
            final String urlJa = this.getResources().getString(R.string.url_twitter_user_list_ja);
            final String urlEn = this.getResources().getString(R.string.url_twitter_user_list_en);

            final String agent = this.getResources().getString(R.string.user_agent);

            // The worker receives this activity and the shared preferences, which it can use for
            // the list it fetches.
            WorkerGetPresetTweetList worker = new WorkerGetPresetTweetList(urlJa, urlEn, agent,
                    this, preferences);
            worker.execute();
        }

        // The blocking settings load happens last, after the tweet workers and admin-message fetch
        // have been started.
        ArrayList<AdweightSetting> settings = loadSettings();
        inflateParticularAd(settings);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu and sets each item's icon from drawables in code.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.agenda).setIcon(R.drawable.ic_menu_agenda);
        menu.findItem(R.id.share).setIcon(R.drawable.ic_menu_share);
        menu.findItem(R.id.update).setIcon(R.drawable.ic_menu_update);
        menu.findItem(R.id.preferences).setIcon(R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Opens the link resource in a browser.
        case R.id.agenda: {
            // リンク先をブラウザで開く
            String urlString = getResources().getString(R.string.url_link);
            Uri uri1 = Uri.parse(urlString);
            final Intent ii = new Intent(Intent.ACTION_VIEW, uri1);
            startActivity(ii);
            break;
        }
        case R.id.share: {
            // メーラを起動
            String str_mailto1 = "mailto:";
            Uri uri1 = Uri.parse(str_mailto1);
            // SENDTO with a bare mailto URI opens a mail app, with a fixed subject and a store
            // link as the body.
            Intent it1 = new Intent(Intent.ACTION_SENDTO, uri1);
            it1.putExtra(Intent.EXTRA_SUBJECT, "おすすめアプリ");
            it1.putExtra(Intent.EXTRA_TEXT,
                    "http://market.android.com/details?id=jp.co.gardario.seiyu");
            startActivity(it1);
            break;
        }
        // Manual refresh reloads preferences and reruns updateViews; the ad and the preset list
        // are not refreshed.
        case R.id.update:
            // 手動での最新情報の更新
            preferences.loadAllTwitter();
            updateViews();
            break;
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it; this
        // case returns true directly, while the others fall through to super.
        case R.id.preferences: {
            Intent i = new Intent(this, ActSettingTwitter.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

}
