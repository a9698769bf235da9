// Stand-in for a Fabric Answers custom event: a name and its attributes.
package com.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {
    final String name;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    public k(String name) {
        this.name = name;
    }

    /** Adds a text attribute. */
    public k a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    /** Adds a number attribute. */
    public k a(String key, Number value) {
        attributes.put(key, value);
        return this;
    }
}
