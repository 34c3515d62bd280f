package unnamed;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Class used with GSON to be able to convert a string to integer
 */
public class IntegerAdapter implements JsonDeserializer<Integer> {
	 
	private boolean nullable;
	
	public IntegerAdapter(boolean isNullable) {
		nullable = isNullable;
	}
	
	/*
	 * Parses a string as integer. Empty or invalid values become null if nullable, else 0.
	 */
	 
	public Integer parseInteger(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		// Numbers and strings both pass through getAsString; "3.0" is not a valid integer and
		// falls to the default.
		String s = json.getAsString();
		// Nullable adapters serve the boxed Integer type and the others the primitive type, which
		// cannot hold null.
		if(TextUtils.isEmpty(s)){
			if(nullable){
				return null;
			} else {
				return 0;
			}
		}
		try{
			return Integer.parseInt(s);
		} catch(NumberFormatException e) {
			if(nullable){
				return null;
			} else {
				return 0;
			}
		}
	}

	@Override
	public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return parseInteger(json, typeOfT, context);
	}
}
