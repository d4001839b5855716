/*
 * Jackson deserializer for the JSON type: it reads the current value into plain Java objects and
 * passes the result to JSONFactory.toJSON to be wrapped.
 */
package com.quaradex.sit.atf.common.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.json.JSONFactory;

import java.io.IOException;

public class JSONInterfaceDeserializer extends JsonDeserializer<JSON>{

	@Override
	public JSON deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// Binding to Object gives Jackson's untyped form (maps, lists, strings, numbers, booleans
		// or null), so any JSON shape is accepted.
		Object object = p.readValueAs(Object.class);
		return JSONFactory.toJSON(object);
	}

}
