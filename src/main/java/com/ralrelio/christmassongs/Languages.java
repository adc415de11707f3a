package com.ralrelio.christmassongs;

import java.util.LinkedHashMap;

/**
 * The languages the app offers: each code with the language's own name.
 */
public class Languages extends LinkedHashMap<String, String> {
    public Languages() {
        put("en", "English");
        put("pl", "Polski");
    }
}
