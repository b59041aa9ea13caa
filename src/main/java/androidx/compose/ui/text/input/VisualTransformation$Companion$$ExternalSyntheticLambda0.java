package androidx.compose.ui.text.input;

import androidx.media3.common.Label;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.SystemClock;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.ExoTimeoutException;

import com.google.common.base.Function;

/**
 * One class serves many lambda bodies; classId picks the body in apply and invoke(Object), and ids
 * missing from a switch fall to its default case.
 */
public final class VisualTransformation$Companion$$ExternalSyntheticLambda0 implements Function, ListenerSet.Event {
    // Selects which lambda body this instance runs.
    public final int classId;

    /**
     * The player argument is ignored; this form always runs the id 14 body.
     */
    public VisualTransformation$Companion$$ExternalSyntheticLambda0(ExoPlayer player) {
        this.classId = 14;
    }

    public VisualTransformation$Companion$$ExternalSyntheticLambda0(int i) {
        this.classId = i;
    }

    /**
     * These helpers always throw and never return normally.
     */
    public static void throwIllegalState() {
        throw new IllegalStateException();
    }

    /**
     * For example, ("index ", 5) gives "index 5".
     */
    public static void throwIllegalArgument(String message, int value) {
        String text = new StringBuilder(message).append(value).toString();
        throw new IllegalArgumentException(text);
    }

    public static void throwIllegalStateWithDetails(String message, Object first, Object second) {
        throw new IllegalStateException(new StringBuilder(message).append(first).append(second).toString());
    }

    public static void throwRuntime(String message, Object detail, Throwable cause) {
        throw new RuntimeException(new StringBuilder(message).append(detail).toString(), cause);
    }

    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        switch (this.classId) {
            case 9:
                Label label = (Label) obj;
                // Language "en" and value "English" give "en: English".
                return label.language + ": " + label.value;
            case 10:
            // Unknown ids also land here, so any other id expects a SystemClock, and a different
            // type fails with ClassCastException.
            default:
                return new DefaultAnalyticsCollector((SystemClock) obj);
            case 11:
                return ((Cue) obj).zIndex;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        switch (this.classId) {
            case 13:
                ((Player.Listener) obj).onPlayerError(ExoPlaybackException.createForUnexpected(new ExoTimeoutException(ExoTimeoutException.TIMEOUT_OPERATION_RELEASE), 1003));
                return;
            case 14:
            // These bodies only cast and call getClass, so a listener of the wrong type throws
            // ClassCastException and a null one throws NullPointerException; nothing else happens.
            default:
                ((AnalyticsListener) obj).getClass();
                return;
            case 15:
                ((Player.Listener) obj).getClass();
                return;
            case 16:
                ((AnalyticsListener) obj).getClass();
                return;
            case 17:
                ((AnalyticsListener) obj).getClass();
                return;
            case 18:
                ((AnalyticsListener) obj).getClass();
                return;
            case 19:
                ((AnalyticsListener) obj).getClass();
                return;
            case 20:
                ((AnalyticsListener) obj).getClass();
                return;
            case 21:
                ((AnalyticsListener) obj).getClass();
                return;
            case 22:
                ((AnalyticsListener) obj).getClass();
                return;
            case 23:
                ((AnalyticsListener) obj).getClass();
                return;
            case 24:
                ((AnalyticsListener) obj).getClass();
                return;
            case 25:
                ((AnalyticsListener) obj).getClass();
                return;
            case 26:
                ((AnalyticsListener) obj).getClass();
                return;
            case 27:
                ((AnalyticsListener) obj).getClass();
                return;
            case 28:
                ((AnalyticsListener) obj).getClass();
                return;
        }
    }
}
