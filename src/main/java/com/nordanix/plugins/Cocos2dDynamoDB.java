package com.nordanix.plugins;

import android.util.Log;

import com.amazonaws.auth.AWSBasicCognitoIdentityProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

//--------------------------------------------------------------------------------------------------

public class Cocos2dDynamoDB
{
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Class Variables:

	final AWSBasicCognitoIdentityProvider mIdentityProvider;
	final CognitoCredentialsProvider mCredentials;
	final AmazonDynamoDBClient mDBObject;			// The AmazonDynamoDBClient object used for all requests
	
	/**
	 * The pool id is chosen once in the constructor, so changing mIsDebug afterwards has no effect
	 * on an existing instance.
	 */
	final String mProdPool = "us-east-1:PROD-IDENTITY-POOL-ID"; //PRODUCTION POOL
	final String mDebugPool = "us-east-1:DEBUG-IDENTITY-POOL-ID";
	
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	//Constructor:

	public Cocos2dDynamoDB()
	{
		// Use the debug pool for debug builds, the production pool otherwise
		boolean isDebug = PluginManager.getInstance().mIsDebug;
		String pool = mProdPool;
		if(isDebug)
			pool = mDebugPool;
		
		// This log line prints the chosen pool id.
		Log.d("Cocos2dDynamoDB", "Using Cognito pool. mIsDebug="+isDebug+", poolId="+pool);

		//Manually specify our custom Cognito ID...
		mIdentityProvider = new AWSBasicCognitoIdentityProvider(null, pool);
		// The credentials region is fixed here. It is separate from the region passed later to
		// setEndpoint.
		mCredentials = new CognitoCredentialsProvider(mIdentityProvider, Regions.fromName("us-east-1"));
		mDBObject = new AmazonDynamoDBClient(mCredentials);			// Instantiate a new AmazonDynamoDBClient object...
    }

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// Setting the endpoint to determine which DynamoDB table the requests will be directed to.
	public void setEndpoint(String endPoint, String region)
	{
		// Failures are only logged, and the client keeps whatever endpoint it had before.
		try
		{
			mDBObject.setEndpoint(endPoint, "", region);
		}
		catch (Exception e)
		{
			Log.e("Cocos2dDynamoDB", "JCZ --> Exception caught in \"setEndpoint()\"! Message is: " + e.getMessage());
		}
	}

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	/** A DynamoDB "put" from Cocos2d-x to the DynamoDB Cloud:
	 * @param TABLE					- The table in DynamoDB that the item being stored will be associated with
	 * @param STRING_KEYS_VALUES	- A list that contains alternating <STRING_KEYS, STRING_VALUES> pairs
	 * @param NUMBER_KEYS_VALUES	- A list that contains alternating <NUMBER_KEYS, NUMBER_VALUES> pairs
	 * @param MULTIVALUE_STRING_KEYS	- A list that contains the keys for each multi-value STRING set
	 * @param MULTIVALUE_STRING_KEY_TERMINATING_INDICES	- A list that contains the terminating indices for each multi-value STRING key-value pair
	 * @param MULTIVALUE_STRING_VALUES	- A list that contains all the strings for each key (broken up per multivalue key by indices)
	 * @param MULTIVALUE_NUMBER_KEYS	- A list that contains the keys for each multi-value NUMBER set
	 * @param MULTIVALUE_NUMBER_KEY_TERMINATING_INDICES	- A list that contains the terminating indices for each multi-value NUMBER key-value pair
	 * @param MULTIVALUE_NUMBER_VALUES	- A list that contains all the numbers for each key (broken up per multivalue key by indices)
	 */
	
