// Stand-in for DataFixerUpper's MapCodec: a codec for one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    public MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public A decode(JsonObject object) {
        JsonElement value = object.get(name);
        if (value == null) throw new IllegalArgumentException("No key " + name + " in " + object);
        return codec.parse(value);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        // Ignores the getter: this stub only decodes, while DataFixerUpper uses it for encoding.
        return new RecordCodecBuilder<>(this::decode);
    }
}
