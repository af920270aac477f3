package com.welronix.net;

/**
 * <code>Validation</code> provides a list of helpful functions for validating
 * and normalizing strings provided by the user. Currently this includes email
 * addresses and other strings.
 */
public class Validation {
    /**
     * Determines whether or not the specified String is a valid email address.
     * While this does very simple email validation, it does very basic parsing,
     * and could be improved.
     * 
     * @param email
     *            The String to check for validity.
     * 
     * @return <code>true</code> If the <code>email</code> parameter is a
     *         plausible, valid email address.
     */
    public static boolean checkEmail(String email) {
        boolean result = false;
        if (checkString(email)) {
            result = (((email.indexOf("@") != -1) && (email.indexOf(".") != -1)) && (email.indexOf(".", email.indexOf("@")) != -1));
            result = (result && (email.charAt(0) != '@'));
            // Also rejects a leading '@' and a trailing '.', as in "@b.c" or "a@b.".
            result = (result && (email.charAt(email.length() - 1) != '.'));
        }
        return result;
    }

    /**
     * Determines whether or not the specified String is valid. To be valid, the
     * String has to be non-null, and have non-whitespace contents.
     * 
     * @param str
     *            The String to check for validity.
     * 
     * @return <code>true</code> If the <code>str</code> parameter is a valid
     *         String
     */
    public static boolean checkString(String str) {
        // A string of only whitespace is treated like null.
        return (str != null) && (str.trim().length() != 0);
    }
}