	public String putItem(String TABLE, String[] STRING_KEYS_VALUES, String[] NUMBER_KEYS_VALUES, String[] MULTIVALUE_STRING_KEYS, int[] MULTIVALUE_STRING_KEY_TERMINATING_INDICES, String[] MULTIVALUE_STRING_VALUES, String[] MULTIVALUE_NUMBER_KEYS, int[] MULTIVALUE_NUMBER_KEY_TERMINATING_INDICES, String[] MULTIVALUE_NUMBER_VALUES)
	{
		// Store the Java "primary key map" and its "values map" for an "item" being "put" to the DynamoDB Cloud:
		Map<String, String> stringMap = arrayToMap(STRING_KEYS_VALUES);
		// Each flat array must hold an even number of entries. If a key repeats, the later value
		// replaces the earlier one.
		Map<String, String> numberMap = arrayToMap(NUMBER_KEYS_VALUES);
		// The three arrays of a set attribute are read together by arraysToMapOfLists, so their
		// lengths must agree as that method expects.
		Map<String, List<String>> multiValueStringMap = arraysToMapOfLists(MULTIVALUE_STRING_KEYS, MULTIVALUE_STRING_KEY_TERMINATING_INDICES, MULTIVALUE_STRING_VALUES);
		Map<String, List<String>> multiValueNumberMap = arraysToMapOfLists(MULTIVALUE_NUMBER_KEYS, MULTIVALUE_NUMBER_KEY_TERMINATING_INDICES, MULTIVALUE_NUMBER_VALUES);
		
		// Create empty item:
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();

		// Process the string attributes in the "put":
		for (Map.Entry<String, String> entry : stringMap.entrySet())
		{
			// When one key appears in more than one input, the loops below run in the order
			// string, number, string set, number set, and the last one to write the key wins.
			AttributeValue value = new AttributeValue().withS(entry.getValue());
			item.put(entry.getKey(), value);
		}
		
		// Process the number attributes in the "put":
		for (Map.Entry<String, String> entry : numberMap.entrySet())
		{
			// The number is passed on as its text. It is not parsed or checked here.
			AttributeValue value = new AttributeValue().withN(entry.getValue());
			item.put(entry.getKey(), value);
		}
		
		// Process the multi-value string attributes in the "put":
		for (Map.Entry<String, List<String>> entry : multiValueStringMap.entrySet())
		{
			if (entry.getValue().size() > 0)							// Need to make sure we don't write an empty String Set (throws an exception!)
			{
				AttributeValue value = new AttributeValue().withSS(entry.getValue());
				item.put(entry.getKey(), value);
			}
		}
		
		// Process the multi-value number attributes in the "put":
		for (Map.Entry<String, List<String>> entry : multiValueNumberMap.entrySet())
		{
			if (entry.getValue().size() > 0)							// Need to make sure we don't write an empty Number Set (throws an exception!)
			{
				AttributeValue value = new AttributeValue().withNS(entry.getValue());
				item.put(entry.getKey(), value);
			}
		}
		
		// FIXME: How do we check if the item in the Table was "created/updated" or "unchanged"???
		String creationDate = "";
		
		// An empty return means the put threw or returned null. A non-empty return holds the local
		// clock time taken after the put returned, not a time reported by DynamoDB.
		try
		{
			// Send the "put" to the DynamoDB cloud:
			if (mDBObject.putItem(TABLE, item) != null)							// Make sure we have a legitimate "putItem" result before processing...
			{
				
				// Get the corresponding creation date for this item of attributes in ISO 8601 format:
				TimeZone tz = TimeZone.getTimeZone("UTC");
				// The pattern has minute precision and a numeric offset. Because the zone is UTC,
				// the offset is always "+0000".
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
				df.setTimeZone(tz);
				creationDate = df.format(new Date());
			}
		}
		catch (Exception e)
		{
			Log.e("Cocos2dDynamoDB", "JCZ --> Exception caught in \"putItem()\"! Message is: " + e.getMessage());
		}
		
		return creationDate;
	}
	
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// A DynamoDB "get" from Cocos2d-x to the DynamoDB Cloud:
	public String getItem(String TABLE, String KEY, String[] ATTRIBUTES_TO_GET)
	{		
		List<String> mAttributesToGet = Arrays.asList(ATTRIBUTES_TO_GET);
		Map<String, AttributeValue> request_Keys = new HashMap<String, AttributeValue>();
		// Every lookup uses the attribute name "player_id" as its key, so the table must use that
		// name as its string hash key.
		request_Keys.put("player_id", new AttributeValue().withS(KEY)); // FIXME: should accept key names as a param!
		
		boolean consistentRead = true;
		// A strongly consistent read, so a put that has just completed is visible to this get.
		GetItemRequest request = new GetItemRequest(TABLE, request_Keys, consistentRead);
		// An empty ATTRIBUTES_TO_GET leaves the projection unset, and the whole item is returned.
		if (mAttributesToGet.size() != 0)												// Check if some specific attributes have been requested
			request.setAttributesToGet(mAttributesToGet);								// If so, add them here to retrieve only those
		
		try
		{
			// Store the this "get" request result:
			GetItemResult MY_RESULT = mDBObject.getItem(request);						// Finally, retrieve this item from the DynamoDB cloud!
			// getItemJSON turns a null item (no match) into {"item":{}}. An empty string is
			// returned only on an exception or a null result.
			if (MY_RESULT != null)														// Make sure we have a legitimate "getItem" result before processing...
			return getItemJSON(MY_RESULT.getItem(), true, false);						// Return our properly formatted JSON object to Cocos2d-x!
		}
		catch (Exception e)
		{
			Log.e("Cocos2dDynamoDB", "JCZ --> Exception caught in \"getItem()\"! Message is: " + e.getMessage());
		}
		
		// If we didn't return earlier, then we should return here from the earlier Exception's
		return "";																		// Return an empty string if no matching DynamoDB "get" result found!
	}

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// DynamoDB "batchGetItem()" results handling:
	public String batchGetItem(String TABLE, String[] KEYS_TO_GET, String[] ATTRIBUTES_TO_GET)
	{
		// One key map per id, all using the same "player_id" key attribute as getItem.
		List<String> playerIdsList = Arrays.asList(KEYS_TO_GET);
		List<String> attribList = Arrays.asList(ATTRIBUTES_TO_GET);
		List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
		for(int i=0; i<playerIdsList.size(); i++)
		{
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("player_id", new AttributeValue().withS(playerIdsList.get(i)));
			keys.add(key);
		}
		
		KeysAndAttributes keysAndAttribs = new KeysAndAttributes();
		keysAndAttribs.setKeys(keys);
		if (attribList.size() != 0)
			keysAndAttribs.setAttributesToGet(attribList);
		Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
		requestItems.put(TABLE, keysAndAttribs);
		
		try
		{
			BatchGetItemResult MY_RESULT = mDBObject.batchGetItem(new BatchGetItemRequest(requestItems));
			if (MY_RESULT != null)														// Make sure we have a legitimate "batchGetItem" result before processing...
			{
				StringBuilder resultsStr = new StringBuilder();
				// The reply is built by hand in the form {"responses":{"TABLE":[item,...]}}. Items
				// use lowercase type tags and have no "item" wrapper.
				resultsStr.append("{\"responses\":{\"");
				resultsStr.append(TABLE);
				resultsStr.append("\":[");
				
				// Process the previously stored item attributes:
				
				List<Map<String, AttributeValue>> tableResults = MY_RESULT.getResponses().get(TABLE);
				if(tableResults!=null && tableResults.size()!=0)
				{
					for (int i=0; i<tableResults.size(); i++)
					{
						if (i > 0)
							resultsStr.append(",");
						resultsStr.append(getItemJSON(tableResults.get(i), false, true));
					}
				}
				
				// Keys DynamoDB did not process are fetched again before the reply is closed.
				Map<String, KeysAndAttributes> unprocessedKeys = MY_RESULT.getUnprocessedKeys();
				if(unprocessedKeys!=null && unprocessedKeys.size()!=0)
				{			
					// The partial string is handed over without its closing "]}}". The recursive
					// call appends more items to it and closes it only once.
					return batchGetItemWithCarryOver(TABLE, unprocessedKeys, resultsStr.toString());
				}
				
				resultsStr.append("]}}");
				return resultsStr.toString();
			}
		}
		catch (Exception e)
		{
			Log.e("Cocos2dDynamoDB", "JCZ --> Exception caught in \"batchGetItem()\"! Message is: " + e.getMessage());
		}
		
		// If we didn't return earlier, then we should return here from the earlier Exception's
		return "";																		// Return an empty string if no matching DynamoDB "get" result found!
	}
	
