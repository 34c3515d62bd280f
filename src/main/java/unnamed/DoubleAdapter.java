package unnamed;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

 /**
 * Class used with GSON to be able to convert a string to double
 */
public class DoubleAdapter implements JsonDeserializer<Double> {
	 
	private boolean nullable;
	
	public DoubleAdapter(boolean isNullable) {
		nullable = isNullable;
	}
	
	/*
	 * Parses a string as double. Empty or invalid values become null if nullable, else 0.
	 */
	 
	public Double parseDouble(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		// Numbers and strings both pass through getAsString, so 1.5 and "1.5" both parse; a JSON
		// array or object may throw here.
		String s = json.getAsString();
		// Nullable adapters serve the boxed Double type and the others the primitive type, which
		// cannot hold null.
		if(TextUtils.isEmpty(s)){
			if(nullable){
				return null;
			} else {
				return 0d;
			}
		}
		try{
			return Double.parseDouble(s);
		} catch(NumberFormatException e) {
			if(nullable){
				return null;
			} else {
				return 0d;
			}
		}
	}

	@Override
	public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return parseDouble(json, typeOfT, context);
	}
}
