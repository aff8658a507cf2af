package eu.dalmeto.utils;

public class StringUtils {

    /**
     * Upper-cases the first letter of every word, so "anna maria" becomes "Anna Maria".
     */
    public static String CapitalizeString(String string) {
        char[] chars = string.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (wordStart && Character.isLetter(chars[i]))
                chars[i] = Character.toUpperCase(chars[i]);
            wordStart = Character.isWhitespace(chars[i]);
        }
        return String.valueOf(chars);
    }
}
