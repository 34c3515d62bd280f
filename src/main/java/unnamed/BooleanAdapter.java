package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Class used with GSON to be able to convert a number or string to boolean
 */
public class BooleanAdapter implements JsonDeserializer<Boolean> {	
	 
	/*
	 * "1" or "true" (any case) become true, everything else false.
	 */
	 
	public Boolean parseBoolean(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		String s = json.getAsString();
		return s.equals("1") || s.toLowerCase().equals("true");
	}

	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return parseBoolean(json, typeOfT, context);
	}
}
