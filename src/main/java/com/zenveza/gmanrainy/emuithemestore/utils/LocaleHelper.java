/*
 * Chooses the app's language code and applies it to a Context. getLocaleForSet picks a code: on
 * the first pass it matches the default Locale and saves the result in preferences, and on later
 * passes it reads a stored index. wrap then turns that code into a Locale, sets it as the process
 * default and in the Configuration, and returns a LocaleHelper around the resulting context.
 * Because wrap changes Locale.getDefault(), a later first-pass check sees the applied language,
 * not the device's.
 */
package com.zenveza.gmanrainy.emuithemestore.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.LanguageEnum;

import java.util.Locale;

public class LocaleHelper extends ContextWrapper {


    private static final String DEFAULT_LOCALE = "zh-rCN";


    public LocaleHelper(Context base) {
        super(base);
    }

    /**
     * An empty language returns a wrapper around the unchanged context. Otherwise the Locale goes
     * into config first, so both the layout direction and the new context pick it up. From API 17
     * a fresh context is built from config; before that, the existing resources are updated in
     * place and the same context is wrapped.
     */
    public static ContextWrapper wrap(Context context, String language) {
        Configuration config = context.getResources().getConfiguration();
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                setSystemLocale(config, locale);
            }else{
                setSystemLocaleLegacy(config, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(locale);
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());
            }
        }








        return new LocaleHelper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
    }



    /**
     * Returns the default Locale as toString gives it, for example "ru_RU" or "zh_CN_#Hans". The
     * "#Hans" script part is what the "hans" test in getLocaleForSet looks for. Any exception
     * falls back to DEFAULT_LOCALE.
     */
    private static String getSystemLocale(){
        String deflang;
        try {
            deflang = Locale.getDefault().toString();
        } catch (Exception e){

            Log.e("getSystemLocale", e.getMessage());
            deflang = LocaleHelper.DEFAULT_LOCALE;
        }
        return deflang;
    }

    public static String getLocaleForSet(Context context){
        String locale;
        String langString = LocaleHelper.getSystemLocale();
        // This branch is taken while the stored first-run flag reads "false". On success it writes
        // "true", so the detection below runs once and later calls use the stored index. Example:
        // default "ru_RU" gives "ru" and stores index 2.
        if (Utils.prefRead(context, SettingsConsts.PREF_FIRST_RUN).equals("false")){
            Log.i("getLocaleForSet", "first run process");
            try {
                locale = "en";
                // Matching is by substring, and "en" is tested first. Chinese is chosen only when
                // the string contains "hans" in any case. Any other locale keeps "en" and stores no
                // "language" index, which later runs read as index 0, "en" too.
                if (langString.contains("en")){
                    locale = "en";
                    Utils.prefWrite(context, SettingsConsts.PREF_LANGUAGE, 0L);
                } else if (langString.contains("zh")){
                    if (langString.toLowerCase().contains("hans")) {
                        locale = "zhs";
                        Utils.prefWrite(context, SettingsConsts.PREF_LANGUAGE, 1L);
                    }
                }else if (langString.contains("ru")){
                    locale = "ru";
                    Utils.prefWrite(context, SettingsConsts.PREF_LANGUAGE, 2L);
                }
                Utils.prefWrite(context, SettingsConsts.PREF_LANGUAGE_SYMB, locale);
                Utils.prefWrite(context, SettingsConsts.PREF_FIRST_RUN, "true");
            } catch (Exception e){
                locale = LocaleHelper.DEFAULT_LOCALE;
                Log.e("getLocaleForSet", e.getMessage());
            }
        } else {
            try {
                SharedPreferences prefs = context.getSharedPreferences(SettingsConsts.APP_PREFERENCES, Context.MODE_PRIVATE);
                // The index is stored as text and parsed here. A value that fails to parse, or an
                // index outside languagesArray, lands in the catch and yields DEFAULT_LOCALE.
                int lang_ind = Integer.parseInt(prefs.getString(SettingsConsts.PREF_LANGUAGE, "0"));

                locale = LanguageEnum.languagesArray[lang_ind];
                Log.i("getLocaleForSet", locale);
                Utils.prefWrite(context, SettingsConsts.PREF_LANGUAGE_SYMB, locale);
            } catch (Exception e){
                locale = LocaleHelper.DEFAULT_LOCALE;
                Log.e("getLocaleForSet", e.getMessage());
            }
        }
        return locale;
    }
}
