/*
 * Runs the wallpaper's settings screen: it loads the checkboxes from the settings XML into a named
 * preferences file and keeps the number of checked animation types between two and five. onResume
 * counts the checked keys and disables the unchecked boxes if the maximum is already reached.
 * onSharedPreferenceChanged repeats that count after each change, rechecking a box that would
 * leave fewer than two, or disabling and re-enabling the others. The listener is registered in
 * onCreate and onResume and removed in onPause and onDestroy.
 */
package jp.gr.java_conf.alpha.dragonfly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

public class DragonflyWallpaperSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String  ANIMATION_TYPE_KEY   = "animation_type";
    /**
     * Reaching this many checked types locks every unchecked box.
     */
    public static final int MAX_DISPLAY_TYPES = 5;  //選択可能パターン数
    /**
     * Keys run from animation_type1 to animation_type16, built as the prefix plus index + 1.
     */
    public static final int SELECTABLE_TYPES = 16;

    private SharedPreferences mPrefs;
    private CheckBoxPreference mCheckBoxPreference;

    // プリファレンス読み込み
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name is set before the XML is loaded, so the checkboxes save to this file and
        // mPrefs reads the same one.
        getPreferenceManager().setSharedPreferencesName("jp.gr.java_conf.alpha.dragonfly.DragonflyWallpaperSetting");

        //プリファレンスxml読込
        addPreferencesFromResource(R.xml.settings);
        mPrefs = getPreferenceManager().getSharedPreferences();

        //リスナー登録
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    // 再表示時の処理
    @Override
    protected void onResume() {

        //現在のオン項目の数チェック
        int count = 0;
        // A key that has never been saved counts as unchecked, because of the false default.
        for(int i=0; i<SELECTABLE_TYPES; i++){
            final String key =ANIMATION_TYPE_KEY + String.valueOf( i + 1 );
            boolean type_checked = mPrefs.getBoolean(key, false);
            if(type_checked == true){
                count++;
            }
        }
        // Below the limit nothing is enabled here, so boxes keep whatever enabled state they
        // already have.
        if(count >= MAX_DISPLAY_TYPES){ //現在のオン項目数が選択可能数以上の場合
            for(int i=0; i<SELECTABLE_TYPES; i++){
                final String key =ANIMATION_TYPE_KEY + String.valueOf( i + 1 );
                boolean type_checked = mPrefs.getBoolean(key, false);
                if(type_checked == false){
                    //現在オフになっている項目はEnableをfalseにする（選択不可にする）
                    mCheckBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(key);
                    mCheckBoxPreference.setEnabled(false);
                }
            }
        }
        super.onResume();
        //リスナー登録
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    //Paused時の処理
    @Override
    protected void onPause() {
        // Changes made while the screen is paused are not handled by the listener; onResume counts
        // again before it registers the listener.
        super.onPause();
        //リスナー解除
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    //Destroy時の処理
    @Override
    protected void onDestroy() {
        //リスナー解除
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    //プリファレンス変更リスナー
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        //アニメーションの種類
        if (key.startsWith(ANIMATION_TYPE_KEY)) {
            // The count is rebuilt from all sixteen keys on each change, not adjusted by one.
            int count=0;    //オン項目カウンタ
            for(int i=0; i<SELECTABLE_TYPES; i++){
                final String key1 =ANIMATION_TYPE_KEY + String.valueOf( i + 1 );
                boolean type_checked = prefs.getBoolean(key1, false);
                if(type_checked == true){
                    count++;
                }
            }

            //オン項目数チェック
            if(count < 2){   //最低2つは選択必要
                // Writing true fires this listener again; for example, unchecking one of two boxes
                // gives a count of 1, the box is rechecked, and the second call counts 2 and
                // changes nothing.
                mCheckBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(key);
                mCheckBoxPreference.setChecked(true);   //オンに変更
            }else if(count >= MAX_DISPLAY_TYPES){  //常用数を超えた場合はオフになっている項目のEnebledをfalseに変更する（選択不可へ変更）
                for(int i=0; i<SELECTABLE_TYPES; i++){
                    final String key1 =ANIMATION_TYPE_KEY + String.valueOf( i + 1 );
                    boolean type_checked = prefs.getBoolean(key1, false);
                    if(type_checked == false){
                        mCheckBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(key1);
                        mCheckBoxPreference.setEnabled(false);  //選択不可に変更
                    }
                }
            }else if((count == (MAX_DISPLAY_TYPES - 1)) && (prefs.getBoolean(key, false) == false)){    //オフにする項目があった場合はオフになっている項目のEnebledをtrueに変更する（選択可へ変更）
                for(int i=0; i<SELECTABLE_TYPES; i++){
                    final String key1 =ANIMATION_TYPE_KEY + String.valueOf( i + 1 );
                    boolean type_checked = prefs.getBoolean(key1, false);
                    if(type_checked == false){
                        mCheckBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(key1);
                        mCheckBoxPreference.setEnabled(true);   //選択可に変更
                    }
                }
            }
        }
    }

    /**
     * Only passes the click to the base class.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }



}
