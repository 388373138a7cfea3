// Stand-in for JEI's Internal: holds the runtime once JEI has started.
package mezz.jei.common;

import mezz.jei.api.runtime.IJeiRuntime;

public final class Internal {
    private static IJeiRuntime runtime;

    private Internal() {
    }

    public static IJeiRuntime getJeiRuntime() {
        return runtime;
    }

    public static void setRuntime(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }
}
