package com.dd.template.android.helpers;

import android.content.Context;

import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.LanguageModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.util.ArrayList;
import java.util.Locale;

public class DDLanguageHelper
{
    /**
     * Two-letter codes only; a device language not listed here gets no translation.
     */
    public static String[] supportedLanguages =
        { "da", "de", "es", "fi", "fr", "no", "nb", "nn", "sv", "zh" };
        /**
         * Throws on codes shorter than two characters; "nb-NO" becomes "nb".
         */
        private static String formatLanguageCode(String lang) {
            return lang.substring(0, 2).toLowerCase();
        }
    public static LanguageModel getLanguage(Context ctx, BaseContentModel data)
    {
        Locale defaultLocale = ctx.getResources().getConfiguration().locale;
        String language = formatLanguageCode(defaultLocale.getLanguage());

        // check if the language is supported by the app
        boolean supported = false;
        for (String lang : DDLanguageHelper.supportedLanguages)
        {
            // matches() compares the whole string, so for these plain letter codes it acts as
            // equality.
            if (lang.matches(language))
                supported = true;
        }

        // search for a translation matching the device language
        LanguageModel resp = null;
        // Returns null when the language is unsupported or nothing matches; the first match wins.
        // Only streams and videos have translations; an ad gets none.
        if (supported && (data instanceof StreamMediaModel || data instanceof MediaModel))
        {
            ArrayList<LanguageModel> languages = (data instanceof StreamMediaModel) ?
                    ((StreamMediaModel) data).getLanguages() : ((MediaModel) data).getLanguages();

            // note the translation file needs to match the phone language for this to work
            for (LanguageModel model : languages)
            {
                if (formatLanguageCode(model.getLang()).matches(language))
                {
                    resp = model;
                    break;
                }
            }
        }

        return resp;
    }
}
