// Stand-in for the NBS (networkbench) APM click tracing: a traced click is not recorded.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSEventTrace {

    public static void onClickEvent(View view) {
    }
}
