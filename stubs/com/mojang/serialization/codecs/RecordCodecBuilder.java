// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a Codec<O> from named fields of a JSON object (decode only).
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<JsonObject, F> decoder;

    public RecordCodecBuilder(Function<JsonObject, F> decoder) { this.decoder = decoder; }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return json -> {
            // Non-objects throw here, unlike DataFixerUpper's codecs, which return a failed
            // DataResult.
            if (!(json instanceof JsonObject object)) throw new IllegalArgumentException("Not a JSON object: " + json);
            return record.decoder.apply(object);
        };
    }

    public static final class Instance<O> {
        /**
         * Groups just one field, unlike DataFixerUpper's group, which takes up to sixteen.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }
    }

    /** One grouped field, turned into the record by apply. */
    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> f1;

        P1(RecordCodecBuilder<O, F1> f1) { this.f1 = f1; }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return new RecordCodecBuilder<>(object -> constructor.apply(f1.decoder.apply(object)));
        }
    }
}
