/*
 * Forwards each event map from a Kotlin callback to the owning AgentRuntimeChannel's Flutter event
 * sink and returns Unit to the caller.
 */
package cn.com.cyvera.bot.ui.channel;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Both classId branches do the same thing: they pass the event map to the channel's event sink.
 */
public final class AgentRuntimeChannel$$ExternalSyntheticLambda0 implements Function1 {
    public final /* synthetic */ AgentRuntimeChannel processor;

    /**
     * Chooses the branch in invoke; 0 takes the first case and every other value takes the
     * default.
     */
    public final /* synthetic */ int classId;

    public /* synthetic */ AgentRuntimeChannel$$ExternalSyntheticLambda0(AgentRuntimeChannel processor, int classId) {
        this.classId = classId;
        this.processor = processor;
    }

    public final Object invoke(Object event) {
        int id = this.classId;
        Unit unit = Unit.INSTANCE;
        AgentRuntimeChannel owner = this.processor;
        // The event is cast to Map before the switch, so a non-Map argument throws
        // ClassCastException in either branch.
        Map map = (Map)event;
        switch(id) {
            case 0:
                EventChannel.EventSink sink = owner.eventSink;
                // When the sink is null the event is dropped, not queued for a later listener.
                if (sink != null) {
                    sink.success(map);
                }

                return unit;
            default:
                EventChannel.EventSink eventSink = owner.eventSink;
                if (eventSink != null) {
                    eventSink.success(map);
                }

                return unit;
        }
    }
}
