/*
 * Keeps one shared ObjectMapper, configured once in the static block, plus a writer built from it,
 * and sends every conversion to and from JSON text or bytes through them. Each failure is rethrown
 * as JSONParseException or JSONWriteException. A registered module makes values typed as the JSON
 * interface serialize and deserialize through the library's own serializer and deserializer.
 */
package com.quaradex.sit.atf.common.json.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.json.JSONFactory;
import com.quaradex.sit.atf.common.json.JSONParseException;
import com.quaradex.sit.atf.common.json.JSONWriteException;
import com.quaradex.sit.atf.common.json.jackson.JSONInterfaceDeserializer;
import com.quaradex.sit.atf.common.json.jackson.JSONInterfaceSerializer;
import com.quaradex.sit.atf.common.json.jackson.TabbedIndenter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class JacksonHelper {
	
	private static ObjectMapper mapper = new ObjectMapper();
	private static ObjectWriter writer;
	
	/** The number of characters to display contents when debugging. */
	private static final int DEBUG_CHARS = 100;
	
	static {
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// This call replaces the NON_NULL setting above; NON_EMPTY drops null values as well as
		// empty ones, so both are left out of the output.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// A lone value is accepted where the target type expects an array.
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
		
		mapper.registerModule(new SimpleModule("atfJsonModule")
				.addSerializer(JSON.class, new JSONInterfaceSerializer())
				.addDeserializer(JSON.class, new JSONInterfaceDeserializer()));
		
		// The writer is taken after all configuration and module registration, so it carries those
		// settings.
		writer = mapper.writer();
	}
	
	public static String toString(Object o) {
		try {
			return writer.writeValueAsString(o);
		} catch (Exception e) {
			throw new JSONWriteException("Error writing object as json string", e);
		}
	}
	
	public static String prettyString(Object o, int indent) {
		// Zero or a negative indent gives the compact single-line form.
		if (indent <= 0) {
			return toString(o);
		}
		
		DefaultPrettyPrinter.Indenter indenter = TabbedIndenter.instance(indent);
		DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
		pp.indentArraysWith(indenter);
		pp.indentObjectsWith(indenter);
		
		try {
			// with returns a new writer, so the shared writer keeps its compact format.
			return writer.with(pp).writeValueAsString(o);
		} catch (Exception e) {
			throw new JSONWriteException("Error writing json pretty string", e);
		}
	}
	
	public static byte[] toJSONBytes(Object o) {
		try {
			return writer.writeValueAsBytes(o);
		} catch (Exception e) {
			throw new JSONWriteException("Error writing value as json bytes", e);
		}
	}

	public static <T> T parseObjectFromJSON(InputStream source, Class<T> clazz) {
		try {
			return mapper.readValue(source, clazz);
		} catch (Exception io) {
			throw new JSONParseException("Error reading json from stream", io);
		}
	}
	
	public static <T> T parseObjectFromJSON(String source, Class<T> clazz) {
		try {
			return mapper.readValue(source, clazz);
		} catch (Exception e) {
			// The message shows at most the first DEBUG_CHARS characters, so a 250-character
			// source shows characters 0 to 99, and a 40-character one shows all of it.
			String partial = source == null ? null : source.substring(0,
					Math.min(DEBUG_CHARS, source.length()));
			throw new JSONParseException(
					"Could not parse json string starting with: " + partial, e);
		}
	}
	
	public static <T> T parseObjectFromJSON(byte[] source, Class<T> clazz) {
		try {
			return mapper.readValue(source, clazz);
		} catch (Exception e) {
			String partial = new String(Arrays.copyOfRange(source, 0,
					Math.min(DEBUG_CHARS, source.length)), StandardCharsets.UTF_8);
			throw new JSONParseException(
					"Could not parse json starting with: " + partial, e);
		}
	}
	
	public static <T> T parseObjectFromJSON(byte[] source, Class<T> clazz,
	                                        Class<?> ... parameterizedTypes) {
		// The type is built from clazz and its type arguments, so List.class with String.class
		// gives List<String>.
		JavaType type = mapper.getTypeFactory().constructParametrizedType(
				clazz, clazz, parameterizedTypes);
		
		try {
			return mapper.readValue(source, type);
		} catch (Exception e) {
			String partial = new String(Arrays.copyOfRange(source, 0,
					Math.min(DEBUG_CHARS, source.length)), StandardCharsets.UTF_8);
			throw new JSONParseException(
					"Could not parse json starting with: " + partial, e);
		}
	}
	
	public static JSON asJSON(Object o) {
		try {
			byte[] temp = writer.writeValueAsBytes(o);
			// The object is written out and read back as a Map, so it must serialize to a JSON
			// object; output that is an array or a scalar fails and is reported as
			// JSONWriteException.
			Map<String, Object> map = mapper.readValue(temp, Map.class);
			return JSONFactory.toJSON(map);
		} catch (Exception e) {
			throw new JSONWriteException("Failed to convert object to json", e);
		}
	}
}
