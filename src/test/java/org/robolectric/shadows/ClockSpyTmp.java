package org.robolectric.shadows;
public class ClockSpyTmp {
    public static void install() {
        ShadowPausedSystemClock.addStaticListener(d -> {
            if (d.toMillis() > 12 && d.toMillis() != 50) {
                StringBuilder sb = new StringBuilder("XX JUMP " + d.toMillis() + " on " + Thread.currentThread().getName() + "\n");
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                for (int k = 0; k < Math.min(40, st.length); k++) sb.append("XX    ").append(st[k]).append('\n');
                System.out.println(sb);
            }
        });
    }
}
