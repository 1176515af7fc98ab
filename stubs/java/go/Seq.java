// Stand-in for gomobile's go.Seq, which loads the Go runtime (libgojni.so) and is handed the
// application context before any Go call. The stand-in Go code is plain Java, so it only keeps
// the context.
package go;

import android.content.Context;

public final class Seq {
    private static Context context;

    public static void setContext(Context value) {
        context = value;
    }
}
