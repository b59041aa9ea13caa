/*
 * kotlinx.serialization serializer for ChatCompletionStreamOptions with one optional boolean
 * element, include_usage. The static block creates the shared INSTANCE and a one-element
 * descriptor that both directions use. deserialize reads elements until the decoder reports the
 * end and records in a bit mask whether include_usage appeared. The mask constructor then chooses
 * between the read value and the default of true. serialize leaves the element out when it equals
 * that default, unless the format asks for defaults to be written.
 */
package cn.com.cyvera.baselib.llm;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class ChatCompletionStreamOptions$$serializer implements GeneratedSerializer {
    public final static ChatCompletionStreamOptions$$serializer INSTANCE;
    private final static SerialDescriptor descriptor;

    static {
        ChatCompletionStreamOptions$$serializer chatCompletionStreamOptions$$serializer = new ChatCompletionStreamOptions$$serializer();
        INSTANCE = chatCompletionStreamOptions$$serializer;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("cn.com.cyvera.baselib.llm.ChatCompletionStreamOptions", chatCompletionStreamOptions$$serializer, 1);
        // The true flag marks the element optional, so input may omit include_usage without
        // failing.
        pluginGeneratedSerialDescriptor.addElement("include_usage", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        // One entry per element, in descriptor index order: index 0 is the boolean.
        return new KSerializer[]{BooleanSerializer.INSTANCE};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(serialDescriptor);
        boolean z = true;
        // i is the presence mask, with bit 0 set once include_usage has been read; z2 holds the
        // value read.
        int i = 0;
        boolean z2 = false;
        while (z) {
            int decodeElementIndex = beginStructure.decodeElementIndex(serialDescriptor);
            // -1 is CompositeDecoder.DECODE_DONE, meaning no more elements in this object.
            if (decodeElementIndex == -1) {
                z = false;
            } else {
                // Only index 0 exists; any other index is an unknown field.
                if (decodeElementIndex != 0) {
                    throw new UnknownFieldException(decodeElementIndex);
                }
                z2 = beginStructure.decodeBooleanElement(serialDescriptor, 0);
                i = 1;
            }
        }
        // endStructure has to follow the loop so the decoder finishes the object before the result
        // is built.
        beginStructure.endStructure(serialDescriptor);
        // {} leaves i at 0, so includeUsage is true; {"include_usage":false} gives i = 1 and z2 =
        // false, so includeUsage is false.
        return new ChatCompletionStreamOptions(i, z2);
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Object obj) {
        ChatCompletionStreamOptions chatCompletionStreamOptions = (ChatCompletionStreamOptions) obj;
        boolean z = chatCompletionStreamOptions.includeUsage;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(serialDescriptor);
        // The default is true, so a true value is written only when the format encodes defaults,
        // while false is always written; default options with encodeDefaults off serialise to {}.
        if (beginStructure.shouldEncodeElementDefault(serialDescriptor, 0) || !z) {
            beginStructure.encodeBooleanElement(serialDescriptor, 0, z);
        }
        beginStructure.endStructure(serialDescriptor);
    }
}