	/**
	 * Keeps issuing requests for the remaining unprocessed keys until none are left, adding each
	 * batch to partialResultsStr. An exception at any depth makes the whole call return "", and
	 * the items already gathered are lost.
	 */
	private String batchGetItemWithCarryOver(String TABLE, Map<String, KeysAndAttributes> requestItems, String partialResultsStr)
	{
		try
		{
			BatchGetItemResult MY_RESULT = mDBObject.batchGetItem(new BatchGetItemRequest(requestItems));
			if (MY_RESULT != null)														// Make sure we have a legitimate "batchGetItem" result before processing...
			{
				StringBuilder resultsStr = new StringBuilder();
				// With no carried-over text, this call opens the same envelope that batchGetItem
				// writes.
				if(partialResultsStr != "")
					resultsStr.append(partialResultsStr);
				else
				{
					resultsStr.append("{\"responses\":{\"");
					resultsStr.append(TABLE);
					resultsStr.append("\":[");
				}
				
				// Process the previously stored item attributes:
				
				List<Map<String, AttributeValue>> tableResults = MY_RESULT.getResponses().get(TABLE);
				if(tableResults!=null && tableResults.size()!=0)
				{
					for (int i=0; i<tableResults.size(); i++)
					{
						// Separate from earlier items, including those carried over in the partial results
						if (i > 0 || (resultsStr.length() > 0 && resultsStr.charAt(resultsStr.length() - 1) != '['))
							resultsStr.append(",");
						resultsStr.append(getItemJSON(tableResults.get(i), false, true));
					}
				}
				
				Map<String, KeysAndAttributes> unprocessedKeys = MY_RESULT.getUnprocessedKeys();
				if(unprocessedKeys!=null && unprocessedKeys.size()!=0)
				{
					// Each level adds one request. The recursion depth equals the number of rounds
					// in which keys stayed unprocessed.
					return batchGetItemWithCarryOver(TABLE, unprocessedKeys, resultsStr.toString());
				}				
				
				resultsStr.append("]}}");
				return resultsStr.toString();
			}
		}
		catch (Exception e)
		{
			Log.e("Cocos2dDynamoDB", "JCZ --> Exception caught in \"batchGetItemWithCarryOver()\"! Message is: " + e.getMessage());
		}
		
		// If we didn't return earlier, then we should return here from the earlier Exception's
		return "";																		// Return an empty string if no matching DynamoDB "get" result found!
	}
	
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// DynamoDB "update" is not supported yet:
	public void updateItem(String TABLE, String[] ATTRIBUTE_KEYS)
	{
		Log.e(TAG, "JCZ --> \"updateItem()\" is not supported yet!");
	}

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// DynamoDB "delete" is not supported yet:
	public void deleteItem(String TABLE, String KEY)
	{
		Log.e(TAG, "JCZ --> \"deleteItem()\" is not supported yet!");
	}

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Peripheral Class Functions:

