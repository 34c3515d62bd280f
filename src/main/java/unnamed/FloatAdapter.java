package unnamed;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

 /**
 * Class used with GSON to be able to convert a string to float
 */
public class FloatAdapter implements JsonDeserializer<Float> {
	 
	private boolean nullable;
	
	public FloatAdapter(boolean isNullable) {
		nullable = isNullable;
	}
	
	/*
	 * Parses a string as float. Empty or invalid values become null if nullable, else 0.
	 */
	 
	public Float parseFloat(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		// Numbers and strings both pass through getAsString, so 2.5 and "2.5" both parse.
		String s = json.getAsString();
		// Nullable adapters serve the boxed Float type and the others the primitive type, which
		// cannot hold null.
		if(TextUtils.isEmpty(s)){
			if(nullable){
				return null;
			} else {
				return 0.0f;
			}
		}
		try{
			return Float.parseFloat(s);
		} catch(NumberFormatException e) {
			if(nullable){
				return null;
			} else {
				return 0.0f;
			}
		}
	}

	@Override
	public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return parseFloat(json, typeOfT, context);
	}
}
