// Stand-in for DataFixerUpper's Codec: here only a decoder from a gson JsonElement to a value.
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    /** Decodes the value; throws IllegalArgumentException (JsonParseException etc.) on bad input. */
    A parse(JsonElement json);

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this); }
}
