// Stand-in for gson's internal preconditions under a scrambled name (a_2), as the copy of gson's
// TypeToken in com.google.gson.type.a_2 calls them: hands on to the served gson's
// $Gson$Preconditions.
package com.google.gson.w;

import com.google.gson.internal.$Gson$Preconditions;

public final class a_2 {

    private a_2() {
    }

    public static <T> T a(T obj) {
        return $Gson$Preconditions.checkNotNull(obj);
    }
}
