/*
 * Reports whether a string parses as a `java.net.URL`, which requires a known protocol.
 */
package ua.calteto.radiopark;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlValidator {
    public static boolean isValidURL(String urlStr) {

        try{
            new URL(urlStr);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

}
