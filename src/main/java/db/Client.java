package db;

import com.zendanix.db.core.DBManager;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;

public class Client {

	private ObjectMapper mapper;
	private DBManager dBmanager;
	private Map<String, String> jsonQuestion;

	public Client(Properties prop) {
		mapper = new ObjectMapper();
		// Falls back to ./contentDB.json when no filepath property is set.
		String filepath = prop.getProperty("filepath", "./contentDB.json");
		dBmanager = new DBManager(filepath);
	}
	
	public String proceed(String jsonQuestion) throws IOException {
		// Stored in a field read by matchOperation and is, so each call overwrites the previous
		// request.
		this.jsonQuestion = (Map<String,String>) mapper.readValue(jsonQuestion, mapper.getTypeFactory().constructMapType(Map.class, String.class,String.class));
		if(!this.jsonQuestion.containsKey("mode")) {
			throw new IllegalStateException("Cannot proceed, wrong syntax");
		}
		return matchOperation();
	}

	private String matchOperation() throws IOException {
		if(is("get")) {
			return dBmanager.get(jsonQuestion);
		}
		else if(is("save")) {
			return dBmanager.save(jsonQuestion);
		}
		else if(is("contains")) {
			return dBmanager.contains(jsonQuestion);
		}		
		else if(is("delete")) {
			return dBmanager.delete(jsonQuestion);
		}
		else if(is("update")) {
			return dBmanager.update(jsonQuestion);
		}
		// An unrecognised mode yields an empty string rather than an error.
		return "";
	}

	private boolean is(String mode) {
		return jsonQuestion.get("mode").equals(mode);
	}
}
