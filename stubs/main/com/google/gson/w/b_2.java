// Stand-in for gson's internal type helpers under a scrambled name (b_2), as the copy of gson's
// TypeToken in com.google.gson.type.a_2 calls them: hands on to the served gson's $Gson$Types.
package com.google.gson.w;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b_2 {

    private b_2() {
    }

    public static Type c(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    public static Class<?> f(Type type) {
        return $Gson$Types.getRawType(type);
    }

    public static boolean a(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    public static String i(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