	// DynamoDB "query" is not supported yet:
	public void queryAllItems(String TABLE, String ATTRIBUTE_KEY)
	{
		Log.e(TAG, "JCZ --> \"queryAllItems()\" is not supported yet!");
	}
	
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Class Peripheral Functions:
	
	//Takes an array of <key, value, key, value, ...> and converts to a map. 
	private Map<String,String> arrayToMap(String[] keyValuePairsArray)
	{
		Map<String, String> map = new HashMap<String, String>();
		// The key-value array must have an even length, or reading i+1 goes past its end. An empty
		// array gives an empty map.
		for(int i=0; i<keyValuePairsArray.length; i+=2)
			map.put(keyValuePairsArray[i], keyValuePairsArray[i+1]);

		return map;
	}
	
	/*
	 * Takes three separate arrays to create a map with keys from keysArray and value lists taken from valuesArray.
	 * The first value always goes to the current key's list; further values are added to it for as long as
	 * consecutive entries of terminatingIndicesArray are equal. A change in terminatingIndicesArray (or its end)
	 * closes the list for the current key.
	 */
	
	private Map<String,List<String>> arraysToMapOfLists(String[] keysArray, int[] terminatingIndicesArray, String valuesArray[])
	{
		// Worked example: keys [a,b], indices [2,2,3], values [x,y,z]. a takes x;
		// indices[1]==indices[0], so y is added; indices[2]!=indices[1] closes a as [x,y].
		Map<String,List<String>> map = new HashMap<String,List<String>>();
		
		// valuesIndex serves as the index into both valuesArray and terminatingIndicesArray, so
		// those two arrays run in step.
		int keysIndex = 0;
		int valuesIndex = 0;
		
		//iterating over keysArray, using valuesIndex to iterate over the items in terminatingIndicesArray
		while (keysIndex < keysArray.length)
		{
			// Each key's list starts with the value at valuesIndex. In the example, b gets [z].
			List<String> valuesList = new ArrayList<String>();
			
			//adding the first value of this key to its list
			valuesList.add(valuesArray[valuesIndex]);
			valuesIndex++;
			
			//moves from valuesIndex up to its upper bound
			while(true)
			{
				// Reaching the end of terminatingIndicesArray closes the current key. An empty
				// keysArray skips the loop and returns an empty map.
				if(valuesIndex == terminatingIndicesArray.length || terminatingIndicesArray[valuesIndex] != terminatingIndicesArray[valuesIndex-1])
				{
					map.put(keysArray[keysIndex], valuesList);
					keysIndex++;
					break;
				}
				else
				{
					valuesList.add(valuesArray[valuesIndex]);
					valuesIndex++;
				}
			}
		}
		
		return map;
	}
	
