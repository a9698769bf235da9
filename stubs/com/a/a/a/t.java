// Stand-in for a Fabric Answers search event: the query.
package com.a.a.a;

public class t {
    String query;

    /** Sets the query. */
    public t a(String query) {
        this.query = query;
        return this;
    }
}
