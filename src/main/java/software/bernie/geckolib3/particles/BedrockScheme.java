package software.bernie.geckolib3.particles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import software.bernie.shadowed.eliotlash.mclib.math.IValue;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * A Bedrock particle effect (format 1.10.0). {@link #parse} reads the identifier and keeps the
 * components; {@link #setup()} reads each known component into values of this scheme's own Molang
 * parser. Every value is read again each time the emitter evaluates it, after it has set the
 * variables (variable.emitter_age, variable.particle_random_1, ...) on {@link #parser}.
 * Components that are missing keep the defaults below; unknown components are ignored.
 */
public class BedrockScheme {
	public static final int RATE_NONE = 0, RATE_INSTANT = 1, RATE_STEADY = 2;
	public static final int LIFETIME_ENDLESS = 0, LIFETIME_ONCE = 1, LIFETIME_LOOPING = 2;

	public String identifier;
	/** Only the emitter that holds this scheme sets variables on it (see {@link #dupe}). */
	public final MolangParser parser = new MolangParser();
	private JsonElement json;
	private JsonObject components;

	/** No rate component: the emitter never spawns. */
	public int rate = RATE_NONE;
	public IValue numParticles, spawnRate, maxParticles;
	/** No lifetime component: the emitter spawns until it is terminated from outside. */
	public int lifetime = LIFETIME_ENDLESS;
	/** Seconds. */
	public IValue activeTime, sleepTime;

	/** Shape: a point, or a sphere when {@link #sphere} is set. Offset and radius in blocks. */
	public boolean sphere;
	public boolean surfaceOnly;
	public IValue[] offset;
	public IValue radius;
	/** 1 outwards, -1 inwards from the sphere's centre; 0 along {@link #direction}. */
	public int directionMode;
	public IValue[] direction;

	/** Seconds. */
	public IValue maxLifetime;
	/** Blocks a second, along the shape's direction (normalised). */
	public IValue initialSpeed;
	/** Blocks a second squared; the drag slows by coefficient x velocity. */
	public IValue[] acceleration;
	public IValue drag;

	/** Billboard width and height in blocks. */
	public IValue[] size;
	/** Texture width and height, then u, v, u size, v size (texture pixels). */
	public IValue[] uv;
	/** RGBA, 0 to 1. */
	public IValue[] color;

	public static BedrockScheme parse(String json) {
		return parse(new JsonParser().parse(json));
	}

	public static BedrockScheme parse(JsonElement json) {
		JsonObject effect = json.getAsJsonObject().getAsJsonObject("particle_effect");
		BedrockScheme scheme = new BedrockScheme();
		scheme.json = json;
		scheme.identifier = effect.getAsJsonObject("description").get("identifier").getAsString();
		scheme.components = effect.has("components") ? effect.getAsJsonObject("components") : new JsonObject();
		return scheme;
	}

	/**
	 * A copy read again from the same JSON, so its values live in a parser of its own and one
	 * emitter's variables never leak into another's.
	 */
	public static BedrockScheme dupe(BedrockScheme scheme) {
		BedrockScheme copy = parse(scheme.json);
		copy.setup();
		return copy;
	}

	/**
	 * Reads the components into values; a malformed Molang string throws here.
	 */
	public void setup() {
		JsonObject o;
		if ((o = component("emitter_rate_instant")) != null) {
			rate = RATE_INSTANT;
			numParticles = value(o, "num_particles", 10);
		} else if ((o = component("emitter_rate_steady")) != null) {
			rate = RATE_STEADY;
			spawnRate = value(o, "spawn_rate", 1);
			maxParticles = value(o, "max_particles", 50);
		}

		if ((o = component("emitter_lifetime_once")) != null) {
			lifetime = LIFETIME_ONCE;
		} else if ((o = component("emitter_lifetime_looping")) != null) {
			lifetime = LIFETIME_LOOPING;
		}
		activeTime = value(o, "active_time", 10);
		sleepTime = value(o, "sleep_time", 0);

		o = component("emitter_shape_sphere");
		sphere = o != null;
		if (o == null) {
			o = component("emitter_shape_point");
		}
		offset = vector(o, "offset", 0, 0, 0);
		radius = value(o, "radius", 0);
		surfaceOnly = o != null && o.has("surface_only") && o.get("surface_only").getAsBoolean();
		JsonElement dir = o == null ? null : o.get("direction");
		if (dir != null && dir.isJsonArray()) {
			direction = vector(o, "direction", 0, 0, 0);
		} else {
			direction = vector(null, null, 0, 0, 0);
			directionMode = !sphere ? 0 : dir != null && dir.getAsString().equals("inwards") ? -1 : 1;
		}

		maxLifetime = value(component("particle_lifetime_expression"), "max_lifetime", 1);
		JsonElement speed = components.get("minecraft:particle_initial_speed");
		initialSpeed = speed == null ? constant(0) : parser.parseJson(speed);
		o = component("particle_motion_dynamic");
		acceleration = vector(o, "linear_acceleration", 0, 0, 0);
		drag = value(o, "linear_drag_coefficient", 0);

		o = component("particle_appearance_billboard");
		size = vector(o, "size", 0, 0);
		JsonObject uvObject = o != null && o.has("uv") ? o.getAsJsonObject("uv") : null;
		IValue[] textureSize = new IValue[] {value(uvObject, "texture_width", 1), value(uvObject, "texture_height", 1)};
		IValue[] uvStart = vector(uvObject, "uv", 0, 0);
		IValue[] uvSize = vector(uvObject, "uv_size", 1, 1);
		uv = new IValue[] {textureSize[0], textureSize[1], uvStart[0], uvStart[1], uvSize[0], uvSize[1]};

		o = component("particle_appearance_tinting");
		JsonElement tint = o == null ? null : o.get("color");
		if (tint != null && tint.isJsonPrimitive()) {
			// "#AARRGGBB"
			long argb = Long.parseLong(tint.getAsString().substring(1), 16);
			color = new IValue[] {constant((argb >> 16 & 255) / 255.0), constant((argb >> 8 & 255) / 255.0),
				constant((argb & 255) / 255.0), constant((argb >> 24 & 255) / 255.0)};
		} else {
			color = vector(o, "color", 1, 1, 1, 1);
		}
	}

	private JsonObject component(String name) {
		JsonElement element = components.get("minecraft:" + name);
		return element == null ? null : element.getAsJsonObject();
	}

	private IValue value(JsonObject o, String key, double fallback) {
		return o != null && o.has(key) ? parser.parseJson(o.get(key)) : constant(fallback);
	}

	/** The array under key in o, one value per fallback; the fallbacks when o or the key is missing. */
	private IValue[] vector(JsonObject o, String key, double... fallback) {
		JsonArray array = o != null && o.has(key) ? o.getAsJsonArray(key) : null;
		IValue[] values = new IValue[fallback.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = array != null ? parser.parseJson(array.get(i)) : constant(fallback[i]);
		}
		return values;
	}

	private static IValue constant(double value) {
		return () -> value;
	}
}
