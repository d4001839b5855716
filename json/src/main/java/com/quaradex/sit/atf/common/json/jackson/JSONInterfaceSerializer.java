/*
 * Jackson serializer for JSON values. An array value is written as a JSON array of its elements,
 * and any other value as an object of its key/value pairs, with each element handed to the
 * generator's normal serialization.
 */
package com.quaradex.sit.atf.common.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.json.JSONWriteException;

import java.io.IOException;

public class JSONInterfaceSerializer extends JsonSerializer<JSON>{

	@Override
	public void serialize(JSON value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
		if (value.isArray()) {
			gen.writeStartArray();
			value.forEach(v-> {
				try {
					// forEach lambdas can't throw the checked IOException, so a failure is wrapped
					// in the unchecked JSONWriteException and leaves serialize that way.
					gen.writeObject(v);
				} catch (Exception e) {
					throw new JSONWriteException("couldn't write json element", e);
				}
			});
			gen.writeEndArray();
		}
		else {
			gen.writeStartObject();
			value.forEach((k,v) -> {
				try {
					// Entries with null values are left out of objects, while null array elements
					// are still written as null.
					if (v != null) {
						gen.writeObjectField(k, v);
					}
				} catch (Exception e) {
					throw new JSONWriteException("couldn't write json element", e);
				}
			});
			gen.writeEndObject();
		}
	}

}
