/*
 * Shows the privacy policy of whichever app is running this code, in a WebView inside a screen
 * with a title bar and a back button. onCreate inflates the layout, wires the back button to close
 * the screen and limits the WebView's settings. It then picks a policy address by matching the
 * running app's package name against a fixed table and loads that address. Nothing is kept between
 * launches, and the only user action handled is the back tap.
 */
package com.zenvivel.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivel.procommon.R;

/**
 * All setup happens once in onCreate and no fields are kept, so a recreated screen, for example
 * after rotation, simply rebuilds the views and reloads the page.
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Android requires the superclass onCreate to run before any other setup, and it throws if
        // an activity skips it.
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call, because until then each lookup
        // returns null and the calls on the views below would throw.
        setContentView(R.layout.activity_privacy);
        // The three ids below must all exist in this layout; a missing one gives null here and
        // fails on first use a few lines down.
        ImageView back = findViewById(R.id.ido_user_project_back);
        final WebView webView = findViewById(R.id.privacy_webview);
        TextView title = findViewById(R.id.title);

        // The title comes from a string resource, so it follows the device language, while the
        // page content depends only on the address chosen below.
        title.setText(getString(R.string.activity_about_privacy_policy_title));
        // The back view closes this screen instead of relying only on the system back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish ends this activity without setting a result, so the caller sees only that
                // it was closed and returns to whatever screen opened it.
                finish();
            }
        });
        // The page is only read, never used to sign in, so the WebView is told not to offer to
        // store form passwords.
        webView.getSettings().setSavePassword(false);
        // Turning off file access keeps the WebView from opening file: addresses on the device;
        // the policy pages are all loaded over http.
        webView.getSettings().setAllowFileAccess(false);
        // With scripts off the page renders as static HTML, and any part of a policy page that
        // needs script to appear will not show.
        webView.getSettings().setJavaScriptEnabled(false);
        // Each app package has its own policy page; unknown packages load an empty URL.
        String url = "";
        // getPackageName gives the application id of the app that is running, so the same class
        // picks a different page in each app that ships it.
        String packageName = getPackageName();
        // Matching is exact and case-sensitive on the full package name, so a build whose
        // application id gains a suffix (for example "com.vallelia.ruler.debug") matches no case and
        // keeps the empty URL.
        switch (packageName){
            // Two labels stacked with no statement between them fall through to one assignment, so
            // either package name ends with the same address and then hits break.
            case "com.ibox.calculators.split":
            case "com.ibox.calculators":
                url = "http://privacy-policy.example/隐私声明-12";
                // Each case ends with break; without it control would fall into the next case and
                // url would be overwritten with that case's address.
                break;
            case "com.pocket.calculators":
                url = "http://privacy-policy.example/隐私声明-13";
                break;
            case "com.zenvivel.weather":
                url = "http://privacy-policy.example/隐私声明-23";
                break;
            case "com.ltt.compass":
                url = "http://privacy-policy.example/隐私声明-8";
                break;
            case "com.chacha.qrcode":
                url = "http://privacy-policy.example/隐私声明-53";
                break;
            case "com.oeiskd.easysoftkey":
                url = "http://privacy-policy.example/隐私声明-36";
                break;
            // Three package names share this one page through stacked labels, so all three apps
            // show identical policy text.
            case "com.iodkols.onekeylockscreen":
            case "com.orange.onekeylockscreen":
            case "com.idofinger.lockscreen":
                url = "http://privacy-policy.example/隐私声明-9";
                break;
            case "com.qiongyou.compass":
                url = "http://privacy-policy.example/隐私声明-45";
                break;
            case "com.iboxltt.flashlight":
                url = "http://privacy-policy.example/隐私声明-37";
                break;
            case "com.zenvivel.note":
                url = "http://privacy-policy.example/隐私声明-29";
                break;
            case "com.zenvivel.clock":
                url = "http://privacy-policy.example/隐私声明-22";
                break;
            case "com.readily.calculators":
                url = "http://privacy-policy.example/隐私声明-24";
                break;
            case "com.erciyuan.clock":
                url = "http://privacy-policy.example/隐私声明-40";
                break;
            case "com.sydo.longscreenshot":
                url = "http://privacy-policy.example/yinsi-gundongchangjieping";
                break;
            case "com.idoconstellation":
                url = "http://privacy-policy.example/隐私声明-34";
                break;
            case "com.quna.compass":
                url = "http://privacy-policy.example/隐私声明-65";
                break;
            // These two package names both reach the single assignment below and so share one
            // address.
            case "com.syido.decibel":
            case "com.fk.decibel":
                url = "http://privacy-policy.example/隐私声明-39";
                break;
            case "com.syido.netradio":
                url = "http://privacy-policy.example/隐私声明-15";
                break;
            case "com.syid.measure":
                url = "http://privacy-policy.example/隐私声明-56";
                break;
            case "com.sydo.onekeygif":
                url = "http://privacy-policy.example/隐私声明-43";
                break;
            case "com.zenvivel.nightcamera":
                url = "http://privacy-policy.example/隐私声明-3";
                break;
            case "com.ejnet.weathercamera":
                url = "http://privacy-policy.example/隐私声明-32";
                break;
            case "com.second.stepcount":
                url = "http://privacy-policy.example/隐私声明-74";
                break;
            case "com.syido.express":
                url = "http://privacy-policy.example/隐私声明-75";
                break;
            case "com.syd.stepcount":
                url = "http://privacy-policy.example/隐私声明-57";
                break;
            case "com.sydo.idphoto":
                url = "http://privacy-policy.example/隐私声明-80";
                break;
            case "com.almighty.calculators":
                url = "http://privacy-policy.example/隐私声明-60";
                break;
            case "com.welrerel.mathematicss":
                url = "http://privacy-policy.example/隐私声明-86";
                break;
            case "com.qimeng.math":
                url = "http://privacy-policy.example/yinsishuxue";
                break;
            case "com.qimeng.naoli":
                url = "http://privacy-policy.example/yinsi-qimeng-naoli";
                break;
            case "com.syido.maestro":
                url = "http://privacy-policy.example/隐私声明-44";
                break;
            case "com.one.click.ido.screenshot":
                url = "http://privacy-policy.example/隐私声明-20";
                break;
            case "com.vallelia.compass":
                url = "http://privacy-policy.example/隐私声明-54";
                break;
            case "com.master.onelockscreen":
                url = "http://privacy-policy.example/隐私声明-59";
                break;
            case "com.syido.metaphysics":
                // Like every other case, this one only assigns url; the load itself happens once
                // after the switch, whichever case matched.
                url = "http://privacy-policy.example/隐私声明";
                break;
            case "com.sydo.perpetual.calendar":
                url = "http://privacy-policy.example/隐私声明-42";
                break;
            case "com.syido.idotask":
                url = "http://privacy-policy.example/隐私声明-76";
                break;
            case "com.vallelia.screen.record":
                url = "http://privacy-policy.example/隐私声明-5";
                break;
            case "com.vallelia.screen.record.expert":
                url = "http://privacy-policy.example/隐私声明-62";
                break;
            case "com.study.privatestudy":
                url = "http://privacy-policy.example/yinsi-syll";
                break;
            case "com.study.dizigui":
                url = "http://privacy-policy.example/yinsi-dizigui";
                break;
            case "com.idotools.rings":
                url = "http://privacy-policy.example/隐私声明-18";
                break;
            case "com.syido.timer":
                url = "http://privacy-policy.example/隐私声明-79";
                break;
            case "com.vallelia.eye.protection":
                url = "http://privacy-policy.example/隐私声明-89";
                break;
            case "com.idotools.qrcode":
                url = "http://privacy-policy.example/隐私声明-19";
                break;
            case "com.syido.marquee":
                url = "http://privacy-policy.example/隐私声明-93";
                break;
            case "com.sydo.puzzle":
                url = "http://privacy-policy.example/隐私声明-92";
                break;
            case "com.welrerel.picturebook":
                url = "http://privacy-policy.example/隐私声明-95";
                break;
            case "com.syour.rubbish":
                url = "http://privacy-policy.example/隐私声明-21";
                break;
            case "com.syido.answer.wiki":
                url = "http://privacy-policy.example/隐私声明-96";
                break;
            case "com.parental.controler":
                url = "http://privacy-policy.example/隐私声明-16";
                break;
            case "com.vallelia.shadow":
                url = "http://privacy-policy.example/隐私声明-50";
                break;
            case "com.syido.fmod":
                url = "http://privacy-policy.example/隐私声明-25";
                break;
            case "com.syido.tips":
                url = "http://privacy-policy.example/yinsi-ls";
                break;
            case "com.study.hanzi":
                url = "http://privacy-policy.example/yinsi-study-hanzi";
                break;
            case "com.syido.rhythm":
                url = "http://privacy-policy.example/隐私声明-114";
                break;
            case "com.welrerel.chengyu":
                url = "http://privacy-policy.example/隐私声明-121";
                break;
            case "com.welrerel.babyw":
                url = "http://privacy-policy.example/隐私声明-122";
                break;
            case "com.welrerel.shici":
                url = "http://privacy-policy.example/隐私声明-124";
                break;
            case "com.syido.extractword":
                url = "http://privacy-policy.example/隐私声明-128";
                break;
            case "com.ac.pbook":
                url = "http://privacy-policy.example/儿童绘本故事机隐私声明";
                break;
            case "com.syido.idoreplaceicon":
                url = "http://privacy-policy.example/yinsisyido-idoreplaceicon";
                break;
            case "com.syido.changeicon":
                url = "http://privacy-policy.example/yinsi-tubiao";
                break;
            case "com.syido.weightpad":
                url = "http://privacy-policy.example/yinsi-tizhongdaka";
                break;
            case "com.welrerel.chinese":
                url = "http://privacy-policy.example/yinsi-guoxue";
                break;
            case "com.vallelia.ruler":
                url = "http://privacy-policy.example/隐私声明-41";
                break;
            case "com.welrerel.enword":
                url = "http://privacy-policy.example/yinsibbword";
                break;
            case "com.rongyao.clock":
                url = "http://privacy-policy.example/隐私声明-51";
                break;
            case "com.diantai.youer":
                url = "http://privacy-policy.example/yinsidiantai-yourer";
                break;
            case "com.vallelia.watermark.camera":
                url = "http://privacy-policy.example/yinsi-sydk";
                break;
            case "com.sydo.re.watermark":
                url = "http://privacy-policy.example/隐私声明-85";
                break;
            case "com.sydo.privatedomain":
                url = "http://privacy-policy.example/yinsi-llzs";
                break;
            case "com.bookstory.renge":
                url = "http://privacy-policy.example/yinsirenge";
                break;
            case "com.welrerel.gushi":
                url = "http://privacy-policy.example/yinsi-gsczj";
                break;
            case "com.welrerel.enstory":
                url = "http://privacy-policy.example/yinsiyingwen";
                break;
            case "com.welrerel.picture":
                url = "http://privacy-policy.example/yinsi-kantushiwu";
                break;
            case "com.vallelia.barrage":
                url = "http://privacy-policy.example/隐私声明-6";
                break;
            // This case label and the one after it are written in mixed case, and matching is
            // exact, so an id that differs only in letter case takes neither branch.
            case "com.vallelia.oneclick.screenshotHelper":
                url = "http://privacy-policy.example/隐私声明-47";
                break;
            case "com.vallelia.oneclick.screenCutImg":
                url = "http://privacy-policy.example/隐私声明-52";
                break;
            case "com.vallelia.projection":
                url = "http://privacy-policy.example/隐私声明-4";
                break;
            case "com.syido.elementcalculators":
                url = "http://privacy-policy.example/隐私声明-64";
                break;
            case "com.syido.voicerecorder":
                url = "http://privacy-policy.example/隐私声明-48";
                break;
            // This is the final case and there is no default branch, so a package that reaches
            // this point without matching keeps the value url was first given.
            case "com.ibox.flashlight":
                url = "http://privacy-policy.example/隐私声明-2";
                break;
        }
        // loadUrl returns at once and the page loads in the background on the WebView's own
        // schedule; it is called for every launch, including when no case matched.
        webView.loadUrl(url);
    }
}
