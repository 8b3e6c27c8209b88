/*
 * Parses a JSON object of string fields, reads its "mode" entry and hands the whole map to the
 * DBManager method matching that mode, returning that method's string result. proceed stores the
 * parsed map in a field that matchOperation and is then read, so they depend on proceed running
 * first.
 */
package db;

import com.zendanix.db.core.DBManager;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;

public class Client {

	private ObjectMapper mapper;
	private DBManager dbManager;
	private Map<String, String> jsonQuestion;

	public Client(Properties prop) {
		mapper = new ObjectMapper();
		// Without a filepath property, the database file defaults to ./contentDB.json in the
		// working directory.
		String filepath = prop.getProperty("filepath", "./contentDB.json");
		dbManager = new DBManager(filepath);
	}
	
	public String proceed(String jsonQuestion) throws IOException {
		this.jsonQuestion = mapper.readValue(jsonQuestion, mapper.getTypeFactory().constructMapType(Map.class, String.class,String.class));
		if(!this.jsonQuestion.containsKey("mode")) {
			throw new IllegalStateException("Cannot proceed, wrong syntax");
		}
		return matchOperation();
	}

	private String matchOperation() throws IOException {
		if(is("get")) {
			return dbManager.get(jsonQuestion);
		}
		else if(is("save")) {
			return dbManager.save(jsonQuestion);
		}
		else if(is("contains")) {
			return dbManager.contains(jsonQuestion);
		}		
		else if(is("delete")) {
			return dbManager.delete(jsonQuestion);
		}
		else if(is("update")) {
			return dbManager.update(jsonQuestion);
		}
		// An unrecognised mode yields an empty string rather than an error.
		return "";
	}

	private boolean is(String mode) {
		return jsonQuestion.get("mode").equals(mode);
	}
}
