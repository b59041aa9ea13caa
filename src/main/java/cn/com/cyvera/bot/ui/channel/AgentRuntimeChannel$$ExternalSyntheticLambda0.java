package cn.com.cyvera.bot.ui.channel;

import androidx.emoji2.text.EmojiProcessor;

import io.flutter.plugin.common.EventChannel$IncomingStreamRequestHandler$EventSinkImplementation;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Both classId branches do the same thing: they pass the event map to the sink held in the owner's
 * mGlyphChecker.
 */
public final class AgentRuntimeChannel$$ExternalSyntheticLambda0 implements Function1 {
    public final /* synthetic */ EmojiProcessor processor;

    public final /* synthetic */ int classId;

    public /* synthetic */ AgentRuntimeChannel$$ExternalSyntheticLambda0(EmojiProcessor processor, int classId) {
        this.classId = classId;
        this.processor = processor;
    }

    public final Object invoke(Object event) {
        int id = this.classId;
        Unit unit = Unit.INSTANCE;
        EmojiProcessor owner = this.processor;
        // The event must be a Map, or this cast throws ClassCastException.
        Map map = (Map)event;
        switch(id) {
            case 0:
                EventChannel$IncomingStreamRequestHandler$EventSinkImplementation sink = (EventChannel$IncomingStreamRequestHandler$EventSinkImplementation)owner.mGlyphChecker;
                // With no sink set, the event is dropped and Unit is still returned.
                if (sink != null) {
                    sink.success(map);
                }

                return unit;
            default:
                EventChannel$IncomingStreamRequestHandler$EventSinkImplementation eventSink = (EventChannel$IncomingStreamRequestHandler$EventSinkImplementation)owner.mGlyphChecker;
                if (eventSink != null) {
                    eventSink.success(map);
                }

                return unit;
        }
    }
}
