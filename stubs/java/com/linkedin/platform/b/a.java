// Stand-in for the LinkedIn Mobile SDK (not served here), by the obfuscated name the app calls:
// b.a is utils.Scope; a(...) is Scope.build, hS and hU its R_BASICPROFILE and R_EMAILADDRESS
// permissions.
package com.linkedin.platform.b;

import java.util.Arrays;
import java.util.List;

public class a {
    /** The SDK's LIPermission (its nested class cannot keep the obfuscated name a here). */
    public static class LIPermission {
        private final String name;

        public LIPermission(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final LIPermission hS = new LIPermission("r_basicprofile");
    public static final LIPermission hU = new LIPermission("r_emailaddress");

    private final List<LIPermission> permissions;

    private a(LIPermission... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public static synchronized a a(LIPermission... permissions) {
        return new a(permissions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (LIPermission p : permissions) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.getName());
        }
        return sb.toString();
    }
}
