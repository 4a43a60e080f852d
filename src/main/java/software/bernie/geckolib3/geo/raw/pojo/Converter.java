/*
 * Turns geometry JSON text into a RawGeoModel with one shared Gson instance. Two custom
 * deserializers handle the fields gson can't map on its own: a cube's "uv" becomes either box UV
 * or a per-face map, depending on the JSON shape, and "uv_rotation" degrees become a
 * FaceUv.Rotation through fromValue.
 */
package software.bernie.geckolib3.geo.raw.pojo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Reads geometry files (FORMATS.md "Geometry") with gson.
 */
public final class Converter {
	/**
	 * A TypeToken keeps the String-to-FaceUv type parameters that a plain Map.class would lose.
	 */
	private static final Type FACES = new TypeToken<Map<String, FaceUv>>() {
	}.getType();
	private static final Gson GSON = new GsonBuilder()
			// "uv" is box UV when it is an array, else one entry per face.
			.registerTypeAdapter(UvUnion.class, (JsonDeserializer<UvUnion>) (json, type, context) -> {
				UvUnion union = new UvUnion();
				if (json.isJsonArray()) {
					// For example, "uv": [0, 16] gives boxUVCoords {0, 16} and leaves faceUV null.
					union.boxUVCoords = context.deserialize(json, double[].class);
				} else {
					// An object such as {"north": {...}} fills faceUV and leaves boxUVCoords null,
					// and GeoBuilder picks its branch by that null.
					union.faceUV = context.deserialize(json, FACES);
				}
				return union;
			})
			.registerTypeAdapter(FaceUv.Rotation.class,
					(JsonDeserializer<FaceUv.Rotation>) (json, type, context) -> FaceUv.Rotation.fromValue(json.getAsInt()))
			.create();

	private Converter() {
	}

	/**
	 * Malformed JSON throws an IOException.
	 */
	public static RawGeoModel fromJsonString(String json) throws IOException {
		try {
			return GSON.fromJson(json, RawGeoModel.class);
		} catch (JsonParseException e) {
			// The gson exception stays attached as the cause.
			throw new IOException("Malformed geometry JSON: " + e.getMessage(), e);
		}
	}
}
