/*
 * Turns a Response body into a requested Java type by looking up a converter function keyed by the
 * exact target class. One shared instance is created on the first getInstance call. It
 * pre-registers converters for text, images, DOM elements, XML, JSON, maps and input streams, and
 * callers may add or replace entries with registerConverter. Response.as delegates here, and the
 * string converter takes its charset from the Content-Type header through detectCharset.
 */
package com.quaradex.sit.atf.common.sleepy;

import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.json.JSONFactory;
import com.quaradex.sit.atf.common.json.impl.JacksonHelper;
import com.quaradex.sit.atf.common.xml.XML;
import com.quaradex.sit.atf.common.xml.XMLFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public final class EntityConverter {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Keys are matched by exact class, so asking for HashMap.class, or for a subclass of any
	 * registered type, finds no entry.
	 */
	private Map<Class<?>, Function<Response, ?>> converters;

	// Singleton
	private static final class EntityConverterSingletonHolder {
		/**
		 * Created when the holder class is first initialised, which the JVM does once, under its
		 * own lock, on the first getInstance call.
		 */
		static final EntityConverter INSTANCE = new EntityConverter();
	}

	public static EntityConverter getInstance() {
		return EntityConverterSingletonHolder.INSTANCE;
	}

	private EntityConverter() {
		converters = new HashMap<>();
		registerConverter(String.class, this::stringResponse);
		registerConverter(BufferedImage.class, this::imageResponse);
		registerConverter(Element.class, this::elementResponse);
		registerConverter(XML.class, this::xmlResponse);
		registerConverter(JSON.class, this::jsonResponse);
		registerConverter(Map.class, this::mapResponse);
		registerConverter(InputStream.class, this::inputStreamResponse);

	}

	/**
	 * A second registration for the same class replaces the first, because HashMap.put overwrites
	 * the existing entry.
	 */
	public <T> void registerConverter(Class<T> clazz, Function<Response, T> converter) {
		log.debug("Registering builder for {}", clazz);
		converters.put(clazz, converter);
	}

	public <T> T convert(Response response, Class<T> clazz) {
		// Response itself is handed back unchanged, without any converter lookup.
		if (clazz == Response.class) {
			return clazz.cast(response);
		} else if (converters.containsKey(clazz)) {
			return clazz.cast(converters.get(clazz).apply(response));
		} else {
			throw new RestException("no converter registered for " + clazz);
		}
	}

	public String stringResponse(Response response) {
		Charset charset = detectCharset(response, StandardCharsets.UTF_8);
		// A null body yields an empty string, as inputStreamResponse yields an empty stream.
		return response.body() == null ? "" : new String(response.body(), charset);
	}

	public BufferedImage imageResponse(Response response) {
		// A null body makes the stream constructor throw, and that is rethrown as RestException
		// like any read failure. ImageIO.read returns null when no reader recognises the bytes.
		try (InputStream bais = new ByteArrayInputStream(response.body())) {
			return ImageIO.read(bais);
		} catch (Exception e) {
			throw new RestException("Error reading image from stream", e);
		}
	}

	public Element elementResponse(Response response) {
		return XMLFactory.buildElement(new ByteArrayInputStream(response.body()));
	}

	public XML xmlResponse(Response response) {
		return XMLFactory.build(response.body());
	}

	public JSON jsonResponse(Response response) {
		return JSONFactory.parse(response.body());
	}

	public Map<String, Object> mapResponse(Response response) {
		return JacksonHelper.parseObjectFromJSON(response.body(), Map.class);
	}

	public InputStream inputStreamResponse(Response response) {
		if (response.body() != null) {
			return new ByteArrayInputStream(response.body());
		} else {
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/**
	 * Reads the charset parameter from Content-Type. For "text/html; charset=ISO-8859-1", indexOf
	 * gives 11, skipping the 8 characters of "charset=" gives 19, and with no later ';' the name
	 * is "ISO-8859-1". A later ';' ends the name early. Without the header or the parameter, the
	 * default is returned, and Charset.forName throws on unknown or illegal names.
	 */
	public static Charset detectCharset(Response response, Charset defaultCharset) {
		String contentType = response.headers().contentType();
		if (contentType != null) {
			int start = contentType.indexOf("charset=");
			if (start > 0) {
				start += 8;
				int stop = contentType.indexOf(';', start);
				String charsetStr;
				if (stop > 0)
					charsetStr = contentType.substring(start, stop);
				else
					charsetStr = contentType.substring(start);
				return Charset.forName(charsetStr);
			}
		}
		return defaultCharset;
	}
}
