/*
 * Lists supported languages, each with a name and a code, in a public list field.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class SupportedLanguagesResponse extends BaseResponse {
    public ArrayList<Language> languages;

    public static class Language {
        public String name;
        public String code;
    }
}
