/*
 * Runs Cocos2dDynamoDB against a local DynamoDBServer and checks that putItem, getItem and
 * batchGetItem hand back JSON strings the engine can parse. startServer runs once for the class
 * and creates a players table keyed by player_id. Each test then builds its own client aimed at
 * the server's URL. Because all tests share the server and its table, each test writes different
 * ids (p1 and p2, then p3 and p4). The test that lowers the batch limit restores it in a finally
 * block.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dynamodb.DynamoDBServer;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dDynamoDBTest {
	/**
	 * Shared by every test; it is started in startServer and stopped only in stopServer.
	 */
	private static DynamoDBServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = DynamoDBServer.start(120_000);
		server.createTable("players", "player_id");
		server.pointCognitoHere("us-east-1", Files.createTempDirectory("aws").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Cocos2dDynamoDB client() {
		Cocos2dDynamoDB db = new Cocos2dDynamoDB();
		db.setEndpoint(server.url(), "us-east-1");
		return db;
	}

	/**
	 * Returns putItem's result, which the first test expects to be a UTC timestamp to the minute.
	 * Every item written through here has the same level and sets, and only the id and name vary.
	 */
	private static String put(Cocos2dDynamoDB db, String id, String name) {
		// two string sets (badges: gold, silver; pets: cat) and one number set
		return db.putItem("players", new String[] {"player_id", id, "name", name}, new String[] {"level", "12"},
				new String[] {"badges", "pets"}, new int[] {2, 2, 3}, new String[] {"gold", "silver", "cat"},
				new String[] {"scores"}, new int[] {1, 1}, new String[] {"10", "20"});
	}

	@Test
	public void putThenGetAndBatchGetGiveTheEngineJson() throws Exception {
		Cocos2dDynamoDB db = client();
		// The name contains double quotes, so the JSON built from the stored item must escape them
		// for JSONObject to parse it back.
		assertTrue(put(db, "p1", "Flo \"the\" chef").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d\\+0000"));
		put(db, "p2", "Ann");

		// An empty attribute list returns the whole item, wrapped under an item key. Each
		// attribute is an object keyed by its type: S, N, SS or NS.
		JSONObject item = new JSONObject(db.getItem("players", "p1", new String[0])).getJSONObject("item");
		assertEquals("Flo \"the\" chef", item.getJSONObject("name").getString("S"));
		assertEquals("12", item.getJSONObject("level").getString("N"));
		assertEquals("[\"gold\",\"silver\"]", item.getJSONObject("badges").getJSONArray("SS").toString());
		assertEquals("[\"cat\"]", item.getJSONObject("pets").getJSONArray("SS").toString());
		assertEquals("[\"10\",\"20\"]", item.getJSONObject("scores").getJSONArray("NS").toString());

		// Projecting only name leaves one attribute per item, which the length check confirms.
		// Items come under responses and then the table name, in the order the keys were given.
		JSONArray players = new JSONObject(db.batchGetItem("players", new String[] {"p1", "p2"}, new String[] {"name"}))
				.getJSONObject("responses").getJSONArray("players");
		assertEquals(2, players.length());
		assertEquals(1, players.getJSONObject(1).length());
		assertEquals("Flo \"the\" chef", players.getJSONObject(0).getJSONObject("name").getString("s"));
		assertEquals("Ann", players.getJSONObject(1).getJSONObject("name").getString("s"));
	}

	@Test
	public void batchGetAsksAgainForUnprocessedKeys() throws Exception {
		Cocos2dDynamoDB db = client();
		put(db, "p3", "Bo");
		put(db, "p4", "Cy");
		// With the server answering one key per batch, p4 comes back unprocessed. Getting both
		// names proves batchGetItem asked again and merged the answers in key order.
		server.setBatchLimit(1);
		try {
			JSONArray players = new JSONObject(db.batchGetItem("players", new String[] {"p3", "p4"}, new String[] {"name"}))
					.getJSONObject("responses").getJSONArray("players");
			assertEquals("Bo", players.getJSONObject(0).getJSONObject("name").getString("s"));
			assertEquals("Cy", players.getJSONObject(1).getJSONObject("name").getString("s"));
		} finally {
			// Restored in finally so a failed assertion does not leave the shared server with a
			// one-key limit for later tests.
			server.setBatchLimit(100);
		}
	}

	@Test
	public void aFailedCallGivesAnEmptyString() {
		Cocos2dDynamoDB db = client();
		// The table nope was never created, so each call fails on the server. Each method then
		// returns an empty string instead of throwing.
		assertEquals("", db.putItem("nope", new String[] {"player_id", "p1"}, new String[0],
				new String[0], new int[0], new String[0], new String[0], new int[0], new String[0]));
		assertEquals("", db.getItem("nope", "p1", new String[0]));
		assertEquals("", db.batchGetItem("nope", new String[] {"p1"}, new String[0]));
	}
}
