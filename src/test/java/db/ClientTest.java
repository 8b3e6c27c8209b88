/*
 * Exercises Client directly with JSON questions that name a mode and a value. The store file sits
 * in a temporary folder that JUnit creates anew for each test, so each test starts from a path
 * that does not yet exist.
 */
package db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Client newClient() {
        Properties properties = new Properties();
        properties.setProperty("filepath", new File(folder.getRoot(), "store.json").getPath());
        return new Client(properties);
    }

    @Test
    public void itemsPersistInTheFile() throws Exception {
        // A second Client reading the same file still finds the item, so saves reach the file; the
        // first id is 0, and get adds it to the item.
        String id = newClient().proceed("{\"mode\":\"save\",\"value\":\"{\\\"a\\\":1}\"}");
        assertEquals("{\"a\":1,\"id\":\"0\"}", newClient().proceed("{\"mode\":\"get\",\"value\":\"" + id + "\"}"));
    }

    @Test
    public void nextIdIsNumericMaximumPlusOne() throws Exception {
        Client client = newClient();
        for (int i = 0; i < 10; i++) {
            client.proceed("{\"mode\":\"save\",\"value\":\"{}\"}");
        }
        // Ten saves take ids 0 to 9, so the next is the numeric maximum 9 plus one.
        assertEquals("10", client.proceed("{\"mode\":\"save\",\"value\":\"{}\"}"));
        assertEquals("11", client.proceed("{\"mode\":\"save\",\"value\":\"{}\"}"));
    }

    @Test(expected = IllegalStateException.class)
    public void questionWithoutModeIsRefused() throws Exception {
        newClient().proceed("{\"value\":\"0\"}");
    }

    @Test
    public void unknownModeAnswersEmpty() throws Exception {
        // An unknown mode answers an empty string instead of throwing.
        assertEquals("", newClient().proceed("{\"mode\":\"drop\",\"value\":\"0\"}"));
    }
}
