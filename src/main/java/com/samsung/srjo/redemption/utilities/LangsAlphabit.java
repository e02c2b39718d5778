package com.samsung.srjo.redemption.utilities;

/**
 * The letters a suggestion can begin with after LanguageValidator.normalizeQuery, in the order of
 * the server's per-letter suggestion arrays: index i of "en_suggestion_array" belongs to
 * getEnglishLetterByIndex(i), and likewise for Arabic.
 */
public class LangsAlphabit {

    /**
     * a to z: normalized English letters are lower case.
     */
    private static final char[] ENGLISH_LETTERS = buildEnglishLetters();

    /**
     * The Arabic beginning letters of LanguageValidator.isArabicBeginningLetter once normalized:
     * the alef forms U+0622, U+0623 and U+0625 become bare alef U+0627 and so are not listed apart,
     * and teh marbuta U+0629 never begins a word. Alef, beh, U+062A to U+063A, then U+0641 to
     * U+064A, in code point order: 29 letters.
     */
    private static final char[] ARABIC_LETTERS = buildArabicLetters();

    private static char[] buildEnglishLetters() {
        char[] letters = new char[26];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = (char) ('a' + i);
        }
        return letters;
    }

    private static char[] buildArabicLetters() {
        StringBuilder letters = new StringBuilder();
        for (char letter = 0x627; letter <= 0x64a; letter++) {
            if (LanguageValidator.isArabicBeginningLetter(letter)
                    && LanguageValidator.normalizeArabicLetter(letter) == letter) {
                letters.append(letter);
            }
        }
        return letters.toString().toCharArray();
    }

    public static int getNumberOfEnglishBeginningLetters() {
        return ENGLISH_LETTERS.length;
    }

    public static int getNumberOfArabicBeginningLetters() {
        return ARABIC_LETTERS.length;
    }

    public static char getEnglishLetterByIndex(int index) {
        return ENGLISH_LETTERS[index];
    }

    public static char getArabicLetterByIndex(int index) {
        return ARABIC_LETTERS[index];
    }
}
