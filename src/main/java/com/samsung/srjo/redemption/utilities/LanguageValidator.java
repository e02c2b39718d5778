/*
 * Classifies text as Arabic or English by Unicode ranges and normalizes search queries word by
 * word. A word counts as Arabic if any code point lies in U+0600–U+06FF or U+FE80–U+FEFF, and as
 * English if any code point is an ASCII letter. normalizeQuery checks English first, so a word
 * that mixes ASCII and Arabic letters is lowercased rather than Arabic-normalized. Arabic
 * normalization folds the alef variants U+0622, U+0623 and U+0625 to plain alef U+0627, and teh
 * marbuta U+0629 to heh U+0647.
 */
package com.samsung.srjo.redemption.utilities;

public class LanguageValidator {

    public static final String[] supportedLanguages = new String[]{"en", "ar"};

    public static final int ENGLISH = 1;
    public static final int ARABIC = 2;
    /**
     * Null or blank input is reported as this value, which is ARABIC.
     */
    public static final int DEFAULT = ARABIC;

    private static boolean isArabicWord(String text) {
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if ((codePoint >= 0x600 && codePoint <= 0x06ff) || (codePoint >= 0xfe80 && codePoint <= 0xfeff)) {
                return true;
            }
            // Steps by code point, so a surrogate pair is tested once as a whole.
            i += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isEnglishWord(String text) {
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if ((codePoint >= 0x41 && codePoint <= 0x5a) || (codePoint >= 0x61 && codePoint <= 0x7a)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    static boolean isEnglishBeginningLetter(char letter) {
        return (letter >= 0x41 && letter <= 0x5a) || (letter >= 0x61 && letter <= 0x7a);
    }

    static char normalizeEnglishLetter(char letter) {
        return Character.toLowerCase(letter);
    }

    /**
     * This function takes a query with space-separated words and corrects/normalizes each word
     * following the normalization rules for each letter
     *
     * @param query query to be normalized/corrected
     * @return String the normalized query
     */
    public static String normalizeQuery(CharSequence query) {
        if (query == null)
            return null;

        String trimmedQuery = query.toString().trim();
        if (trimmedQuery.length() == 0)
            return null;

        StringBuilder normalizedQuery = new StringBuilder();
        // Splitting on runs of whitespace collapses them, so "Hello   World" becomes "hello
        // world".
        String[] words = trimmedQuery.split("\\s+");
        char letter;
        for (int i = 0; i < words.length; i++) {
            if (isEnglishWord(words[i])) {
                // Every char of an English word goes through Character.toLowerCase, including any
                // non-ASCII letters mixed into it.
                for (int j = 0; j < words[i].length(); j++) {
                    letter = words[i].charAt(j);
                    normalizedQuery.append(normalizeEnglishLetter(letter));
                }
            } else if (isArabicWord(words[i])) {
                // Works per char rather than per code point; the letters normalizeArabicLetter
                // changes are all single chars.
                for (int j = 0; j < words[i].length(); j++) {
                    letter = words[i].charAt(j);
                    normalizedQuery.append(normalizeArabicLetter(letter));
                }
            } else {
                // Words in neither script, such as plain digits, are kept unchanged.
                normalizedQuery.append(words[i]);
            }

            if (i < words.length - 1) {
                normalizedQuery.append(' ');
            }
        }

        return normalizedQuery.toString();
    }

    public static int getStringLanguage(CharSequence str) {
        if (str == null)
            return DEFAULT;

        String s = str.toString().trim();
        if (s.length() == 0)
            return DEFAULT;

        // One Arabic word makes the whole string ARABIC; otherwise the result is ENGLISH, even for
        // digits or other scripts alone.
        String[] words = s.split("\\s+");
        for (String word : words) {
            if (isArabicWord(word)) {
                return ARABIC;
            }
        }

        return ENGLISH;
    }

    public static boolean isSupportedLanguage(String language){
        for (String supportedLanguage : LanguageValidator.supportedLanguages)
            if(language.equalsIgnoreCase(supportedLanguage))
                return true;
        return false;
    }

    static boolean isArabicBeginningLetter(char letter) {
        return letter == 0x622 || letter == 0x623 || letter == 0x625 || letter == 0x627 || letter == 0x628 || (letter >= 0x62a && letter <= 0x63a) || (letter >= 0x641 && letter <= 0x64a);
    }

    static char normalizeArabicLetter(char letter) {
        if (letter == 0x622 || letter == 0x623 || letter == 0x625) {
            return 0x627;
        }

        if (letter == 0x629) {
            return 0x647;
        }

        return letter;
    }
}
