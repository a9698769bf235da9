// Stand-in for the second Fabric kit the app registers next to Answers: only registered, it does nothing here.
package com.a.a;

public class a_2 {
}