	/**
	 * useItem wraps the object as {"item":{...}}, the getItem shape. useLowerCase picks s/n/ss/ns
	 * tags, the batch shape, instead of S/N/SS/NS. A null map produces an empty object.
	 */
	private String getItemJSON(java.util.Map<String, AttributeValue> resultsMap, boolean useItem, boolean useLowerCase)
	{
		StringBuilder sb = new StringBuilder();
		if (useItem)
			 sb.append("{\"item\":");
	
		sb.append("{");
		if (resultsMap != null)
		{
			int resultsIndex = 0;
			for (java.util.Map.Entry<String, AttributeValue> entry : resultsMap.entrySet())
			{
				AttributeValue value = entry.getValue();
				
				if (resultsIndex>0)
					sb.append(",");
				// The attribute name is written without escaping. Only values go through
				// escapeSpecialChars.
				sb.append("\"" + entry.getKey() + "\":{");
				
				// String value
				if (entry.getValue().getS() != null)
				{
					if (useLowerCase)
						sb.append("\"s\":");
					else
						sb.append("\"S\":");
					sb.append("\"" + escapeSpecialChars(entry.getValue().getS()) + "\"");
				}
				
				// Number value as a String
				if (entry.getValue().getN() != null)
				{
					// Numbers stay quoted strings, so their precision is passed on exactly as
					// DynamoDB returned it.
					if (useLowerCase)
						sb.append("\"n\":\"" + escapeSpecialChars(entry.getValue().getN()) + "\"");
					else
						sb.append("\"N\":\"" + escapeSpecialChars(entry.getValue().getN()) + "\"");
				}
				
				// String set
				if (entry.getValue().getSS() != null)
				{
					if (useLowerCase)
						sb.append("\"ss\":[");
					else
						sb.append("\"SS\":[");
					
					int setIndex = 0;
					// Go through all the entries in the set by iterating set items
					for (String setItem : entry.getValue().getSS())
					{
						if (setIndex>0) {
							sb.append(",");
						}
						sb.append("\"" + escapeSpecialChars(setItem) + "\"");
						setIndex++;
					}
					sb.append("]");
				}
				
				// Number set
				if (entry.getValue().getNS() !=  null)
				{
					if (useLowerCase)
						sb.append("\"ns\":[");
					else
						sb.append("\"NS\":[");
					
					int setIndex = 0;
					// Go through all the entries in the set by iterating set items
					for (String setItem : entry.getValue().getNS())
					{
						if (setIndex>0)
							sb.append(",");
						sb.append("\"" + escapeSpecialChars(setItem) + "\"");
						setIndex++;
					}
					sb.append("]");
				}
				
				sb.append("}");
				resultsIndex++;
			}
		}
		sb.append("}");
	
		if (useItem)
			sb.append("}");
	
		return sb.toString();
	}
	
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	//Peripheral Class Functions:
	
	String escapeSpecialChars(String s)
	{
		//Need to replace \ first or the escaped \" will get messed up.
		s = s.replace("\\", "\\\\");
		// Backslashes have already been doubled, so this added backslash is not doubled again.
		// Other control characters, such as \r, are written below as four-digit hex escapes.
		s = s.replace("\"", "\\\"");
		s = s.replace("\t", "\\t");
		s = s.replace("\n", "\\n");
		for (char c = 0; c < 0x20; c++)
			s = s.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
		return s;
	}
	
	private static final String TAG = "Cocos2dDynamoDB";
}

//--------------------------------------------------------------------------------------------------
